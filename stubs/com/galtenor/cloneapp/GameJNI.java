package com.galtenor.cloneapp;

import android.os.Build;
import android.os.Environment;

/**
 * Stand-in, in plain Java, for the app's native library (not in the sources; nothing loads it).
 */
public class GameJNI {

    /** The root of the extra storage, where apks may be kept. */
    public static String a() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The library's own check; the Java version has nothing to check. */
    public static boolean b() {
        return true;
    }

    /** The line that names the library in a crash log. */
    public static String c() {
        return "GameJNI java " + Build.SUPPORTED_ABIS[0];
    }
}
