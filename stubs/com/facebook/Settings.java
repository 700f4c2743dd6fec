// Stand-in for the Facebook SDK's install tracking (an ad service, not rebuilt): logs the call only.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i("facebook", "publishInstallAsync " + applicationId);
    }
}
