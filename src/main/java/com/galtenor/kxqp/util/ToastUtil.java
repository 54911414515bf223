/*
 * Shows short toasts through one shared Toast that is created lazily and then reused, so a new
 * message replaces the text of the toast already showing instead of queuing another. Each step
 * that touches the Toast runs on the main thread, either directly or by posting to a main-looper
 * Handler.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Toast toast;

    public static void show(final Context context, final String text) {
        if (toast == null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                createToast(context, text);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createToast(context, text);
                    }
                });
            }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.setText(text);
            toast.show();
        } else {
            // This runnable goes to the same main handler after any pending createToast runnable,
            // and the handler runs them in order, so toast is already set when this executes.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast.setText(text);
                    toast.show();
                }
            });
        }
    }

    private static void createToast(Context context, String text) {
        // The application context is used so the static Toast does not hold on to an Activity.
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setText(text);
    }
}
