package com.safedk.appwrapper.dexInstrumentors;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.safedk.appwrapper.AppWrapperProcessor;

import belnodor.partials.ClassInfo;
import belnodor.partials.ClassRegistry;

/**
 * The framework classes that the wrapper knows without reading them. The list is a text file with
 * one class a line, dotted names separated by blanks: the class, its superclass, then the
 * interfaces it implements, e.g. "android.app.Activity android.view.ContextThemeWrapper". Blank
 * lines and lines starting with '#' are skipped. The default list, exclusion_list.txt on the class
 * path, is used until load reads another.
 */
public final class ExclusionList {
    private static ExclusionList instance;
    private final Map<String, List<String>> supertypes = new HashMap<>();

    public static ExclusionList getInstance() {
        if (instance == null) {
            instance = new ExclusionList();
            try (InputStream in = ExclusionList.class.getResourceAsStream("/exclusion_list.txt")) {
                instance.read(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Replaces the list with the file's; a file that cannot be read is logged.
     */
    public void load(String path) {
        supertypes.clear();
        try (InputStream in = new FileInputStream(path)) {
            read(in);
        } catch (IOException e) {
            AppWrapperProcessor.logException(e);
        }
    }

    private void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] names = line.trim().split("\\s+");
            if (!names[0].isEmpty() && !names[0].startsWith("#")) {
                supertypes.put(names[0], Arrays.asList(names).subList(1, names.length));
            }
        }
    }

    public boolean contains(String className) {
        return supertypes.containsKey(className);
    }

    /**
     * True when className is superName or reaches it through its superclasses and interfaces. The
     * list answers for its classes, ClassRegistry for the app's classes; other names reach nothing.
     */
    public boolean isSubclass(String superName, String className) {
        if (className.equals(superName)) {
            return true;
        }
        List<String> parents = supertypes.get(className);
        if (parents == null) {
            ClassInfo info = ClassRegistry.getInstance().getClassByDotName(className);
            if (info == null || info.getSuperName() == null) {
                return false;
            }
            parents = new ArrayList<>(info.getInterfaces());
            parents.add(info.getSuperName());
        }
        for (String parent : parents) {
            if (isSubclass(superName, parent.replace('/', '.'))) {
                return true;
            }
        }
        return false;
    }
}
