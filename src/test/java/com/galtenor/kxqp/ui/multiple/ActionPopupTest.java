/*
 * Drives the clone grid of MainActivity. Two clones, Alpha and Beta, are added to space 0 before
 * the activity starts. Each test long-presses Alpha's cell, taps one popup item (rename or reset,
 * move, desktop icon, delete, repair) and checks the clone list text, the grid adapter,
 * broadcasts, dialogs or toasts. choose finds the cell among the visible children, and nameDialog
 * lays out and draws the dialog so its choices bind before a name is typed. shown turns the
 * adapter's clone items into "package=name" strings for the asserts.
 */
package com.galtenor.kxqp.ui.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtenor.cloneapp.Clones;
import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.cloneapp.ShortCutActivity;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Long-press on a clone in the grid and the actions of its popup. */
@RunWith(AppTestRunner.class)
public class ActionPopupTest {

    /**
     * Each test gets a fresh folder for the apk files Clones writes, and the folder is removed
     * afterwards.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    private Application app;
    private MainActivity activity;
    private String gameId;

    @Before
    public void showTheGrid() throws Exception {
        app = Clones.freshApp();
        // Alpha's id is kept because the shortcut and delete tests compare intent extras against
        // it.
        gameId = Clones.addClone(app, files.getRoot(), "com.example.alpha", "Alpha", 0);
        Clones.addClone(app, files.getRoot(), "com.example.beta", "Beta", 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Clones.awaitPlatform();
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, and a lookup by 0 finds no view.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private GridView grid() {
        View decor = activity.getWindow().getDecorView();
        // The grid is searched from the window's decor view.
        return (GridView) decor.findViewById(id("gv_useapp"));
    }

    /** Packages and names of the clones the grid shows. */
    private List<String> shown() {
        ListAdapter adapter = grid().getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter may hold items that are not clones; only GaltenorAppInfo items are
            // reported.
            if (adapter.getItem(i) instanceof GaltenorAppInfo) {
                GaltenorAppInfo info = (GaltenorAppInfo) adapter.getItem(i);
                shown.add(info.getAppPackageName() + "=" + info.getAppName());
            }
        }
        return shown;
    }

    /** Long-presses Alpha's cell and taps an item of the popup. */
    private void choose(String item) {
        // Pending main-thread work runs first so the grid has laid out its cells.
        ShadowLooper.idleMainLooper();
        GridView grid = grid();
        View cell = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The grid only has children for visible rows, so child i stands for adapter position
            // firstVisible + i. If Alpha is off screen, cell stays null and the assert below
            // fails.
            Object info = grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
            if (info instanceof GaltenorAppInfo && "com.example.alpha".equals(((GaltenorAppInfo) info).getAppPackageName())) {
                cell = grid.getChildAt(i);
            }
        }
        assertNotNull("no cell of the clone", cell);
        cell.performLongClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id(item)).performClick();
    }

    /** The dialog that is up, drawn once (its choices bind on the first draw), with a name typed. */
    private Dialog nameDialog(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.findViewById(id("custom_relaLayout"));
        // A 480x800 layout followed by one draw onto a bitmap runs the first-draw binding that the
        // method comment relies on.
        content.layout(0, 0, 480, 800);
        content.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        ((EditText) dialog.findViewById(id("pop_name_edit"))).setText(name);
        return dialog;
    }

    @Test
    public void renameWritesTheCloneListAndRestoreBringsBackTheInstalledName() throws Exception {
        choose("item_pop_custom_relative");
        Dialog dialog = nameDialog("Work");
        dialog.findViewById(id("pop_sure_but")).performClick();
        // Idling 100 ms lets delayed UI work, such as the dialog closing and the grid refresh,
        // run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // The list text is passed as the failure message so a mismatch shows what was written.
        assertTrue(Clones.appList(app, 0), Clones.appList(app, 0).contains("gname=\"Work\""));
        assertTrue(shown().toString(), shown().contains("com.example.alpha=Work"));
        assertFalse(dialog.isShowing());

        choose("item_pop_custom_relative");
        // The reset button ignores the typed text; an empty name is typed and Alpha's installed
        // label comes back.
        nameDialog("").findViewById(id("pop_reset_but")).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertTrue(Clones.appList(app, 0), Clones.appList(app, 0).contains("gname=\"Alpha\""));
        assertTrue(shown().toString(), shown().contains("com.example.alpha=Alpha"));
    }

    @Test
    public void locationEditPutsTheClonesSpaceInMoveMode() throws Exception {
        choose("item_pop_move_relative");
        // One second of looper time lets the move-mode switch and its broadcast go out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        TextView menuButton = (TextView) activity.findViewById(id("ib_menuorcontent"));
        assertEquals(app.getString(app.getResources().getIdentifier("menu_over", "string", app.getPackageName())), menuButton.getText().toString());
        assertEquals(0, GlobalFlags.phase);
        Intent move = null;
        // The last broadcast with the switch action is kept. behavior 1 is the value this test
        // expects for move mode, and uid 0 is Alpha's space.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".action.switch.button").equals(sent.getAction())) {
                move = sent;
            }
        }
        assertNotNull("move mode was not asked for", move);
        assertEquals(1, move.getIntExtra("behavior", 0));
        assertEquals(0, move.getIntExtra("uid", -1));
    }

    @Test
    public void desktopIconAsksTheLauncherForAShortcutToTheClone() throws Exception {
        choose("item_pop_icon_relative");
        nameDialog("Home").findViewById(id("pop_sure_but")).performClick();

        Intent install = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                install = sent;
            }
        }
        assertNotNull("no shortcut asked for", install);
        // startsWith is used so that any text after the typed name still passes.
        assertTrue(install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).startsWith("Home"));
        Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortCutActivity.class.getName(), target.getComponent().getClassName());
        // The shortcut intent carries both the clone's id and its package, which ShortCutActivity
        // reads on launch.
        assertEquals(gameId, target.getStringExtra("gameid"));
        assertEquals("com.example.alpha", target.getStringExtra("gamelib"));
        // the first shortcut brings the notice of where it went
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteTakesTheCloneOffTheGridAndItsList() throws Exception {
        choose("item_pop_delete_relative");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog must show a non-empty title and message before it is accepted.
        assertFalse(((TextView) confirm.findViewById(id("tx_title"))).getText().toString().isEmpty());
        assertFalse(((TextView) confirm.findViewById(id("tx_message"))).getText().toString().isEmpty());
        confirm.findViewById(id("bt_sure")).performClick();
        ShadowLooper.idleMainLooper();

        // Only Alpha's glib entry leaves the space 0 list; Beta's stays.
        assertFalse(Clones.appList(app, 0).contains("glib=\"com.example.alpha\""));
        assertTrue(Clones.appList(app, 0).contains("glib=\"com.example.beta\""));
        assertEquals("[com.example.beta=Beta]", shown().toString());
        boolean screensTold = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The |= keeps the flag true once any broadcast has the init-finish action with
            // "deleteUseAPP".
            screensTold |= "com.galtenor.kxqp.action.init.finish".equals(sent.getAction())
                    && "deleteUseAPP".equals(sent.getStringExtra("action"));
        }
        assertTrue("the main screen was not told", screensTold);

        // the deleted clone's home-screen shortcut says it is gone
        Clones.grantLaunchPermissions(app);
        Intent shortcut = new Intent(app, ShortCutActivity.class).putExtra("gameid", gameId).putExtra("gamelib", "com.example.alpha");
        // Launching the shortcut of a deleted clone finishes at once and toasts already_removed.
        assertTrue(Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup().get().isFinishing());
        assertEquals(app.getString(app.getResources().getIdentifier("already_removed", "string", app.getPackageName())),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repairInstallsTheDevicesApkAgainInTheClonesSpace() throws Exception {
        // the app on the device was updated since it was cloned
        Clones.deviceApp(app, "com.example.alpha", Clones.apk(files.getRoot(), "alpha2.apk", "classes.dex"), 2);

        choose("item_pop_repair_relative");

        // After repair, space 0 reports the device's version 2 for Alpha.
        assertEquals(2, RemoteServiceProxy.getInstance().getPackageInfo(0, "com.example.alpha", 0).versionCode);
        assertEquals(app.getString(app.getResources().getIdentifier("repair_success", "string", app.getPackageName())),
                ShadowToast.getTextOfLatestToast());
    }
}
