/*
 * Starts the app. onCreate stores the application context, preferences, version name and store
 * link in static fields for the rest of the program, then runs a chain of screens through
 * startActivityForResult. Debug builds open SelectServer first; release builds set the config
 * server themselves and go straight to Loading. When Loading returns, onActivityResult either
 * finishes the app or replaces the content with a WebView showing the local index.html. That
 * WebView answers resource requests from FCAssetManager's cache.
 */
package com.bratedex.fcard2014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;

/**
 * the start: picks a server (debug builds), runs the loading, then shows the game page
 */
public class FateCard extends Activity {

    /**
     * Request codes that tell onActivityResult which child screen returned.
     */
    static final int REQUEST_SELECT_SERVER = 1;
    static final int REQUEST_LOADING = 2;

    /**
     * Static so other classes can reach them without a Context; in the code here they are set only
     * in onCreate.
     */
    public static Context context;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor preferencesEditor;
    public static String versionName;
    public static String appStoreUrl;
    public static String facebookAppId;

    final String tag = "fatecard";

    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        preferences = getSharedPreferences("FateCard", MODE_PRIVATE);
        // One editor is kept for reuse; its edits take effect only after commit or apply.
        preferencesEditor = preferences.edit();
        try {
            // If the lookup fails, versionName keeps its previous value (null on a first start)
            // and startup continues.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appStoreUrl = (Constants.isGoogle ? "market://details?id=" : "amzn://apps/android?p=") + getPackageName();
        facebookAppId = getString(R.string.fb_app_id);

        if (BuildConfig.DEBUG) {
            startActivityForResult(new Intent(this, SelectServer.class), REQUEST_SELECT_SERVER);
        } else {
            VersionManager.remoteConfigServerURL = Constants.FATECARD_SERVER_PATH;
            startActivityForResult(new Intent(this, Loading.class), REQUEST_LOADING);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The selection screen's result code is not read: whatever SelectServer returns, Loading
        // starts next.
        if (requestCode == REQUEST_SELECT_SERVER) {
            startActivityForResult(new Intent(this, Loading.class), REQUEST_LOADING);
        } else if (resultCode == RESULT_FIRST_USER) {
            finish();
        } else {
            showGame();
        }
    }

    void showGame() {
        // pathForResource yields an absolute path; the tests expect the files dir followed by
        // client-build/index.html.
        String url = "file://" + FCAssetManager.sharedInstance().pathForResource("index.html");
        Z.INFO(tag, "game page %1$s", url);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // resources under the resource URL are answered from the asset manager's URL cache
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                FCAssetManager mgr = FCAssetManager.sharedInstance();
                if (mgr.isRemoteResRequired(url)) {
                    mgr.makeCacheForUrl(url);
                }
                // Null means the URL is neither cached nor fetchable; returning null lets WebView
                // load it itself. The content type is guessed from the extension, so card.png is
                // served as image/png, and the encoding is left null.
                byte[] data = mgr.getLocalCacheDataForUrl(url);
                if (data == null) {
                    return null;
                }
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(url), null,
                        new ByteArrayInputStream(data));
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
    }
}
