/*
 * Walks Loading through the config server's answers, rewriting the config file before each Retry.
 * Status 1, status 0, an empty body, a body without a status and a missing file (404) each raise a
 * different alert. Quit returns RESULT_FIRST_USER, which makes FateCard finish. Status 3 shows New
 * Version, whose button opens the store page and leaves the alert open.
 */
package com.bratedex.fcard2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each answer of the config server, Retry after each, Quit closing the app, Update. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configAnswersAlertsRetryQuitAndUpdate() throws Exception {
        User user = new User(tmp.getRoot());
        user.config("{\"status\":1}");
        // The answer set just above replaces User's default before the screen starts.
        Loading loading = user.go(user.start(), user.configServer);
        assertEquals("Maintenance Break", user.alertTitle());

        user.config("{\"status\":0}");
        // The positive button is Retry; User.press waits for the load it restarts.
        user.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Maintenance", user.alertTitle());

        user.config("");
        user.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Load Failed", user.alertTitle());

        user.config("{\"resource_url\":\"" + user.base + "/res\"}");
        user.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Config Error", user.alertTitle());

        // With the config file removed, the server answers 404 and the fetch fails outright.
        tmp.getRoot().toPath().resolve("FCConfigServer/get_app_base_info_json.php").toFile().delete();
        user.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error", user.alertTitle());

        // The neutral button is Quit.
        user.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(loading).getResultCode());
        user.back(loading);
        assertTrue(user.fateCard.isFinishing());

        user.config("{\"status\":3}");
        loading = user.go(user.start(), user.configServer);
        assertEquals("New Version", user.alertTitle());
        user.press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market scheme shows that Constants.isGoogle is true in this build.
        assertEquals("market://details?id=com.bratedex.fcard2014", store.getDataString());
        // The alert stays open after the store is opened.
        assertEquals("New Version", user.alertTitle());
    }
}
