/*
 * Drives AppWrapper.run as a command line for merging jars, deleting files by pattern, exporting
 * encrypted class names from a dex, and the encrypt and decrypt commands. It also unit-tests the
 * hex encryption's layout and BlockCipher's packing of bytes into ints. The tests expect exit code
 * 0 for success, 1 for a command that ran and failed, and 2 for a bad command line.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppWrapperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Arguments alternate entry name and text, e.g. "a.txt", "a" gives an entry a.txt holding "a";
     * an odd count throws at i + 1.
     */
    private File jar(String name, String... entriesAndTexts) throws IOException {
        File jar = folder.newFile(name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (int i = 0; i < entriesAndTexts.length; i += 2) {
                out.putNextEntry(new JarEntry(entriesAndTexts[i]));
                out.write(entriesAndTexts[i + 1].getBytes());
            }
        }
        return jar;
    }

    @Test
    public void mergeJarsKeepsOneCopyOfASharedEntry() throws IOException {
        File a = jar("a.jar", "shared.txt", "from a", "a.txt", "a");
        File b = jar("b.jar", "shared.txt", "from b", "b.txt", "b");
        File merged = new File(folder.getRoot(), "merged.jar");

        // Both inputs go in one argument joined with the platform path separator.
        assertEquals(0, AppWrapper.run(new String[] {"merge-jars",
                a.getPath() + File.pathSeparator + b.getPath(), merged.getPath()}));

        List<String> names = new ArrayList<>();
        String shared = null;
        try (JarInputStream in = new JarInputStream(new FileInputStream(merged))) {
            for (JarEntry entry; (entry = in.getNextJarEntry()) != null; ) {
                names.add(entry.getName());
                if (entry.getName().equals("shared.txt")) {
                    shared = new String(in.readAllBytes());
                }
            }
        }
        // Sorting frees the check from write order; a second copy of shared.txt would show as a
        // fourth name.
        names.sort(null);
        assertEquals(Arrays.asList("a.txt", "b.txt", "shared.txt"), names);
        // Either copy may win; this test does not fix which jar's content is kept.
        assertTrue(shared.equals("from a") || shared.equals("from b"));
    }

    @Test
    public void deleteMatchingRemovesOnlyWholeNameMatches() throws IOException {
        for (String name : new String[] {"a.tmp", "b.tmp", "keep.txt", "c.tmp.bak"}) {
            folder.newFile(name);
        }
        // The pattern must match the whole name, so c.tmp.bak, which only contains .tmp, is kept.
        assertEquals(0, AppWrapper.run(new String[] {"delete-matching", folder.getRoot().getPath(), ".*\\.tmp"}));
        assertEquals(new HashSet<>(Arrays.asList("keep.txt", "c.tmp.bak")),
                new HashSet<>(Arrays.asList(folder.getRoot().list())));
    }

    @Test
    public void exportClassesWritesOneEncryptedClassPerLine() throws IOException {
        File dex = TestDex.assemble(folder.newFile("classes.dex"),
                ".class public La/B;\n.super Ljava/lang/Object;\n",
                ".class public Lc/D;\n.super Ljava/lang/Object;\n");
        File out = new File(folder.getRoot(), "classes.txt");

        assertEquals(0, AppWrapper.run(new String[] {"export-classes", dex.getPath(), out.getPath()}));
        // Compared as sets because class order in the output is not fixed; each line is the hex
        // encryption of one class descriptor.
        assertEquals(new HashSet<>(Arrays.asList(AppWrapperProcessor.encryptToHex("La/B;"),
                AppWrapperProcessor.encryptToHex("Lc/D;"))), new HashSet<>(Files.readAllLines(out.toPath())));
    }

    @Test
    public void encryptWritesLengthThenWholeEightByteGroups() {
        String eight = AppWrapperProcessor.encryptToHex("12345678");
        String nine = AppWrapperProcessor.encryptToHex("123456789");

        // 8 bytes: 1 length int + 1 group = 12 bytes; 9 bytes: 1 + 2 groups = 20 bytes.
        assertEquals(24, eight.length());
        // Hex doubles the byte count: 20 bytes give 40 characters, 12 give 24.
        assertEquals(40, nine.length());
        // The leading int is the plain input length as big-endian hex: 9 becomes "00000009".
        assertEquals("00000009", nine.substring(0, 8));
        // The next nine bytes must differ from the plain ASCII hex of "123456789", so the data
        // really is transformed.
        assertNotEquals("313233343536373839", nine.substring(8, 26));
        // Encrypting the same text twice gives the same output, so no random padding or IV is
        // added.
        assertEquals(nine, AppWrapperProcessor.encryptToHex("123456789"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void decryptRefuses() {
        // Decryption is refused even for text encryptToHex just produced.
        AppWrapperProcessor.decryptFromHex(AppWrapperProcessor.encryptToHex("abc"));
    }

    @Test
    public void badCommandLinesGiveUsageAndFailure() {
        // No arguments, an option with no input file, an unknown option and encrypt without text
        // are all usage errors; decrypt runs and fails, giving 1 instead.
        assertEquals(2, AppWrapper.run(new String[0]));
        assertEquals(2, AppWrapper.run(new String[] {"--output", folder.getRoot().getPath()}));
        assertEquals(2, AppWrapper.run(new String[] {"--no-such-option", "x", "classes.dex"}));
        assertEquals(2, AppWrapper.run(new String[] {"encrypt"}));
        assertEquals(1, AppWrapper.run(new String[] {"decrypt", AppWrapperProcessor.encryptToHex("abc")}));
    }

    @Test
    public void bytesAndIntsUseTheSameOrder() {
        byte[] bytes = {1, 2, 3, 4, 5};
        int[] ints = new int[3];
        // A round trip with the same offset and length must return the five bytes, so both
        // directions place bytes within an int in the same order.
        BlockCipher.bytesToInts(bytes, ints, 1);
        assertArrayEquals(bytes, BlockCipher.intsToBytes(ints, 1, 5));
    }
}
