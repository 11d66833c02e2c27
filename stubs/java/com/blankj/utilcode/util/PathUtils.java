// Stands in for utilcode (com.blankj.utilcode.util.PathUtils), whose served versions need AndroidX:
// only the call the app makes. The application is found through ActivityThread.currentApplication().
package com.blankj.utilcode.util;

import android.app.Application;

import java.io.File;

public final class PathUtils {

    private PathUtils() {
    }

    /** The app's own directory on external storage (.../Android/data/<package>), or "" when there is none. */
    public static String getExternalAppDataPath() {
        File cacheDir = getApp().getExternalCacheDir();
        return cacheDir == null ? "" : cacheDir.getParentFile().getAbsolutePath();
    }

    private static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
