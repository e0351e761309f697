/*
 * Tests UnzipUtil.unzip through the file system. A small archive is built in a temporary folder
 * and unpacked into a folder that does not exist yet, and a text file posing as an archive is
 * expected to fail. The first test checks that every entry's bytes arrive, and the second checks
 * that the failure surfaces as UpgradeException.
 */
package com.alvavel.oa.upgrade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alvavel.oa.upgrade.service.UpgradeException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnzipUtilTest {
    /**
     * JUnit gives each test a fresh temporary folder and deletes it afterwards, so the tests never
     * share files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipsEveryEntryIntoANewDirectory() throws Exception {
        File zip = tmp.newFile("up.zip");
        // Closing the stream writes the archive's central directory, so the zip is complete before
        // unzip reads it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("one".getBytes("utf-8"));
            // There is no separate entry for "dir", so unzip must create that subfolder itself.
            out.putNextEntry(new ZipEntry("dir/b.txt"));
            out.write("two".getBytes("utf-8"));
        }
        // Neither "new" nor "dest" exists yet, so unzip has to create both levels.
        File dest = new File(tmp.getRoot(), "new/dest");
        new UnzipUtil().unzip(zip, dest.getPath());
        assertEquals("one", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), "utf-8"));
        assertEquals("two", new String(Files.readAllBytes(new File(dest, "dir/b.txt").toPath()), "utf-8"));
    }

    @Test
    public void notAZipThrowsUpgradeException() throws Exception {
        File bad = tmp.newFile("bad.zip");
        // Plain text with no zip structure, which the unzip must reject.
        Files.write(bad.toPath(), "not a zip".getBytes("utf-8"));
        try {
            new UnzipUtil().unzip(bad, new File(tmp.getRoot(), "out").getPath());
            fail();
        } catch (UpgradeException e) {
            // The expected message is this fixed text, not the message of the underlying cause.
            assertEquals("Unzip failed.", e.getMessage());
        }
    }
}
