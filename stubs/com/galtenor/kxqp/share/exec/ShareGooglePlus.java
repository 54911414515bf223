/*
 * Stand-in for the Google+ share class that the app loads by name from its share plug-in
 * (share.jar, not part of this source): it hands the text to a plain share intent.
 */
package com.galtenor.kxqp.share.exec;

import android.app.Activity;
import android.content.Intent;

public class ShareGooglePlus {
    static final int REQUEST_SHARE = 2;

    public ShareGooglePlus(Activity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivityForResult(send, REQUEST_SHARE);
    }

    public boolean isFromGooglePlus(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_SHARE;
    }
}
