/*
 * Exercises the PIN lock and the private space through the screens the main screen opens, with the
 * lock's state kept in the lock_app preferences: lock_password, lock_email, lock_app_package and
 * verify_code. Before each test, InitialData's cached instance is reset, gameCenterBillingType is
 * set to 1 and the runtime permissions are granted, so the lock button and private tile appear
 * with no prompts. Intents the app sends are taken from the shadow application and passed to
 * follow, which checks the activity they resolve to and builds it. In this way each test walks
 * from screen to screen as a user would. type taps the key pad, and waitFor polls for work that
 * ends later.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.platforms.AddPrivGameActivity;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.server.AppServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import com.galtenor.cloneapp.Clones;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** App lock (PIN, forgotten PIN, locked clones) and the private space, as the main screen opens them. */
@RunWith(AppTestRunner.class)
public class LockAndPrivateSpaceTest {

    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    private Application app;
    /**
     * The same named preferences file the lock screens read and write, so tests seed and inspect
     * PIN state through it.
     */
    private SharedPreferences lock;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        lock = app.getSharedPreferences("lock_app", Context.MODE_PRIVATE);
        // InitialData keeps the context of its first caller; each test has an application of its own.
        Field instance = InitialData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field is written reflectively by passing null as the target object.
        instance.set(null, null);
        // A new process: the screens load the engine again, into this test's application.
        GameUtil.setEnabled(false);
        // The lock button and the private tile are for members; the test buys it itself.
        app.getSharedPreferences("extractInfo", Context.MODE_PRIVATE).edit().putInt("gameCenterBillingType", 1).commit();
        // Granted before, so neither the main screen nor a launch asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** A device app with a launcher activity, cloned into a space as the app writes its list entry. */
    private void addClone(String pkg, String name, int gameType) throws Exception {
        Clones.addClone(app, apks.getRoot(), pkg, name, 0, gameType);
    }

