/*
 * Loads a JSON config into two static tables. The "mapping" object becomes the lookup used by
 * mapName, and the "always_on" array becomes the set returned by getAlwaysOn.
 */
package belnodor.mapping;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.safedk.appwrapper.AppWrapperProcessor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class MappingLoader
{

    private static Map mappings = new HashMap();
    private static Set alwaysOn = new HashSet();

    /**
     * On an IOException the error is logged and the earlier tables stay in place; before any load
     * both tables are empty.
     */
    public static void load(String path)
    {
        try (FileReader reader = new FileReader(path))
        {
            JsonObject config = new JsonParser().parse(reader).getAsJsonObject();
            mappings = new Gson().fromJson(config.getAsJsonObject("mapping"), HashMap.class);
            alwaysOn = new Gson().fromJson(config.getAsJsonArray("always_on"), HashSet.class);
        }
        catch(IOException ioexception)
        {
            AppWrapperProcessor.logException(ioexception);
        }
    }

    /**
     * Only the part after the last dot is looked up, so "a.b.Foo" and "Foo" give the same result.
     * Returns null when the name is unmapped.
     */
    public static String mapName(String name)
    {
        String simpleName = name;
        if(name.contains("."))
        {
            simpleName = name.substring(name.lastIndexOf(".") + 1);
        }
        return (String)mappings.get(simpleName);
    }

    public static Set getAlwaysOn()
    {
        return alwaysOn;
    }

}
