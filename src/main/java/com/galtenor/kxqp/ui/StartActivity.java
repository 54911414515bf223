package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galtenor.kxqp.swipe.NavActivity2;

/**
 * The launcher. On the first run ("nav" in "hello" still false) it opens the guide, which comes
 * back here with from=nav; otherwise it opens the main screen, handing on the apps to add in the
 * extra "pkgs" when it has them.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean guided = getSharedPreferences("hello", Context.MODE_MULTI_PROCESS)
                .getBoolean("nav", false);
        Intent next = new Intent();
        // from=nav counts as guided even while "nav" is still false, so coming back from the guide
        // never opens it again.
        if (!guided && !"nav".equals(getIntent().getStringExtra("from"))) {
            // The first run goes to the guide, and a pkgs extra is not handed on there.
            next.setComponent(new ComponentName(this, NavActivity2.class));
        } else {
            next.setComponent(new ComponentName(this, MainActivity.class));
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String pkgs = getIntent().getStringExtra("pkgs");
            if (pkgs != null) {
                next.putExtra("pkgs", pkgs);
            }
        }
        startActivity(next);
        // This screen only routes, so Back never returns to it.
        finish();
    }
}
