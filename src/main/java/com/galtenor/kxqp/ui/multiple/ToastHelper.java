/*
 * Shows text through one shared Toast, replacing its text once it has been created, and cancels it
 * after a delay the caller picks.
 */
package com.galtenor.kxqp.ui.multiple;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * 复用同一个 Toast，并在指定时长后自动取消
 */
public class ToastHelper {
	private static Toast toast;
	public static int defaultDuration = 2000;

	private static Handler handler = new Handler();
	private static Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			toast.cancel();
		}
	};

	public static void show(Context context, int resId, int duration) {
		if (resId > 0) {
			String text = context.getResources().getString(resId);
			show(context, text, duration);
		}
	}

	/**
	 * Each call removes the pending hide first, so the newest text gets its full delay; for
	 * example, two calls 1000ms apart, each with 2000ms, hide at 3000ms.
	 */
	public static void show(Context context, String text, int duration) {
		handler.removeCallbacks(hideRunnable);

		if (toast != null) {
			toast.setText(text);
		} else {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		}

		handler.postDelayed(hideRunnable, duration);
		toast.show();
	}
}
