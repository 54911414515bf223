/*
 * Serves a 40×20 red PNG from a local test server and asks ImageDisplayer to show its URL in an
 * ImageView. It checks that the view ends up with red pixels and that a cache file named by the
 * URL's md5 is on disk.
 */
package com.galtenor.kxqp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import com.galtenor.cloneapp.Clones;

import java.io.ByteArrayOutputStream;

@RunWith(AppTestRunner.class)
public class ImageDisplayerTest {

    @Test
    public void showsAnImageOfTheServerAndKeepsItOnDisk() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded pixels stay exactly Color.RED.
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Stopped in finally, so the server shuts down even when an assert fails.
        AppServer server = Clones.startServer();
        try {
            server.files.put("/vip/sale.png", png.toByteArray());
            Activity activity = Robolectric.setupActivity(Activity.class);
            GameUtil.getServerDomain(activity);
            FrameLayout frame = new FrameLayout(activity);
            activity.setContentView(frame);
            ImageView view = new ImageView(activity);
            frame.addView(view, new FrameLayout.LayoutParams(40, 20));
            // The path matches the key put in server.files.
            String url = "http://server.example/vip/sale.png";

            ImageDisplayer.getInstance().displayWithOptions(activity, url, view, true, false);
            // Up to 300 rounds of 10 ms, each followed by a main-looper idle, about 3 s. The image
            // arrives asynchronously and is set on the view through the main looper.
            for (int i = 0; i < 300 && view.getDrawable() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // Pixel (5, 5) lies inside the 40×20 image.
            assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5));
            // The cache file is named by the md5 of the full URL.
            assertTrue(ImageDisplayer.getInstance().getCacheFile(activity, ImageDisplayer.getInstance().md5(url)).isFile());
        } finally {
            Clones.stopServer(server);
        }
    }
}
