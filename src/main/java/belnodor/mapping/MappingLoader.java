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
     * Replaces both tables from the file's "mapping" object and "always_on" list. If the file is
     * missing, the exception is only logged and the previous tables stay in effect.
     */
    public static void load(String s)
    {
        try (FileReader filereader = new FileReader(s))
        {
            JsonObject confignode = (new JsonParser()).parse(filereader).getAsJsonObject();
            mappings = (Map)(new Gson()).fromJson(confignode.getAsJsonObject("mapping"), java.util.HashMap.class);
            alwaysOn = (Set)(new Gson()).fromJson(confignode.getAsJsonArray("always_on"), java.util.HashSet.class);
        }
        catch(IOException ioexception)
        {
            AppWrapperProcessor.logException(ioexception);
        }
    }

    /**
     * Only the part after the last dot is looked up: "a.b.Foo" looks up "Foo". Returns null when
     * there is no entry.
     */
    public static String mapName(String s)
    {
        String s1 = s;
        if(s.contains("."))
        {
            s1 = s.substring(s.lastIndexOf(".") + 1);
        }
        return (String)mappings.get(s1);
    }

    /**
     * Returns the live set, not a copy.
     */
    public static Set getAlwaysOn()
    {
        return alwaysOn;
    }

}
