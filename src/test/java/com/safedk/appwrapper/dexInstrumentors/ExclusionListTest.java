/*
 * Loads a temporary exclusion file into the singleton after a reset, checks it replaced the
 * built-in list, then resets again to get the default back.
 */
package com.safedk.appwrapper.dexInstrumentors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ExclusionListTest {

    @Test
    public void loadedFileReplacesDefaultAndAnswersThroughInterfaces() throws Exception {
        File file = File.createTempFile("exclusion", ".txt");
        file.deleteOnExit();
        // Apart from the comment and blank line, each line names a class and then its supertypes,
        // so x.Child reaches x.Listener through x.Base.
        Files.write(file.toPath(), Arrays.asList("# framework", "", "x.Base java.lang.Object x.Listener", "x.Child x.Base"));
        ExclusionList.reset();
        ExclusionList.getInstance().load(file.getPath());
        // The ancestor goes first, so the reversed query fails.
        assertTrue(ExclusionList.getInstance().isSubclass("x.Listener", "x.Child"));
        assertFalse(ExclusionList.getInstance().isSubclass("x.Child", "x.Base"));
        assertFalse(ExclusionList.getInstance().contains("android.app.Activity"));
        ExclusionList.reset();
        assertTrue(ExclusionList.getInstance().isSubclass("android.view.View", "android.webkit.WebView"));
    }
}