    /** The activity that an intent the app sends opens, by the manifest. */
    private <T extends Activity> ActivityController<T> follow(Intent sent, Class<T> expected) {
        assertNotNull("nothing was started", sent);
        // An implicit intent is checked by what the package manager resolves it to, an explicit
        // one by its component class; the activity is then built with the very intent the app
        // sent, extras included.
        if (sent.getComponent() == null) {
            assertEquals(expected.getName(), app.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        } else {
            assertEquals(expected.getName(), sent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, sent).setup();
    }

    /** Types a PIN on the key pad and waits for its slide or shake to end. */
    private static void type(LockAppActivity activity, String pin) {
        GridView pad = (GridView) view(activity, "gridview_num");
        for (char c : pin.toCharArray()) {
            // Maps a digit to its pad cell: '1' to '9' are positions 0 to 8 and '0' is position
            // 10, so position 9 is never pressed; "1234" taps 0, 1, 2, 3.
            int position = c == '0' ? 10 : c - '1';
            pad.performItemClick(pad.getAdapter().getView(position, null, pad), position, position);
        }
        // 1.5 s of main-looper time lets the slide after a right entry, or the shake after a wrong
        // one, play out before the hint or started activity is read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    private MainActivity mainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the main screen posted during setup, so its grid and buttons are filled before
        // a test reads them.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The lock screen as the main screen's lock button opens it. */
    private LockAppActivity lockButton() {
        MainActivity main = mainScreen();
        view(main, "ib_lock").performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The lock screen learns where to go after the PIN from the targetActivity extra; from the
        // lock button, that is LockActivity.
        assertEquals("com.galtenor.kxqp.ui.LockActivity", sent.getStringExtra("targetActivity"));
        return follow(sent, LockAppActivity.class).get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so
        // posted results land; the last assertTrue fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    @Test
    public void aNewPinIsTypedTwiceThenTheRecoveryEmailIsAsked() {
        LockAppActivity activity = lockButton();
        assertEquals(string("setting_pwd"), ((TextView) view(activity, "textview_hint")).getText().toString());

        type(activity, "1234");
        assertEquals(string("setting_pwd_two"), ((TextView) view(activity, "textview_hint")).getText().toString());
        // The first entry only moves to the confirm prompt; nothing is stored until the second
        // entry matches.
        assertNull(lock.getString("lock_password", null));
        type(activity, "1234");

        assertEquals("1234", lock.getString("lock_password", null));
        Intent next = shadowOf(app).getNextStartedActivity();
        // With no PIN stored, a matching pair saves it and continues to SetEmailActivity, passing
        // the same targetActivity on.
        assertEquals(SetEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.galtenor.kxqp.ui.LockActivity", next.getStringExtra("targetActivity"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoDifferentPinsStartTheSettingOver() {
        LockAppActivity activity = lockButton();
        type(activity, "1234");
        type(activity, "1243");
        // A mismatch shows setting_error, stores nothing and keeps the screen open; the next two
        // entries are taken as a fresh entry-and-confirm pair.
        assertEquals(string("setting_error"), ((TextView) view(activity, "textview_hint")).getText().toString());
        assertNull(lock.getString("lock_password", null));
        assertFalse(activity.isFinishing());

        type(activity, "5678");
        type(activity, "5678");
        assertEquals("5678", lock.getString("lock_password", null));
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneOpensTheTarget() {
        lock.edit().putString("lock_password", "1234").putString("lock_email", "me@example.com").commit();
        LockAppActivity activity = lockButton();
        // A PIN and recovery address are seeded, so this screen checks the PIN rather than setting
        // one.
        assertEquals(View.VISIBLE, view(activity, "forget_text").getVisibility());

        type(activity, "4321");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        type(activity, "1234");
        Intent next = shadowOf(app).getNextStartedActivity();
        // A right PIN starts the class named in targetActivity and leaves the stored PIN as it
        // was.
        assertEquals("com.galtenor.kxqp.ui.LockActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("1234", lock.getString("lock_password", null));
    }

    @Test
    public void aLockedCloneAsksForThePinBeforeItStarts() throws Exception {
        addClone("com.example.alpha", "Alpha", 5);
        lock.edit().putString("lock_password", "1234").putString("lock_email", "me@example.com").commit();
        final LockActivity list = Robolectric.buildActivity(LockActivity.class).setup().get();
        final ListView rows = (ListView) view(list, "app_listview_app");
        // The clone list fills after setup, so this waits until the adapter holds the single
        // clone.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Tapping a row records the clone as locked under lock_app_package, stored as the package
        // name with a _0 suffix.
        assertEquals("com.example.alpha_0", lock.getString("lock_app_package", null));

        // Tapping the clone on the main screen asks for the PIN instead of starting it.
        MainActivity main = mainScreen();
        GridView grid = (GridView) view(main, "gv_useapp");
        int cell = -1;
        // Searches by package rather than by position, checking the item type first because the
        // adapter's items are not all assumed to be GaltenorAppInfo.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof GaltenorAppInfo && "com.example.alpha".equals(((GaltenorAppInfo) item).getAppPackageName())) {
                cell = i;
            }
        }
        View cellView = grid.getAdapter().getView(cell, null, grid);
        cellView.performClick();
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // Instead of starting the clone, the tap sends a PIN request that carries the clone's
        // package in the packageName extra.
        assertEquals("com.example.alpha", sent.getStringExtra("packageName"));
        LockAppActivity pin = follow(sent, LockAppActivity.class).get();

        type(pin, "1234");
        // The clone starts some time after the right PIN; peekNextStartedActivity leaves the
        // intent queued, so the check can repeat each round without losing it.
        waitFor(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && "com.example.alpha".equals(started.getComponent().getPackageName());
        });
    }

    @Test
    public void aForgottenPinIsClearedWithTheCodeMailedToTheRecoveryAddress() throws Exception {
        AppServer server = Clones.startServer();
        try {
            GameUtil.getServerDomain(app);
            lock.edit().putString("lock_password", "1234").putString("lock_email", "me@example.com").commit();
            LockAppActivity pin = lockButton();
            view(pin, "forget_text").performClick();
            ActivityController<ForgetPwdActivity> screen = follow(shadowOf(app).getNextStartedActivity(), ForgetPwdActivity.class);
            ForgetPwdActivity forget = screen.get();
            assertEquals("me@example.com", ((EditText) view(forget, "send_edit")).getText().toString());

            view(forget, "send_but").performClick();
            // verify_code appears in the preferences once the send finishes, and the server keeps
            // the mailed code per address in its mails map.
            waitFor(() -> lock.getString("verify_code", null) != null);
            String code = server.mails.get("me@example.com");
            ((EditText) view(forget, "code_edit")).setText(code);
            view(forget, "code_but").performClick();

            // A right code sets the PIN to an empty string rather than removing the key, and sends
            // the user back to set a new one with the same targetActivity.
            assertEquals("", lock.getString("lock_password", null));
            LockAppActivity again = follow(shadowOf(app).getNextStartedActivity(), LockAppActivity.class).get();
            assertEquals(string("setting_pwd"), ((TextView) view(again, "textview_hint")).getText().toString());
            assertEquals("com.galtenor.kxqp.ui.LockActivity", again.getIntent().getStringExtra("targetActivity"));
            // Ends the send button's count-down.
            screen.pause().stop().destroy();
        } finally {
            Clones.stopServer(server);
        }
    }

    @Test
    public void aWrongAddressOrCodeIsRefused() {
        lock.edit().putString("lock_password", "1234")
                // md5 of "12345", as the password service answers for that code
                .putString("verify_code", "827ccb0eea8a706c4c34a16891f84e7b").commit();
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();

        ((EditText) view(forget, "send_edit")).setText("no address");
        view(forget, "send_but").performClick();
        // An entry that is not an address is refused, and hint_tv_forget is shown.
        assertEquals(View.VISIBLE, view(forget, "hint_tv_forget").getVisibility());

        ((EditText) view(forget, "code_edit")).setText("54321");
        view(forget, "code_but").performClick();
        // The typed code is checked against the stored verify_code; 54321 does not match, so the
        // PIN stays and no screen opens.
        assertEquals(View.VISIBLE, view(forget, "hint_tv_code").getVisibility());
        assertEquals("1234", lock.getString("lock_password", null));
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) view(forget, "code_edit")).setText("12345");
        view(forget, "code_but").performClick();
        assertEquals("", lock.getString("lock_password", null));
    }

    @Test
    public void thePrivateSpaceShowsItsClonesOrItsEmptyView() throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName share = new ComponentName(app.getPackageName(), "com.galtenor.kxqp.ShareCenterActivity");
        lock.edit().putString("lock_password", "1234").putString("lock_email", "me@example.com").commit();
        // The private tile leads through the PIN screen.
        GridView tiles = (GridView) view(mainScreen(), "gv_useapp");
        // Position 0 of the main grid is the private tile, whose adapter item is null, as the last
        // test asserts.
        tiles.getAdapter().getView(0, null, tiles).performClick();
        LockAppActivity pin = follow(shadowOf(app).getNextStartedActivity(), LockAppActivity.class).get();
        // The PIN screen opened from the private tile is titled priv_sz.
        assertEquals(string("priv_sz"), ((TextView) view(pin, "title")).getText().toString());
        type(pin, "1234");
        ActivityController<PrivActivity> empty = follow(shadowOf(app).getNextStartedActivity(), PrivActivity.class);
        // 100 ms of looper time lets the space load its clone list before visibility is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view(empty.get(), "rl_priv_no_apps").getVisibility());
        assertEquals(View.GONE, view(empty.get(), "priv_ly_useapp").getVisibility());
        // With no clones in the space, the ShareCenterActivity component is disabled; once a clone
        // exists it is enabled, as checked at the end.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(share));
        view(empty.get(), "priv_bt_no_apps_add").performClick();
        assertEquals(AddPrivGameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The empty screen is torn down before a second PrivActivity is built to see the added
        // clone.
        empty.pause().stop().destroy();

        addClone("com.example.secret", "Secret", 1);
        PrivActivity priv = Robolectric.buildActivity(PrivActivity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, view(priv, "rl_priv_no_apps").getVisibility());
        assertEquals(View.VISIBLE, view(priv, "priv_ly_useapp").getVisibility());
        AdapterView<?> grid = (AdapterView<?>) view(priv, "priv_gv_useapp");
        assertEquals("com.example.secret", ((GaltenorAppInfo) grid.getAdapter().getItem(0)).getAppPackageName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(share));
    }

    @Test
    public void switchingThePrivateSpaceOffInTheSettingsHidesItsTile() {
        MainActivity main = mainScreen();
        GridView grid = (GridView) view(main, "gv_useapp");
        // The private tile sits at position 0 with a null item; switching the space off removes
        // it, so the count drops by exactly one.
        assertNull(grid.getAdapter().getItem(0));
        int withTile = grid.getAdapter().getCount();

        ActivityController<MoreSettingActivity> settings = Robolectric.buildActivity(MoreSettingActivity.class).setup();
        view(settings.get(), "private_toggle").performClick();
        // Pausing and stopping settings, then idling, lets the changed setting reach the main
        // screen, which stays alive with the same grid.
        settings.pause().stop();
        ShadowLooper.idleMainLooper();

        assertEquals(withTile - 1, grid.getAdapter().getCount());
    }
}
