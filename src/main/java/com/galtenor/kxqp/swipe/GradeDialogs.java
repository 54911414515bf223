/*
 * Runs a two-step rating flow made of full-screen dialogs held in static fields. In the first
 * dialog, the confirm button opens this app's market page through Arm64UpdateHelper and the cancel
 * button opens the second dialog. In the second dialog, confirm starts the feedback screen and
 * cancel or back closes both dialogs. Each button finds its dialog through its view tag, and
 * dismissing the second dialog by any route also dismisses the first.
 */
package com.galtenor.kxqp.swipe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.util.Arm64UpdateHelper;

public class GradeDialogs {
	
	/**
	 * Opens the market page for this app's own package. It then dismisses the tagged dialog only
	 * when loadStyle returns non-zero and getBannerStyle returns -1; otherwise the dialog stays
	 * up.
	 */
	private static View.OnClickListener closeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Context context = v.getContext();

			showGrade1(context);
			
			if (v.getTag() instanceof Dialog) {
				int defStyle = StyleConfig.loadStyle(context);
				int bannerStyle = StyleConfig.getBannerStyle(context);
				if (defStyle != 0 && bannerStyle == -1) {
					((Dialog)v.getTag()).dismiss();
				}
			}
		}
	};
	

	/**
	 * Starts the splash service, then launches the "show_feedback" action inside this package in a
	 * new task; the dialog itself stays open.
	 */
	private static View.OnClickListener feedbackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Context context = v.getContext();

			SwipeView.startSplashService(context, true);
			
			Intent intent = new Intent("show_feedback");
			if (Build.VERSION.SDK_INT >= 4) {
				intent.setPackage(context.getPackageName());
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	};
	

	private static View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Context context = v.getContext();

			showGrade3(context);
		}
	};
	
	/**
	 * Closes both rating dialogs, not just the tagged one. The tag check only confirms that one of
	 * the show methods wired this listener.
	 */
	private static View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() instanceof Dialog) {
				dismissAll();
			}
		}
	};
	
	/**
	 * Each show call replaces these with a new Dialog without dismissing the old one, so
	 * dismissGrade1 and dismissAll reach only the latest instances.
	 */
	static Dialog grade1Dialog;
	static Dialog grade3Dialog;
	

	public static void dismissGrade1() {
		if (grade1Dialog != null && grade1Dialog.isShowing()) {
			grade1Dialog.dismiss();
		}
	}

	public static void showGrade1(Context context) {
		String packageName = context.getPackageName();
		showGrade1ForPackage(context, packageName);
	}
	
	public static void showGrade1ForPackage(Context context, String packageName) {
		// Starts the main service with these flags before handing the package name to openMarket.
		SwipeView.startMainServiceWithOptions(context, false, false, true);
		Arm64UpdateHelper.getInstance().openMarket(context, packageName);

	}
	

	/**
	 * When needFloatWindow is true, the window becomes TYPE_SYSTEM_ALERT so it can appear above
	 * other apps rather than inside an activity.
	 */
	public static void showGrade1Dialog(Context context, boolean needFloatWindow) {
		String name = "custom_dialog_theme";
		int themeId = context.getResources().getIdentifier(name, "style", context.getPackageName());
		grade1Dialog = new Dialog(context, themeId);
		
		ViewGroup layout = (ViewGroup) ResourceHelper.getLayout(context, "ly_grade1");
		View view = layout.findViewById(context.getResources().getIdentifier("ib_back", "id", context.getPackageName()));
		int resourceId = context.getResources().getIdentifier("button_back", "drawable", context.getPackageName());
		// The back button gets a listener only when the "button_back" drawable exists.
		if (resourceId > 0) {
			Drawable drawable = context.getResources().getDrawable(resourceId);
			ImageView imageView = (ImageView)view;
			imageView.setImageDrawable(drawable);
			
			view.setTag(grade1Dialog);
			view.setOnClickListener(backListener);
		}
		
		View bannerView = layout.findViewById(context.getResources().getIdentifier("iv_banner", "id", context.getPackageName()));
		String string = "banner";
		int resourceId1 = context.getResources().getIdentifier(string, "drawable", context.getPackageName());
		if (resourceId1 != 0) {
			Versioning.setBackgroundDrawable(resourceId1, bannerView, context.getResources());
		}
		
		// A missing id gives 0 and the button is left without a listener.
		int closeViewId = ResourceHelper.getId(context, "bt_sure");
		if (closeViewId != 0) {
			View closeView = layout.findViewById(closeViewId);
			closeView.setOnClickListener(closeListener);
			closeView.setTag(grade1Dialog);
		}
		
		int cancelViewId = ResourceHelper.getId(context, "bt_cance");
		if (cancelViewId != 0) {
			View cancelView = layout.findViewById(cancelViewId);
			cancelView.setOnClickListener(cancelListener);
			cancelView.setTag(grade1Dialog);
		}
		
		int startsId = ResourceHelper.getId(context, "iv_starts");
		if (startsId != 0) {
			View startsView = layout.findViewById(startsId);
			// The cast requires the "iv_starts" view to be a GifView, which plays the "stars" raw
			// resource.
			GifView gvStarts = (GifView)startsView;
			gvStarts.setVisibility(View.VISIBLE);
			gvStarts.setMovieResource(context.getResources().getIdentifier("stars", "raw", context.getPackageName()));
		}
		
		grade1Dialog.setContentView(layout);
		Window dialogWindow = grade1Dialog.getWindow();
		if (needFloatWindow) {
			dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
		WindowManager wm = (WindowManager) layout.getContext().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();//获得屏幕宽和高
		int height = wm.getDefaultDisplay().getHeight();
		attributes.width = width;//宽高全部占满
		attributes.height = height;
		dialogWindow.setAttributes(attributes);
		
		grade1Dialog.show();
	}
	

	public static void dismissAll() {
		if (grade3Dialog != null && grade3Dialog.isShowing()) {
			grade3Dialog.dismiss();
		}
		dismissGrade1();
	}
	
	/**
	 * Follows the same layout steps as showGrade1Dialog but uses "ly_grade3": confirm opens
	 * feedback, and cancel or back closes both dialogs. Here the system-alert window type comes
	 * from the style settings instead of a parameter, using the same test as closeListener.
	 */
	public static void showGrade3(Context context) {
		String name = "custom_dialog_theme";
		int themeId = context.getResources().getIdentifier(name, "style", context.getPackageName());
		grade3Dialog = new Dialog(context, themeId);
		
		ViewGroup layout = (ViewGroup) ResourceHelper.getLayout(context, "ly_grade3");
		View view = layout.findViewById(context.getResources().getIdentifier("ib_back", "id", context.getPackageName()));
		int resourceId = context.getResources().getIdentifier("button_back", "drawable", context.getPackageName());
		if (resourceId > 0) {
			Drawable drawable = context.getResources().getDrawable(resourceId);
			ImageView imageView = (ImageView)view;
			imageView.setImageDrawable(drawable);
			
			view.setTag(grade3Dialog);
			view.setOnClickListener(backListener);
		}
		
		View bannerView = layout.findViewById(context.getResources().getIdentifier("iv_banner", "id", context.getPackageName()));
		String string = "banner";
		int resourceId1 = context.getResources().getIdentifier(string, "drawable", context.getPackageName());
		if (resourceId1 != 0) {
			Versioning.setBackgroundDrawable(resourceId1, bannerView, context.getResources());
		}
		
		int closeViewId = ResourceHelper.getId(context, "bt_sure");
		if (closeViewId != 0) {
			View closeView = layout.findViewById(closeViewId);
			closeView.setOnClickListener(feedbackListener);
			closeView.setTag(grade3Dialog);
		}
		
		int cancelViewId = ResourceHelper.getId(context, "bt_cance");
		if (cancelViewId != 0) {
			View cancelView = layout.findViewById(cancelViewId);
			cancelView.setOnClickListener(backListener);
			cancelView.setTag(grade3Dialog);
		}
		grade3Dialog.setContentView(layout);
		Window dialogWindow = grade3Dialog.getWindow();
		
		int defStyle = StyleConfig.loadStyle(layout.getContext());
		int bannerStyle = StyleConfig.getBannerStyle(layout.getContext());
		if (defStyle != 0 && bannerStyle == -1) {
			dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
		WindowManager wm = (WindowManager) layout.getContext().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();//获得屏幕宽和高
		int height = wm.getDefaultDisplay().getHeight();
		attributes.width = width;//宽高全部占满
		attributes.height = height;
		dialogWindow.setAttributes(attributes);
		grade3Dialog.show();
		
		// Set after show() and called on every dismissal, including one from dismissAll, so
		// closing this dialog always closes the first one too.
		grade3Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissGrade1();
			}
		});
	}

}
