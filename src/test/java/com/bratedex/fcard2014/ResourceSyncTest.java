/*
 * Exercises the sync in Loading against the local server. With equal versions nothing is
 * downloaded. After a local file is spoilt and the version raised, the local MD5 check restores
 * the file. A file list whose MD5 does not match, or that names a file the server lacks, ends in
 * an Error alert and keeps the old version.txt. Clear Local Data on SelectServer removes the
 * client-build folder, after which the files are loaded anew.
 */
package com.bratedex.fcard2014;

import static com.bratedex.fcard2014.FateCardTest.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Same version, the check of local files, bad downloads, and clearing the local data. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void syncVerifiesDownloadsAndClears() throws Exception {
        // This relative path resolves against the working directory, so the test needs the module
        // root as its working dir.
        String bundled = Utility.File2String("src/main/assets/client-build/index.html");
        User user = new User(tmp.getRoot());
        user.put("res/version.txt", "1.0.0");
        user.go(user.start(), user.configServer);
        assertEquals("100% ", last(user));
        // With matching versions no download stage is shown.
        assertFalse(user.screens.contains("79% Start Downloading..."));

        // a local file spoilt since: the check of local MD5s brings it back
        String dir = FateCard.context.getFilesDir() + "/client-build/";
        // Overwriting the local copy makes its MD5 differ from the listed one.
        Utility.String2File("spoilt", dir + "index.html");
        user.put("res/version.txt", "1.0.1");
        user.put("res/index.html", bundled);
        user.put("res/file_list.json", "{\"index.html\":\"" + md5(bundled) + "\"}");
        user.screens.clear();
        user.go(user.start(), user.configServer);
        assertTrue(user.screens.contains("78% Verifying files: 1/1"));
        assertEquals("100% ", last(user));
        assertEquals(bundled, Utility.File2String(dir + "index.html"));
        assertEquals("1.0.1", Utility.File2String(dir + "version.txt"));

        user.put("res/version.txt", "1.0.2");
        // The listed MD5 belongs to other content, so the downloaded index.html fails
        // verification.
        user.put("res/file_list.json", "{\"index.html\":\"" + md5("other") + "\"}");
        user.go(user.start(), user.configServer);
        assertEquals("Error", user.alertTitle());
        // The answer is changed before Retry: the listed file is now absent on the server and
        // fetching it returns 404.
        user.put("res/file_list.json", "{\"img/missing.png\":\"" + md5("other") + "\"}");
        user.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error", user.alertTitle());
        // A failed sync keeps the previous version recorded, so the next start tries again.
        assertEquals("1.0.1", Utility.File2String(dir + "version.txt"));
        user.press(AlertDialog.BUTTON_NEUTRAL);

        SelectServer select = user.start();
        select.findViewById(R.id.buttonClearLocalData).performClick();
        assertFalse(new File(dir).exists());
        user.put("res/version.txt", "1.0.0");
        user.screens.clear();
        user.go(select, user.configServer);
        assertTrue(user.screens.contains("70% Loading files: 1/1"));
        // After clearing, index.html is loaded again and matches the bundled asset.
        assertEquals(md5(bundled), Utility.fileMD5(dir + "index.html"));
    }

    static String last(User user) {
        return user.screens.get(user.screens.size() - 1);
    }
}
