/*
 * Builds a small tree in a temporary folder and checks which files FileUtils.pollFiles returns for
 * absolute globs and for a bare name.
 */
package com.valbevan.fusionreactor.toolkit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pollFilesFindsTheFilesAnAbsoluteGlobMatches() throws Exception {
        File top = folder.newFile("server.log");
        folder.newFile("notes.txt");
        folder.newFolder("app");
        File nested = folder.newFile("app/app.log");
        String root = folder.getRoot().getAbsolutePath() + File.separator;

        // ** crosses folders, so it matches server.log and app/app.log but not notes.txt, and the
        // blank pattern adds nothing. Sets are compared because no order is checked.
        assertEquals(new HashSet<>(Arrays.asList(top, nested)),
                new HashSet<>(FileUtils.pollFiles(new String[] {root + "**.log", " "})));
        // A single * matches one folder level only, so the top-level server.log is left out.
        assertEquals(Arrays.asList(nested), FileUtils.pollFiles(new String[] {root + "*" + File.separator + "*.log"}));
        assertEquals("a bare name is looked up in the working folder", Arrays.asList(new File("pom.xml")),
                FileUtils.pollFiles(new String[] {"pom.xml"}));
    }
}
