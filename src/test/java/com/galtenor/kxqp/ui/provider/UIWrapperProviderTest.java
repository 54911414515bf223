/*
 * Calls the provider at "<package>.uiwrapperprovider" through ContentResolver.call. An install
 * event is refused with result code 1 and a toast. Splash start and stop open and then dismiss a
 * launch-animation dialog over a clone launch started by GridLaunchTest.tapClone.
 */
package com.galtenor.kxqp.ui.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import com.galtenor.cloneapp.Clones;
import com.galtenor.kxqp.platforms.GridLaunchTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class UIWrapperProviderTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Test
    public void anInstallInsideACloneIsRefusedThroughTheManifestAuthority() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle event = new Bundle();
        // The event is sent as a long under the provider's argument key.
        event.putLong("extra.uievent.arg.event", 8L);

        // Building the authority from the package name means the call resolves through the
        // manifest's provider entry.
        Bundle reply = app.getContentResolver().call(
                Uri.parse("content://" + app.getPackageName() + ".uiwrapperprovider"), "method.uievent", null, event);

        assertEquals(1, reply.getInt("extra.uievent.result.code"));
        // The toast is posted to the main looper, so the looper is idled before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Installation NOT allowed whthin the APP, Please install it from outside of the APP!",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEnginesSplashStartShowsTheLaunchAnimationOfTheLaunchGoingOnAndItsStopEndsIt() throws Exception {
        Application app = Clones.freshApp();
        GridLaunchTest.tapClone(app, files.getRoot(), "com.example.alpha");
        // The dialog from the tap is kept to prove that splash start opens a different one.
        Dialog first = ShadowDialog.getLatestDialog();
        Uri provider = Uri.parse("content://" + app.getPackageName() + ".uiwrapperprovider");

        app.getContentResolver().call(provider, "method.splash.start", null, null);
        ShadowLooper.idleMainLooper();

        Dialog animation = ShadowDialog.getLatestDialog();
        assertNotSame(first, animation);
        assertTrue(animation.isShowing());
        // isShown is true only when the ripple view and all its ancestors are visible.
        assertTrue(animation.findViewById(app.getResources().getIdentifier("rippleView", "id", app.getPackageName())).isShown());

        app.getContentResolver().call(provider, "method.splash.stop", null, null);
        // Two seconds of looper time let any delayed dismissal run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(animation.isShowing());
    }
}
