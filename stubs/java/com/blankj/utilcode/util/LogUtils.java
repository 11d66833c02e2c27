// Stands in for utilcode (com.blankj.utilcode.util.LogUtils), whose served versions need AndroidX:
// only the calls the app makes, written to android.util.Log.
package com.blankj.utilcode.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogUtils {

    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void i(Object... contents) {
        Log.i(TAG, join(contents));
    }

    public static void e(Object... contents) {
        Log.e(TAG, join(contents));
    }

    /** Logs a JSON object or array indented; anything else as it is. */
    public static void json(String content) {
        String text = content;
        try {
            if (content.startsWith("{")) {
                text = new JSONObject(content).toString(4);
            } else if (content.startsWith("[")) {
                text = new JSONArray(content).toString(4);
            }
        } catch (JSONException ignored) {
            // not valid JSON: logged as it is
        }
        Log.d(TAG, text);
    }

    private static String join(Object... contents) {
        StringBuilder sb = new StringBuilder();
        for (Object content : contents) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(content);
        }
        return sb.toString();
    }
}
