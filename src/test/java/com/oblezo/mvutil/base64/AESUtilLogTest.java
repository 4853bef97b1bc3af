/*
 * Checks AESUtil as the log and the preferences use it: a log line written with encryption on
 * holds no plain text in the file but reads plainly in the copy made by copyLogFileToSD, and
 * preference keys and values encrypt with the two modes. Robolectric supplies the Android
 * Environment for the copy's folder.
 */
package com.oblezo.mvutil.base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.oblezo.mvutil.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The encrypted log and preference values, through AESUtil as Log and the preferences call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AESUtilLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Log's settings are static, so tearDown puts back unencrypted, native-only output for
        // other tests.
        Log.stopCustomLog();
        Log.setEncrypt(false, null, "AES");
        Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
    }

    @Test
    public void encryptedLogLineIsReadableOnlyInTheCopy() throws Exception {
        Log.setEncrypt(true, AESUtil.generateKey().getEncoded(), "AES");
        // Only the custom file gets the line, so the check reads just what the encrypted path
        // wrote.
        Log.setLogOutput(Log.LogOutput.ONLY_CUSTOM);
        File dir = tmp.newFolder("logs");
        Log.initCustomLog(dir.getPath(), "app.log", "aesutil-test");
        Log.d("Test", "user secret 1234");
        // The custom log is stopped before its file is read.
        Log.stopCustomLog();

        String written = new String(Files.readAllBytes(new File(dir, "app.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("##MV##"));
        assertFalse(written.contains("user secret 1234"));

        assertTrue(Log.copyLogFileToSD());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "log.txt");
        String copied = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        // The copy shows the tag with "MV" in front of it, a tab, then the message in clear.
        assertTrue(copied.contains("MVTest\tuser secret 1234"));
    }

    @Test
    public void preferenceModesAndMissingKey() throws Exception {
        // With no key, encrypt must throw a GeneralSecurityException rather than return text.
        AESUtil.setKey(null, "AES");
        try {
            AESUtil.encrypt("value", 0);
            fail("no key set");
        } catch (GeneralSecurityException expected) {
        }

        AESUtil.setKey(AESUtil.generateKey().getEncoded(), "AES");
        // keys (mode 1) must be found again; values (mode 0) differ each time
        assertEquals(AESUtil.encrypt("pref_name", 1), AESUtil.encrypt("pref_name", 1));
        assertNotEquals(AESUtil.encrypt("value", 0), AESUtil.encrypt("value", 0));
        assertEquals("pref_name", AESUtil.decrypt(AESUtil.encrypt("pref_name", 1), 1));
        assertEquals("välue", AESUtil.decrypt(AESUtil.encrypt("välue", 0), 0));

        // encrypt with one argument is used together with decrypt with one argument.
        String other = AESUtil.encrypt("value");
        AESUtil.setKey(AESUtil.generateKey().getEncoded(), "AES");
        try {
            // Under another key the value must not come back: decrypt either throws or returns
            // other text, and both pass.
            assertNotEquals("value", AESUtil.decrypt(other));
        } catch (GeneralSecurityException expected) {
        }
    }
}
