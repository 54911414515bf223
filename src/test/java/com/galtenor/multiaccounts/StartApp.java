package com.galtenor.multiaccounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.server.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import com.galtenor.cloneapp.Clones;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not a test: its name does not end in Test). It starts the server
 * stand-in, points the server setting at it, and runs the app as the host does: the application,
 * then the launcher activity, then each activity that one starts, and prints the screen it
 * reaches. On a first run that is the guide, left by its own button; a second run of the app then
 * shows the main screen. With -Dclones=pkg:Label,... the device has those apps and their clones
 * stand in the app list of space 0 before the start; with -Dmenu the main screen's menu is walked
 * once, each entry tapped and the screen it opens printed. What the app itself prints goes to
 * target/start-app.log.
 */
@RunWith(AppTestRunner.class)
public class StartApp {
    /**
     * The console stream is kept before startServer redirects System.out, so the walk's lines
     * still reach the console.
     */
    private static final PrintStream out = System.out;
    private static AppServer server;

    /** The app's servers: the stand-in on this machine, named by the server setting. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = Clones.startServer();
        // The log flushes on every line, so the log is complete even if the run stops early.
        PrintStream log = new PrintStream(new FileOutputStream("target/start-app.log"), true);
        System.setOut(log);
        System.setErr(log);
    }

    @AfterClass
    public static void stopServer() {
        out.println("== requests the server stand-in got: " + server.requests);
        server.stop();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        String clones = System.getProperty("clones", "");
        // An empty property splits into one empty string, which is skipped.
        for (String clone : clones.split(",")) {
            if (!clone.isEmpty()) {
                // The form is "pkg:Label". Without a colon, the package name is also the label.
                addClone(clone.split(":")[0], clone.contains(":") ? clone.split(":")[1] : clone);
            }
        }
        out.println("== run 1" + (clones.isEmpty() ? " (fresh install)" : " (fresh install, clones " + clones + ")"));
        Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        screen = leaveGuide(screen);
        if (screen != null && Boolean.getBoolean("menu")) {
            walkMenu(screen);
        }
    }

    /** On the guide, swipes it to its last page and taps its button; returns the main screen then shown. */
    private Activity leaveGuide(Activity screen) throws Exception {
        // The guide is recognised by its bt_explore button. Any other screen is returned
        // unchanged.
        View explore = screen == null ? null : screen.findViewById(R.id.bt_explore);
        if (explore != null) {
            ViewPager pager = screen.findViewById(R.id.wowo);
            while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                swipe(pager);
            }
            out.println("== swiped to the guide's last page");
            print(screen.getWindow().getDecorView(), "  ");
            out.println("== its button" + name(explore) + " is tapped");
            explore.performClick();
            // Follows what the button started. Run 2 is then a new start from the launcher intent.
            launch(shadowOf(screen).getNextStartedActivity());
            out.println("== run 2");
            return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
        return screen;
    }

    /** Opens the main screen's menu, taps each of its entries in turn and prints the screen it opens. */
    private void walkMenu(Activity main) throws Exception {
        View menuButton = main.findViewById(R.id.ib_menuorcontent);
        menuButton.performClick();
        ShadowLooper.idleMainLooper();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        out.println("== the menu");
        print(menu, "  ");
        int[] entries = {R.id.leftmenu_advanced, R.id.leftmenu_TaskManager, R.id.leftmenu_setting,
                R.id.leftmenu_helpcontent, R.id.leftmenu_feedback, R.id.leftmenu_encourage, R.id.leftmenu_about};
        for (int entry : entries) {
            // Tapping an entry may close the popup, so the menu is opened again before the next
            // entry.
            if (!shadowOf(app).getLatestPopupWindow().isShowing()) {
                menuButton.performClick();
                ShadowLooper.idleMainLooper();
                menu = shadowOf(app).getLatestPopupWindow().getContentView();
            }
            TextView item = menu.findViewById(entry);
            out.println("== menu entry \"" + item.getText() + "\" is tapped");
            ((View) item.getParent()).performClick();
            ShadowLooper.idleMainLooper();
            launch(shadowOf(main).getNextStartedActivity());
        }
    }

    /** A device app with a launcher activity, and its clone in space 0 as adding it leaves it. */
    private void addClone(String pkg, String label) throws Exception {
        File dir = new File(app.getCacheDir(), "device");
        dir.mkdirs();
        Clones.addClone(app, dir, pkg, label, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the intent's activity and follows the activities it starts; returns the one shown. */
    private Activity launch(Intent intent) throws Exception {
        while (intent != null) {
            // An implicit intent is made explicit with the activity that answers it.
            if (intent.getComponent() == null && app.getPackageManager().resolveActivity(intent, 0) != null) {
                android.content.pm.ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
                intent = new Intent(intent).setClassName(target.packageName, target.name);
            }
            if (intent.getComponent() == null) {
                out.println("started " + intent + ", which nothing here answers");
                return null;
            }
            Class<? extends Activity> type;
            try {
                // A class this process cannot load belongs to another app.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                out.println("started " + intent + ", outside this app");
                return null;
            }
            // Window focus is given as when the screen is shown on a device.
            Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            // Two seconds of frames let timers and animations run and post the next start.
            frames(activity.getWindow().getDecorView(), 2000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An activity that stays open, or that finishes without starting another, is the
            // screen reached. One that finishes and starts another is followed.
            if (!activity.isFinishing() || next == null) {
                out.println("screen: " + type.getName());
                print(activity.getWindow().getDecorView(), "  ");
                return activity;
            }
            out.println(type.getSimpleName() + " starts " + next.getComponent().getShortClassName());
            intent = next;
        }
        return null;
    }

    /** A finger drags the pager one page on; then the frames run until it settles. */
    private void swipe(ViewPager pager) {
        // Ten drags of a tenth of the width each move the pager one full page. Negative values
        // mean the next page.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        pager.endFakeDrag();
        // One second lets the pager settle on its page.
        frames(pager.getRootView(), 1000);
    }

    /** The display's frames for that long: each one lets the views scroll on. */
    private void frames(View root, int ms) {
        // One frame is 16 ms. For example, 2000 ms is 125 frames.
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            computeScroll(root);
        }
    }

    private void computeScroll(View view) {
        // Nothing draws under Robolectric, so every view in the tree is stepped here.
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The views on screen (shown, not see-through, not moved out): class, id name and text. */
    private void print(View view, String indent) {
        // Hidden, fully transparent or off-screen views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0
                || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String line = indent + view.getClass().getSimpleName() + name(view);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private String name(View view) {
        try {
            // Ids with no resource entry throw here. Those views are printed without a name.
            return view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
