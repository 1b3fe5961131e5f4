package com.safedk.appwrapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

/**
 * Assembles test dex files from smali text.
 */
public final class TestDex {
    private TestDex() {
    }

    /**
     * Writes each smali class text to a file beside the dex and assembles them all into dex.
     */
    public static File assemble(File dex, String... classes) throws IOException {
        File dir = Files.createTempDirectory(dex.getParentFile().toPath(), "smali").toFile();
        List<String> inputs = new ArrayList<>();
        for (int i = 0; i < classes.length; i++) {
            File source = new File(dir, i + ".smali");
            Files.write(source.toPath(), classes[i].getBytes(StandardCharsets.UTF_8));
            inputs.add(source.getPath());
        }
        return assembleFiles(dex, inputs);
    }

    /**
     * Assembles smali files or folders of them into dex.
     */
    public static File assembleFiles(File dex, List<String> inputs) throws IOException {
        SmaliOptions options = new SmaliOptions();
        options.apiLevel = 19;
        options.outputDexFile = dex.getPath();
        if (!Smali.assemble(options, inputs)) {
            throw new IOException("smali failed for " + inputs);
        }
        return dex;
    }
}
