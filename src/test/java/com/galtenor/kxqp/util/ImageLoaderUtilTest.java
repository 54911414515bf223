package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ImageLoaderUtilTest {

    @Test
    public void showsTheImageAtTheUrlInTheView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File png = new File(app.getCacheDir(), "banner.png");
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Every pixel is red, so any pixel read back from the shown bitmap, such as (5, 5), must
        // be Color.RED.
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(png);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        final List<String> events = new ArrayList<String>();
        ImageView view = new ImageView(app);
        ImageLoaderUtil.displayImage(app, "file://" + png.getPath(), view, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap image) {
                events.add("done");
            }

            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason reason) {
                // Recording the failure type lets the final assertion show why loading failed,
                // instead of only showing an empty list.
                events.add("failed " + reason.getType());
            }
        }, 40, 20, 0);
        // Each round sleeps 10 ms and then runs the callbacks posted to the main looper, for at
        // most 200 rounds (about 2 s), and stops at the first recorded event.
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one event, and it is "done": a failure or a repeated callback would change the
        // string.
        assertEquals("[done]", events.toString());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5));
    }
}
