package com.galtenor.kxqp.share;

import android.content.Context;

import java.util.ArrayList;

/**
 * The share platforms of ShareActivity ("googleplus", "facebook"); one is usable when its share
 * class, com.galtenor.kxqp.share.exec.Share&lt;Name&gt;, can be loaded.
 */
public class Platform {
    private static final String[][] PLATFORMS = {
            {"googleplus", "com.galtenor.kxqp.share.exec.ShareGooglePlus"},
            {"facebook", "com.galtenor.kxqp.share.exec.ShareFacebook"},
    };

    /** The names of the usable platforms; empty when there is none. */
    public static String[] getNames(Context context) {
        ArrayList<String> names = new ArrayList<String>();
        for (String[] platform : PLATFORMS) {
            try {
                // initialize false only tests that the class can be loaded; its static code does
                // not run.
                Class.forName(platform[1], false, context.getClassLoader());
                names.add(platform[0]);
            } catch (ClassNotFoundException e) {
                // not shipped in this build
            }
        }
        // Names come in the order of PLATFORMS, whatever subset is present.
        return names.toArray(new String[0]);
    }
}
