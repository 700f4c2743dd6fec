/*
 * Runs the whole start-up as a user would, through User, against a local HTTP server. The launcher
 * opens SelectServer, a server row is picked, and then the local config address is typed and Go
 * pressed. Loading then fetches the config, finds a newer version on the server and downloads the
 * one changed file; the game page finally loads from the files dir. Each loading screen is
 * recorded as text so every stage can be asserted.
 */
package com.bratedex.fcard2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as a user starts it (README's start command): server selection, first-run copy,
 * remote config and a sync that downloads a changed file, then the game page.
 */
@RunWith(RobolectricTestRunner.class)
public class FateCardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startSelectServerLoadAndShowTheGame() throws Exception {
        // The server folder is seeded before start. Version 1.0.1 is newer than the local 1.0.0,
        // so a sync runs, and the file list carries index.html's MD5 so the download can be
        // verified.
        User user = new User(tmp.getRoot());
        user.put("res/version.txt", "1.0.1");
        user.put("res/index.html", "<html>new</html>");
        user.put("res/file_list.json", "{\"index.html\":\"" + md5("<html>new</html>") + "\"}");

        SelectServer select = user.start();
        assertEquals("1.0.0", FateCard.versionName);
        ListView servers = (ListView) select.findViewById(R.id.listViewServer);
        shadowOf(servers).populateItems();
        // The server list shows six rows; each row's name and address is printed for the record.
        assertEquals(6, servers.getChildCount());
        for (int i = 0; i < servers.getChildCount(); i++) {
            user.show(((TextView) servers.getChildAt(i).findViewById(R.id.listItemServerName)).getText() + "  "
                    + ((TextView) servers.getChildAt(i).findViewById(R.id.listItemServerAddress)).getText());
        }
        EditText address = (EditText) select.findViewById(R.id.editTextServerAddress);
        // Clicking row 1 fills the address field with that row's server URL.
        shadowOf(servers).performItemClick(1);
        assertEquals("http://192.168.1.101/FCConfigServer", address.getText().toString());
        // With an empty address, Go does nothing and the screen stays open.
        address.setText("");
        select.findViewById(R.id.buttonGo2Server).performClick();
        assertFalse(select.isFinishing());

        Loading loading = user.go(select, user.configServer);
        assertEquals(user.configServer, VersionManager.remoteConfigServerURL);
        // Stages are matched on the exact text: loading 1 of 1 files at 70%, downloading 1 of 1 at
        // 99%, and a 100% screen with an empty message last.
        assertTrue(user.screens.contains("70% Loading files: 1/1"));
        assertTrue(user.screens.contains("99% Downloading files: 1/1"));
        assertEquals("100% ", user.screens.get(user.screens.size() - 1));
        String dir = FateCard.context.getFilesDir() + "/client-build/";
        assertEquals("<html>new</html>", Utility.File2String(dir + "index.html"));
        assertEquals("1.0.1", Utility.File2String(dir + "version.txt"));
        assertEquals(md5("<html>new</html>"), Utility.JsonFile2JSONObject(dir + "file_list.json").getString("index.html"));
        // A finished sync returns RESULT_CANCELED, which FateCard takes as a signal to show the
        // game.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loading).getResultCode());

        // Handing Loading's result back makes FateCard run showGame.
        user.back(loading);
        String page = shadowOf(user.fateCard.webView).getLastLoadedUrl();
        user.show("== game page " + page);
        assertEquals("file://" + dir + "index.html", page);
    }

    /**
     * The same hex MD5 as Utility.fileMD5, taken over the string's default-charset bytes, used to
     * build expected file lists.
     */
    static String md5(String content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(content.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
