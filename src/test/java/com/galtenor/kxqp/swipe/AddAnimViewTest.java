/*
 * Checks that AddAnimView's adding dialog stays up until both its timed intro and the add have
 * finished, whichever of the two ends last. A package with a plain green icon is installed first
 * so show() has something to load; onLoadFinished is then called early, before the intro ends.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class AddAnimViewTest {

    @Test
    public void addingAnimationClosesWhenBothItsIntroAndTheAddAreDone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The package must exist in the shadow package manager, with an icon set, before show() is
        // given its name.
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).setApplicationIcon(info.packageName, new ColorDrawable(Color.GREEN));
        AddAnimView anim = new AddAnimView();

        anim.show(activity, "com.example.game");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        anim.onLoadFinished();
        assertTrue("the 300 ms intro is still running", dialog.isShowing());
        // 400 ms is past the 300 ms intro, so once the delayed tasks run both conditions hold and
        // the dialog closes.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertFalse(anim.loading);
    }
}
