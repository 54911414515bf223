package com.galtenor.kxqp.swipe;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;

import com.galtenor.cloneapp.PlatSdk;

/**
 * The loading screen shown while a clone starts: the app's icon on the activty_start_app layout.
 * Extras: "pkg" the package, "path" its apk when this screen is to start the clone itself (the
 * callers start it themselves otherwise), "start_time" when the start was asked for. It closes as
 * soon as the clone's window covers it.
 */
public class LoadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getResources().getIdentifier("activty_start_app", "layout", getPackageName());
        // getIdentifier gives 0 when the layout is missing; the screen then has no content and the
        // icon lookup finds no view.
        if (layout > 0) {
            setContentView(layout);
        }
        String pkg = getIntent().getStringExtra("pkg");
        ImageView icon = (ImageView) findViewById(getResources().getIdentifier("circle_img", "id", getPackageName()));
        // The null check covers both a missing layout and a start without "pkg".
        if (icon != null && pkg != null) {
            try {
                icon.setImageDrawable(getPackageManager().getApplicationIcon(pkg));
            } catch (PackageManager.NameNotFoundException e) {
                // a clone whose original is gone keeps the empty frame
            }
        }
        String path = getIntent().getStringExtra("path");
        // Only a caller that passes "path" has this screen start the clone.
        if (path != null) {
            PlatSdk.getInstance().startAppAsync(this, path, pkg);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the screen never stays behind the clone's window or returns on
        // back.
        finish();
    }
}
