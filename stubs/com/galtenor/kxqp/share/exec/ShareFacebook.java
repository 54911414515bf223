/*
 * Stand-in for the Facebook share class that the app loads by name from its share plug-in
 * (share.jar, not part of this source): it hands the text to a plain share intent.
 */
package com.galtenor.kxqp.share.exec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShareFacebook {
    static final int REQUEST_SHARE = 1;

    public ShareFacebook(Activity activity, Bundle savedInstanceState, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivityForResult(send, REQUEST_SHARE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
