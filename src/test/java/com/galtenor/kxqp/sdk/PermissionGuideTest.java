/*
 * Drives PermissionRequestActivity's storage-permission guide under Robolectric through one denial
 * and then one grant. The activity is built with the add extras (type, pkg, path, from). The guide
 * dialog's confirm button requests WRITE_EXTERNAL_STORAGE with code 1001. Because nothing answers
 * that request, the test calls onRequestPermissionsResult itself and then checks the service
 * intent the activity starts once the permission is granted.
 */
package com.galtenor.kxqp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class PermissionGuideTest {

    /**
     * Looks up a view id by its resource name at run time, so the test needs no compile-time R
     * class; getIdentifier returns 0 for an unknown name.
     */
    private static int id(Application app, String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** The guide dialog that is showing, or null. */
    private static Dialog guide() {
        // getLatestDialog can still return a dialog that has been dismissed, so the isShowing
        // check is what lets a caller tell a closed guide from one on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void deniedOnceTheGuideAsksAgainAndOnceGrantedTheAddGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent add = new Intent(app, PermissionRequestActivity.class);
        add.putExtra("type", 1);
        add.putExtra("pkg", "com.example.alpha");
        add.putExtra("path", "/apps/alpha.apk");
        add.putExtra("from", 1);

        // setup() runs create, start, postCreate, resume and visible, so the guide is already
        // showing when guide() is first called.
        ActivityController<PermissionRequestActivity> controller = Robolectric.buildActivity(PermissionRequestActivity.class, add).setup();
        PermissionRequestActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        // the guide names the storage permission and leads to the system request
        Dialog dialog = guide();
        assertNotNull("no guide dialog", dialog);
        String message = ((TextView) dialog.findViewById(id(app, "tx_message"))).getText().toString();
        assertTrue(message, message.contains("Storage"));
        dialog.findViewById(id(app, "bt_sure")).performClick();
        // The permission request is recorded only by the click above, so this read must come after
        // it or there is no request to inspect.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // denied once: the system still offers the request, so the guide comes back
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The same code 1001 and permission array are fed back, as the system would return them
        // for this request.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull("the guide did not come back", guide());
        guide().findViewById(id(app, "bt_sure")).performClick();

        // granted: the add goes on in the service, with the extras it was given
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper lets work posted by the result handler run before the started
        // service is read.
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the service was not started", service);
        // The expected action is the application's package name plus a fixed suffix, so it follows
        // whichever package the test runs under.
        assertEquals(app.getPackageName() + ".action.plta64", service.getAction());
        assertEquals("com.galtenor.cloneapp.SmtServService", service.getComponent().getClassName());
        assertEquals("com.example.alpha", service.getStringExtra("pkg"));
        assertEquals(1, service.getIntExtra("type", 0));
        assertTrue(activity.isFinishing());
    }
}
