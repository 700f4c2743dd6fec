// Stand-in for MobileAppTracker (an attribution service, not rebuilt): keeps the user id, logs actions.
package com.mobileapptracker;

import android.util.Log;

public class MobileAppTracker {

    private static final MobileAppTracker instance = new MobileAppTracker();
    private String userId;

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void measureAction(String action) {
        Log.i("mat", "measureAction " + action + " user " + userId);
    }
}
