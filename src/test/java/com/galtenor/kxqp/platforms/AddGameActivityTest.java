/*
 * Drives the add-app screen against apps installed into a fresh app. The screen is opened either
 * from the main screen's add button or straight from an intent. The tests read each list row's
 * visible texts, tap rows, and watch the main screen's grid for the new clones. They cover how the
 * list is grouped and sorted, which apps it leaves out, the notice shown for an app that is
 * already cloned, and how apps installed after cache_list.config was written get merged in. The
 * screens load and clone on other threads that post back to the main looper, so each step waits
 * through waitFor.
 */
package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.swipe.CacheEntry;
import com.galtenor.kxqp.swipe.GameListManager;
import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import com.galtenor.cloneapp.Clones;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class AddGameActivityTest {

    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    /**
     * Replaced in setUp before each test, so installed apps and recorded broadcasts do not carry
     * over between tests.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Clones.freshApp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** An installed app whose apk holds a classes.dex; launchable when it has a launcher activity. */
    private void deviceApp(String pkg, String label, int flags, boolean launcher) throws Exception {
        // Each package gets its own temporary folder, so two base.apk files never collide.
        // versionName and flags are set before install; flags carries FLAG_SYSTEM in the filtering
        // test.
        PackageInfo info = Clones.packageInfo(pkg, Clones.apk(apks.newFolder(pkg), "base.apk", "classes.dex"), 0, label);
        info.versionName = "1.0";
        info.applicationInfo.flags = flags;
        Clones.install(app, info, launcher);
    }

    private static int id(View view, String name) {
        // Resolves an id by its resource name in the view's package. getIdentifier returns 0 when
        // no such id exists.
        return view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
    }

    private interface Check {
        boolean done();
    }

    /** Runs the main looper until the check holds: the app works on threads that post back to it. */
    private static void waitFor(String what, Check check) throws InterruptedException {
        // At most 1000 rounds of idling the looper and sleeping 10 ms, about 10 s. The assert
        // checks once more, so a check that turns true on the last round still passes.
        for (int i = 0; i < 1000 && !check.done(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(what, check.done());
    }

    /** Opens the add screen with the intent and waits for its list. */
    public static ListView openAddScreen(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. The list fills in later,
        // when the activity sets cacheLoaded.
        final AddGameActivity add = Robolectric.buildActivity(AddGameActivity.class, intent).setup().get();
        waitFor("the list loaded", new Check() {
            public boolean done() {
                return add.cacheLoaded;
            }
        });
        // The decor view supplies the resources and package that id() needs.
        return (ListView) add.findViewById(id(add.getWindow().getDecorView(), "add_game_lv"));
    }

    /** Taps the main screen's add button and opens the add screen that it starts. */
    private ListView openAddScreen(MainActivity main) throws Exception {
        // The main screen ignores a tap that comes within 300 ms of its last one.
        Thread.sleep(300);
        View decor = main.getWindow().getDecorView();
        decor.findViewById(id(decor, "add_but")).performClick();
        // Robolectric only records the started intent. The add screen is then built from that
        // intent by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AddGameActivity.class.getName(), started.getComponent().getClassName());
        return openAddScreen(started);
    }

    /** The visible list title, letter and label of each row. */
    public static List<String> rows(ListView list) {
        // Each row becomes its visible texts joined by "|": the section title when shown, then the
        // letter header when shown, then the label. For example, a section's first row reads
        // "Other apps(3)|A|apple" and a later row reads "W|微信".
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each view is built with no convertView, so no recycled row can carry texts over from
            // another position.
            View row = adapter.getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (String name : new String[] {"game_item_header2", "game_item_header", "add_game_tv"}) {
                TextView view = (TextView) row.findViewById(id(row, name));
                // A text counts only when its parent is VISIBLE; the text view's own visibility is
                // not checked.
                if (((View) view.getParent()).getVisibility() == View.VISIBLE) {
                    text.append(text.length() > 0 ? "|" : "").append(view.getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static void pick(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Clicks the inner game_item_ll of a freshly built row view, not the ListView item itself.
        row.findViewById(id(row, "game_item_ll")).performClick();
    }

    public static List<String> grid(Activity main) {
        View decor = main.getWindow().getDecorView();
        // Package names of the grid's app entries, in adapter order. Any other kind of item in the
        // adapter is skipped.
        ListAdapter grid = ((GridView) decor.findViewById(id(decor, "gv_useapp"))).getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItem(i);
            if (item instanceof GaltenorAppInfo) {
                shown.add(((GaltenorAppInfo) item).getAppPackageName());
            }
        }
        return shown;
    }

    @Test
    public void pickedAppsAreClonedIntoTheGridAndAnAppClonedAlreadyGetsTheVipNotice() throws Exception {
        deviceApp("com.example.zebra", "Zebra", 0, true);
        deviceApp("com.example.weixin", "微信", 0, true);
        deviceApp("com.whatsapp", "WhatsApp", 0, true);
        deviceApp("com.example.apple", "apple", 0, true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ListView list = openAddScreen(main);
        // WhatsApp goes under Popular apps. The other three go under Other apps, sorted with a
        // letter header each: apple under A, 微信 under W, Zebra under Z.
        assertEquals(Arrays.asList("Popular apps(1)|WhatsApp", "Other apps(3)|A|apple", "W|微信", "Z|Zebra"), rows(list));
        // Position 2 is the W|微信 row.
        pick(list, 2);
        waitFor("微信 in the grid", new Check() {
            public boolean done() {
                return grid(main).contains("com.example.weixin");
            }
        });
        // 微信 is still listed after it is cloned, so the order is unchanged and position 3 is
        // Zebra.
        pick(openAddScreen(main), 3);
        waitFor("Zebra in the grid", new Check() {
            public boolean done() {
                return grid(main).contains("com.example.zebra");
            }
        });

        // Without VIP, an app cloned already is not added again: the add screen shows the notice.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        // Picks 微信 again. The broadcast count taken just before this pick marks where this pick's
        // broadcasts start.
        pick(openAddScreen(main), 2);
        waitFor("the VIP notice", new Check() {
            public boolean done() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        // The notice's content is found by an id resolved through the main screen. Its first
        // child's first child holds the message text.
        ViewGroup notice = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(id(main.getWindow().getDecorView(), "fl_content"));
        assertEquals(app.getString(app.getResources().getIdentifier("add_game_dialog", "string", app.getPackageName())),
                ((TextView) ((ViewGroup) notice.getChildAt(0)).getChildAt(0)).getText().toString());
        // Only broadcasts sent after the third pick are checked. A dlist broadcast with type 4 is
        // not allowed; any other broadcast, or a dlist with a different type, is.
        for (Intent sent : shadowOf(app).getBroadcastIntents().subList(broadcasts, shadowOf(app).getBroadcastIntents().size())) {
            assertTrue("no new add", !(app.getPackageName() + ".action.dlist").equals(sent.getAction())
                    || sent.getIntExtra("type", 0) != 4);
        }
        // Only 微信 and Zebra, one clone each.
        assertEquals(2, grid(main).size());
    }

    @Test
    public void listLeavesOutBlockedSystemHandlerAndUnlaunchableAppsAndItself() throws Exception {
        deviceApp("com.example.zebra", "Zebra", 0, true);
        deviceApp("com.google.android.gms", "Play services", 0, true);
        deviceApp("com.example.nolauncher", "Service", 0, false);
        deviceApp("com.example.dialer", "Phone", ApplicationInfo.FLAG_SYSTEM, true);
        // Makes the system dialer a handler of ACTION_DIAL, which is the case this test expects
        // the list to drop.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.dialer", "com.example.dialer.Main"), new IntentFilter(Intent.ACTION_DIAL));

        // Only Zebra is listed. Play services is left out though it is launchable, the no-launcher
        // app has no launcher activity, and the dialer is a system handler. With no popular app
        // there is a single All apps section.
        assertEquals(Arrays.asList("All apps(1)|Z|Zebra"), rows(openAddScreen(new Intent())));
    }

    @Test
    public void appsInstalledSinceTheCacheListWasWrittenAreAppendedToItAndListedNextTime() throws Exception {
        deviceApp("com.example.zebra", "Zebra", 0, true);
        deviceApp("com.example.weixin", "微信", 0, true);
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(app);
        // The cache list the add screen reads, kept under the version manager's resource base
        // directory.
        File cache = new File(vm.getResBaseDir() + "game_res/3rd/config/cache_list.config");
        cache.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cache);
        // The cache list holds Zebra only; 微信 is installed but is not in it.
        out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">"
                + CacheEntry.toXml(new CacheEntry("com.example.zebra", "Zebra", 1, "1.0", "", 0)) + "</listpack>").getBytes("UTF-8"));
        out.close();

        // The first open still shows only Zebra. Per the test name, 微信 is appended to the file
        // rather than shown this time.
        assertEquals(Arrays.asList("All apps(1)|Z|Zebra"), rows(openAddScreen(new Intent())));

        CacheEntry added = null;
        // Reads the file back to find the entry that was appended for 微信.
        for (CacheEntry entry : GameListManager.parseGameList(app, cache.getPath())) {
            if (entry.packageName.equals("com.example.weixin")) {
                added = entry;
            }
        }
        assertTrue("the icon is saved beside the list", new File(added.iconPath).exists());
        // The second open reads the larger file, so 微信 now appears, sorted before Zebra in one All
        // apps section of two.
        assertEquals(Arrays.asList("All apps(2)|W|微信", "Z|Zebra"), rows(openAddScreen(new Intent())));
    }
}
