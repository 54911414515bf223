package com.galtenor.multiaccounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.server.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not a test: its name does not end in Test). It starts the server
 * stand-in, points the server setting at it, and runs the app as the host does: the application, then the launcher activity, then each activity that one starts, and
 * prints the screen it reaches. On a first run that is the guide, left by its own button; a second
 * run of the app then shows the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static AppServer server;

    /** The app's servers: the stand-in on this machine, named by the server setting. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start(0);
        System.setProperty(GameUtil.SERVER_SETTING, "127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        System.out.println("== requests the server stand-in got: " + server.requests);
        server.stop();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        System.out.println("== run 1 (fresh install)");
        Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        View explore = screen == null ? null : screen.findViewById(R.id.bt_explore);
        if (explore != null) {
            ViewPager pager = screen.findViewById(R.id.wowo);
            while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                swipe(pager);
            }
            System.out.println("== swiped to the guide's last page");
            print(screen.getWindow().getDecorView(), "  ");
            System.out.println("== its button" + name(explore) + " is tapped");
            explore.performClick();
            launch(shadowOf(screen).getNextStartedActivity());
            System.out.println("== run 2");
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
    }

    /** Starts the intent's activity and follows the activities it starts; returns the one shown. */
    private Activity launch(Intent intent) throws Exception {
        while (intent != null) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("started " + intent + ", which is not in the build yet");
                return null;
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            frames(activity.getWindow().getDecorView(), 2000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing() || next == null) {
                System.out.println("screen: " + type.getName());
                print(activity.getWindow().getDecorView(), "  ");
                return activity;
            }
            System.out.println(type.getSimpleName() + " starts " + next.getComponent().getShortClassName());
            intent = next;
        }
        return null;
    }

    /** A finger drags the pager one page on; then the frames run until it settles. */
    private void swipe(ViewPager pager) {
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        pager.endFakeDrag();
        frames(pager.getRootView(), 1000);
    }

    /** The display's frames for that long: each one lets the views scroll on. */
    private void frames(View root, int ms) {
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            computeScroll(root);
        }
    }

    private void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The views on screen (shown, not see-through, not moved out): class, id name and text. */
    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0
                || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String line = indent + view.getClass().getSimpleName() + name(view);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private String name(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
