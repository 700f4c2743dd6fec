/*
 * Test driver that plays the app through Robolectric against a GameServer serving a temp folder on
 * localhost. Tests seed server files with put and config; start launches FateCard from the
 * manifest, go types an address and runs Loading to the end, and back passes a screen's result to
 * FateCard. next follows FateCard's startActivityForResult chain. For Loading, next first swaps in
 * a handler that records each progress or alert state in screens.
 */
package com.bratedex.fcard2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

/** Uses the app as a person would, against the game server stand-in, printing each screen. */
class User {
    final File folder;
    final String base;
    final String configServer;
    /**
     * Text of each screen in order; tests match entries exactly.
     */
    final List<String> screens = new ArrayList<String>();
    /**
     * Replaced on each start, and loading on each next(Loading.class).
     */
    FateCard fateCard;
    Loading loading;

    User(File folder) throws Exception {
        this.folder = folder;
        // Port 0 lets the system choose a free port; base carries it, so every URL points at this
        // server.
        base = "http://localhost:" + GameServer.start(folder, 0).getAddress().getPort();
        configServer = base + "/FCConfigServer";
        // Default config answer with status 2 and the resource URL under /res; tests overwrite it
        // as needed.
        config("{\"status\":2,\"resource_url\":\"" + base + "/res\"}");
    }

    void put(String path, String content) throws Exception {
        File f = new File(folder, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
    }

    void config(String answer) throws Exception {
        // The server ignores the query string, so this file's content is the config answer.
        put("FCConfigServer/get_app_base_info_json.php", answer);
    }

    void show(String screen) {
        System.out.println(screen);
        screens.add(screen);
    }

    /** starts the launcher activity named in the manifest; it opens the server selection */
    SelectServer start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The launcher class is read from the manifest; the cast below requires it to be FateCard.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs onCreate, which in this debug test build starts SelectServer for a result.
        fateCard = (FateCard) Robolectric.buildActivity(launcher, launch).setup().get();
        show("== " + launcher.getSimpleName());
        return next(SelectServer.class);
    }

    <T extends Activity> T next(Class<T> screen) {
        // Takes the next start recorded on FateCard and fails if it targets another screen.
        Intent intent = shadowOf(fateCard).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        show("== " + screen.getSimpleName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // Wrapping before setup means messages sent once the screen is created already reach the
        // recorder.
        if (controller.get() instanceof Loading) {
            watch((Loading) controller.get());
        }
        return controller.setup().get();
    }

    /** shows each update of the loading screen as its own handler draws it */
    void watch(Loading screen) {
        loading = screen;
        // The original handler is called first, so the screen's text is updated before it is read.
        final Handler app = screen.handler;
        screen.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                app.handleMessage(msg);
                // ALERT messages are recorded as [title] message from the latest dialog; all
                // others as progress and info text.
                if (msg.what == Loading.ALERT) {
                    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                    show("[" + shadowOf(alert).getTitle() + "] " + shadowOf(alert).getMessage());
                } else {
                    show(loading.txtProgress.getText() + " " + loading.txtInfo.getText());
                }
            }
        };
    }

    /** hands a finished screen's result back to FateCard */
    void back(Activity screen) {
        ShadowActivity s = shadowOf(screen);
        // Passing the intent that started the screen gives FateCard its request code.
        shadowOf(fateCard).receiveResult(screen.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    /** types the address, presses Go and waits for the loading */
    Loading go(SelectServer select, String address) throws Exception {
        ((EditText) select.findViewById(R.id.editTextServerAddress)).setText(address);
        // Go sets SelectServer's result; back hands it to FateCard, which then starts Loading.
        select.findViewById(R.id.buttonGo2Server).performClick();
        back(select);
        next(Loading.class);
        waitLoading();
        return loading;
    }

    /** lets the loading thread end and the screen show what it posted */
    void waitLoading() throws Exception {
        // Joining the thread first queues all its messages; idling the main looper then runs them.
        loading.assetLoadingThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String alertTitle() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when the latest alert has been dismissed.
        return alert.isShowing() ? shadowOf(alert).getTitle().toString() : null;
    }

    /** presses an alert's button; Retry loads again */
    void press(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the click's effects, such as a Retry restarting the load, before waiting for
        // the loading thread.
        shadowOf(Looper.getMainLooper()).idle();
        waitLoading();
    }
}
