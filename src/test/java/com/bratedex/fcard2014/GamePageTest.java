/*
 * After a full start with no newer version, checks the game page's WebViewClient. A request under
 * VersionManager.restURL is fetched from the server once and then served from the local cache,
 * even after the server file is gone. A request elsewhere falls through to the WebView. A new
 * FCAssetManager deletes an expired cache entry together with its metadata.
 */
package com.bratedex.fcard2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After loading, the game page's requests under the resource URL go through the URL cache. */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resourceRequestsAreCachedForTheGamePage() throws Exception {
        User user = new User(tmp.getRoot());
        user.put("res/version.txt", "1.0.0");
        // The server version equals the local one, so loading ends without downloads and the game
        // page opens.
        user.back(user.go(user.start(), user.configServer));
        WebView page = user.fateCard.webView;
        String dir = FateCard.context.getFilesDir() + "/client-build/";
        assertEquals("file://" + dir + "index.html", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        String card = VersionManager.restURL + "img/card.png";
        user.put("res/img/card.png", "card");
        assertEquals("card", read(client.shouldInterceptRequest(page, card)));
        // With the server copy deleted, the second answer can only come from the cache.
        new File(tmp.getRoot(), "res/img/card.png").delete();
        assertEquals("card", read(client.shouldInterceptRequest(page, card)));
        // A URL outside the resource URL is not intercepted; null lets WebView load it itself.
        assertNull(client.shouldInterceptRequest(page, user.base + "/elsewhere/card.png"));

        // an expired entry is dropped when the app starts again
        Utility.String2File("{\"img/card.png\":1}", dir + "client_cache_meta.json");
        new FCAssetManager();
        assertFalse(new File(dir + "img/card.png").exists());
        assertEquals("{}", Utility.File2String(dir + "client_cache_meta.json"));
    }

    /**
     * The \A delimiter makes Scanner return the whole stream as a single token.
     */
    static String read(WebResourceResponse response) {
        return new Scanner(response.getData()).useDelimiter("\\A").next();
    }
}
