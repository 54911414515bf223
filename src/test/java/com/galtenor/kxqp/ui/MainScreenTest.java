/*
 * Builds MainActivity over app state seeded through Clones and checks what it shows and starts:
 * clones grouped by space, the left menu's about entry, the rating prompt after three days, and
 * device-app suggestions that can be removed or cloned. Each test starts from Clones.freshApp,
 * with APK files in a temporary folder. The main looper is idled or polled after setup so posted
 * work fills the grids. AddGameActivityTest.grid and GridLaunchTest.cellOf are reused to read
 * space 0's package list and find a cell.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.kxqp.platforms.AddGameActivityTest;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.platforms.GridLaunchTest;
import com.galtenor.kxqp.ui.multiple.GridviewContainerLayout;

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

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Clones.freshApp();
    }

    /** Writes a clone into its space's app_list config as the app does when a package is added. */
    private void addClone(String pkg, String name, int uid) throws Exception {
        // uid is the space index: 0 puts the clone in the main grid, 1 in the first extra space.
        Clones.listClone(app, apks.getRoot(), apks.newFile(pkg + ".apk"), pkg, name, uid, 5);
    }

    private static int id(View view, String name) {
        return view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
    }

    @Test
    public void mainScreenShowsTheClonesOfEachSpace() throws Exception {
        addClone("com.example.alpha", "Alpha", 0);
        addClone("com.example.beta", "Beta", 0);
        addClone("com.example.gamma", "Gamma", 1);
        // Declares 1 as the highest space index, matching the one extra grid the container is
        // expected to hold.
        PlatSdk.saveMaxIndex(app, 1);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();

        assertEquals(View.VISIBLE, decor.findViewById(id(decor, "full_layout")).getVisibility());
        assertEquals(View.GONE, decor.findViewById(id(decor, "rsplash")).getVisibility());
        // Space 0's clones fill the main grid in the order they were added; gamma, in space 1, is
        // not among them.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta"), AddGameActivityTest.grid(activity));
        // Space 1 gets a grid of its own below.
        GridviewContainerLayout spaces = (GridviewContainerLayout) decor.findViewById(id(decor, "layout_container"));
        // The container holds grids for extra spaces only, so its index 0 is space 1.
        assertEquals(1, spaces.getGridViewListSize());
        ListAdapter space1 = spaces.getGridView(0).getAdapter();
        assertEquals(1, space1.getCount());
        assertEquals("com.example.gamma", ((GaltenorAppInfo) space1.getItem(0)).getAppPackageName());
    }

    @Test
    public void leftMenuItemStartsTheActionOfItsTag() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();

        decor.findViewById(id(decor, "ib_menuorcontent")).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // The id is resolved through the decor view's resources but searched inside the popup's
        // content; the click goes to the parent row, where a tap on the item lands.
        View about = menu.getContentView().findViewById(id(decor, "leftmenu_about"));
        ((View) about.getParent()).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("show_about", started.getAction());
        assertEquals(activity.getPackageName(), started.getPackage());
        // Choosing an item also closes the popup.
        assertFalse(menu.isShowing());
    }

    @Test
    public void threeDaysAfterTheFirstUseTheMainScreenAsksForARating() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // four days pass after the first use that the main screen noted
        SharedPreferences grade = app.getSharedPreferences("chargelockSwitcher", Context.MODE_PRIVATE);
        // Moves the stored first-use time back four days (4 × 86,400,000 ms), past three days; the
        // first launch above is what wrote it.
        grade.edit().putLong("newuserEnterTime", grade.getLong("newuserEnterTime", 0) - 4 * 86400000L).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // Clicking tv_right dismisses the rating dialog and sends the store page.
        rating.findViewById(id(activity.getWindow().getDecorView(), "tv_right")).performClick();

        assertFalse(rating.isShowing());
        // without the Play Store the store page opens in the browser
        Intent page;
        // Other activities may start first, so intents are skipped until the first ACTION_VIEW;
        // with no store app registered its data is the https details URL.
        do {
            page = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(page.getAction()));
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), page.getDataString());
    }

    /** The cell of the grid that shows WhatsApp, or null. */
    private static View whatsApp(GridView grid) {
        // Only attached children are searched, so a cell the GridView has not laid out is not
        // found; contentEquals compares the CharSequence that getText returns.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(id(grid, "item_app_name"));
            if (name != null && "WhatsApp".contentEquals(name.getText())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aLongPressedSuggestionShakesAndATapTakesItOffTheGrid() throws Exception {
        // an app on the phone that is not cloned yet is suggested in the grid
        Clones.deviceApp(app, "com.whatsapp", Clones.apk(apks.getRoot(), "whatsapp.apk", "classes.dex"), 1, "WhatsApp");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) activity.findViewById(id(activity.getWindow().getDecorView(), "gv_useapp"));

        // The long press goes to the cell's root view; the cell is then looked up again because
        // the grid may rebind its children.
        whatsApp(grid).findViewById(id(grid, "root")).performLongClick();
        ShadowLooper.idleMainLooper();
        View cell = whatsApp(grid);
        assertEquals(View.VISIBLE, cell.findViewById(id(grid, "delete_item")).getVisibility());
        // The shaking state shows as an animation on item_app_icon, with delete_item made visible.
        assertNotNull(cell.findViewById(id(grid, "item_app_icon")).getAnimation());
        // In this state a tap on the cell takes the suggestion off the grid instead of cloning it.
        cell.performClick();
        ShadowLooper.idleMainLooper();

        assertNull(whatsApp(grid));
    }

    @Test
    public void tappingARecommendedTileClonesItsDeviceAppIntoTheGrid() throws Exception {
        // WhatsApp, which the app recommends, with the platform's default icon (an adaptive icon).
        Clones.deviceApp(app, "com.whatsapp", Clones.apk(apks.getRoot(), "whatsapp.apk", "classes.dex"), 1, "WhatsApp");
        Clones.grantLaunchPermissions(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Clones.awaitPlatform();
        GridView grid = (GridView) activity.findViewById(id(activity.getWindow().getDecorView(), "gv_useapp"));
        View tile = whatsApp(grid);
        assertNotNull("no recommended tile", tile);
        tile.performClick();

        // Each round idles the looper 100 ms and sleeps 50 ms, up to 100 rounds, until space 0's
        // grid lists the package.
        for (int i = 0; i < 100 && !AddGameActivityTest.grid(activity).contains("com.whatsapp"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Space 0's app list must now hold a glib entry for the package; the list's text is the
        // failure message.
        assertTrue(Clones.appList(app, 0), Clones.appList(app, 0).contains("glib=\"com.whatsapp\""));
        assertNotNull(GridLaunchTest.cellOf(activity, "com.whatsapp"));
    }
}
