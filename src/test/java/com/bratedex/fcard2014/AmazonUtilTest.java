/*
 * Checks two helpers of an in-app purchase plugin. Logger writes its five levels under one fixed
 * tag in call order, passing along a throwable when given one. Macros' emptiness checks treat null
 * and zero-length strings, arrays, JSON arrays and collections alike as empty.
 */
package com.bratedex.fcard2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lannovik.cordova.amazon.util.Logger;
import com.lannovik.cordova.amazon.util.Macros;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Amazon in-app plugin's Logger and Macros. */
@RunWith(RobolectricTestRunner.class)
public class AmazonUtilTest {

    @Test
    public void loggerLogsEachLevelUnderItsTag() {
        Throwable t = new Exception("t");
        Logger.i("i");
        Logger.d("d", t);
        Logger.e("e");
        Logger.v("v", t);
        Logger.w("w");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AmazonInAppPurchasing");
        // Expected levels in the order of the calls above: i, d, e, v, w.
        int[] levels = {Log.INFO, Log.DEBUG, Log.ERROR, Log.VERBOSE, Log.WARN};
        assertEquals(levels.length, logs.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], logs.get(i).type);
        }
        // The second entry comes from the d call, which was given t, so it must carry that same
        // throwable.
        assertEquals(t, logs.get(1).throwable);
    }

    @Test
    public void macrosTellEmptyFromNonEmpty() throws Exception {
        // Null is cast to String so the call binds to the String form of isEmpty.
        assertTrue(Macros.isEmpty((String) null));
        assertTrue(Macros.isEmpty(""));
        assertFalse(Macros.isEmpty("a"));
        assertTrue(Macros.isEmptyArray(null));
        assertTrue(Macros.isEmptyArray(new String[0]));
        assertFalse(Macros.isEmptyArray(new String[] {"a"}));
        assertTrue(Macros.isEmptyJSONArray(null));
        assertTrue(Macros.isEmptyJSONArray(new JSONArray()));
        assertFalse(Macros.isEmptyJSONArray(new JSONArray("[1]")));
        assertTrue(Macros.isEmptyCollection(null));
        assertTrue(Macros.isEmptyCollection(new ArrayList<String>()));
        assertFalse(Macros.isEmptyCollection(Arrays.asList("a")));
    }
}
