/*
 * Builds a password-protected ZIP with zip4j using standard ZIP encryption, then drives TwixlZip
 * over it in the order OpenZip, put_DecryptPassword, VerifyPassword, an optional progress
 * callback, Unzip and CloseZip. TemporaryFolder gives each test fresh folders and removes them
 * afterwards. One test unzips with the right password and follows the progress to 100. The other
 * checks that a wrong password and a missing file are reported through return values and
 * lastErrorText.
 */
package com.allalin.androidreader.kits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TwixlZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * addFolder stores the folder itself, so entry names carry the content/ prefix, as the read of
     * content/b.txt below relies on.
     */
    private File protectedZip() throws Exception {
        File content = tmp.newFolder("content");
        Files.write(new File(content, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(content, "b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File zip = new File(tmp.getRoot(), "issue.zip");
        try (ZipFile zipFile = new ZipFile(zip, "secret".toCharArray())) {
            zipFile.addFolder(content, parameters);
        }
        return zip;
    }

    @Test
    public void unzipsAPasswordProtectedZipWithProgress() throws Exception {
        File zip = protectedZip();
        File out = tmp.newFolder("out");
        final List<Integer> progress = new ArrayList<>();
        TwixlZip twixlZip = new TwixlZip();
        assertTrue(twixlZip.OpenZip(zip.getAbsolutePath()));
        twixlZip.put_DecryptPassword("secret");
        assertTrue(twixlZip.VerifyPassword());
        // Returning false lets the unzip go on, and every percentage reported is kept so the last
        // one can be checked.
        twixlZip.put_EventCallbackObject(new TwixlZipProgress() {
            @Override
            public boolean PercentDone(int pctDone) {
                progress.add(pctDone);
                return false;
            }
        });
        // 3 matches the entries addFolder writes: the folder and its two files.
        assertEquals(3, twixlZip.Unzip(out.getAbsolutePath()));
        twixlZip.CloseZip();
        assertEquals("second", new String(Files.readAllBytes(new File(out, "content/b.txt").toPath()), StandardCharsets.UTF_8));
        // The final progress report must be 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void reportsAWrongPasswordAndAMissingZip() throws Exception {
        TwixlZip twixlZip = new TwixlZip();
        assertTrue(twixlZip.OpenZip(protectedZip().getAbsolutePath()));
        twixlZip.put_DecryptPassword("wrong");
        assertFalse(twixlZip.VerifyPassword());
        // With the wrong password Unzip returns -1 instead of an entry count.
        assertEquals(-1, twixlZip.Unzip(tmp.newFolder("out").getAbsolutePath()));
        assertTrue(twixlZip.lastErrorText().startsWith("Unzip failed"));

        TwixlZip missing = new TwixlZip();
        // Opening a path that does not exist returns false and sets the error text.
        assertFalse(missing.OpenZip(new File(tmp.getRoot(), "none.zip").getAbsolutePath()));
        assertTrue(missing.lastErrorText().startsWith("Zip file not found"));
    }
}
