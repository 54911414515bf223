/*
 * A four-digit PIN lock screen with two modes, chosen from whether "lock_password" is stored in
 * the "lock_app" preferences. In setup mode the user types a PIN twice. A matching pair is saved,
 * and the screen then opens either the email setup screen or a target activity. In verify mode the
 * entry is checked against the stored PIN. A match launches the app named by the "path" extra, or
 * the "targetActivity" extra, and then closes the screen with a split animation. Keypad handlers,
 * animation callbacks and lifecycle methods share the digit lists and the busy flag, which blocks
 * input while an animation or unlock is running.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.multiple.AppShortcutAnimator;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.Connect64Helper;

import java.util.ArrayList;
import java.util.List;

public class LockAppActivity extends Activity implements View.OnClickListener {
	private RelativeLayout bottomLayout, topLayout;
	private LinearLayout middleLayout;
	private Context context;
	private TextView hintText;
	private TextView forgetText;
	private GridView numpadGrid;
	private ImageView backButton;
	private SharedPreferences prefs;
	/**
	 * Scratch field reused for every getIdentifier lookup, including those inside the adapter's
	 * getView, so its value only holds until the next lookup.
	 */
	private int resId;
	/**
	 * Digits of the current entry in press order, capped at four by the keypad handler.
	 */
	private ArrayList<Integer> inputDigits; 
	/**
	 * First entry in setup mode; a size of four means the user is now on the confirmation entry.
	 */
	private ArrayList<Integer> firstDigits;
	/**
	 * Shared scratch buffer cleared before each use by digitsToString, switchStage and the keypad
	 * handler.
	 */
	private StringBuffer inputBuffer;
	private LinearLayout dotLayout;
	private ArrayList<ImageView> dotViews;
	private TextView titleText;
	private ImageView appIcon;
	private View rootView;
	private final String TAG = "LockAppActivity";
	private boolean arm64;
	private Connect64Helper sandboxHelper;
	/**
	 * -1 until initViews runs, then 0 for setup mode (no stored PIN) or 1 for verify mode.
	 */
	private int  passwordMode = -1;
	/**
	 * While true the keypad ignores every press; set during animations and unlock, cleared when
	 * resetInput's or animateError's animation ends.
	 */
	private boolean busy = false;
	/**
	 * Set only after a correct PIN in verify mode; animateUnlock launches anything only when this
	 * is true.
	 */
	private boolean unlocked = false;
	private AppShortcutAnimator dialog;
	/**
	 * Value of the "from" extra; 1 selects the alternate title and icon and is forwarded to
	 * ForgetPwdActivity.
	 */
	private int fromSource = 0;
	/**
	 * True when checkPermission showed the launch overlay; animateUnlock then skips finish and
	 * onStop finishes instead.
	 */
	private boolean dialogShowing = false;

	/**
	 * Returns null when GameUtil gives no bitmap. Size starts at the launcher large icon size (72
	 * on very old APIs). When the "icon" drawable is wider than that and the bitmap is not already
	 * that size, the smaller of the two widths is used: launcher 96, "icon" 144, bitmap 192 gives
	 * 144; bitmap 120 gives 120.
	 */
	private Bitmap buildRoundedIcon(Drawable paramDrawable) {
		Bitmap drawable = GameUtil.createRoundIcon(paramDrawable);

		Bitmap bitmap = null;
		if (drawable != null) {
			int oLauncherLargeIconSize = 72;
			int oFrontIconSize = 0;
			if (Build.VERSION.SDK_INT > 10) {
				ActivityManager oActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				oLauncherLargeIconSize = oActivityManager
						.getLauncherLargeIconSize();
			}

			int iconfrontRES = getResources().getIdentifier("icon", "drawable",
					getPackageName());
			oFrontIconSize = getResources().getDrawable(iconfrontRES)
					.getIntrinsicWidth();

			if (oFrontIconSize > oLauncherLargeIconSize
					&& drawable.getWidth() != oLauncherLargeIconSize) {
				if (oFrontIconSize < drawable.getWidth()) {
					oLauncherLargeIconSize = oFrontIconSize;
				} else {
					oLauncherLargeIconSize = drawable.getWidth();
				}
			}

			Bitmap paramBitmap = Bitmap.createScaledBitmap(drawable,
					oLauncherLargeIconSize, oLauncherLargeIconSize, true);
			bitmap = Bitmap.createBitmap(oLauncherLargeIconSize,
					oLauncherLargeIconSize, Bitmap.Config.ARGB_8888);
			// Drawing the scaled icon through SRC_IN over a filled 12-pixel rounded rectangle
			// keeps only the pixels inside the rounded corners.
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			Rect src = new Rect(0, 0, oLauncherLargeIconSize,
					oLauncherLargeIconSize);
			RectF rectf = new RectF(src);
			final float roundPx = 12;
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			canvas.drawRoundRect(rectf, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(paramBitmap, src, src, paint);

			// When an "icon_front" drawable exists, the result becomes mergeIconWithBadge applied
			// to the scaled, unmasked bitmap instead of the rounded one.
			iconfrontRES = getResources().getIdentifier("icon_front",
					"drawable", getPackageName());
			if (iconfrontRES != 0) {
				drawable = BitmapFactory.decodeResource(getResources(),
						iconfrontRES);
				if (drawable != null) {
					bitmap = GameUtil.getIntance().mergeIconWithBadge(
							paramBitmap, drawable);
				}
			}
		}

		return bitmap;
	}
	
	/**
	 * Does nothing for null app info. Because && binds tighter than ||, the overlay shows when, on
	 * the non-arm64 path, the process is not running in the space, or, on the arm64 path, the
	 * plugin is not in the holder. The outcome is recorded in dialogShowing.
	 */
	private void checkPermission(GaltenorAppInfo oAppInfo) {
		if (oAppInfo == null) {
			return;
		}
		
		Log.d("LockAppActivity", "checkAnimation");
		String packageName = oAppInfo.getAppPackageName();
		int uid = oAppInfo.getUid();
		if (!arm64 && !PlatSdk.getInstance().isProcessRunningInSpace(packageName, uid) 
				|| arm64 && !Arm64UpdateHelper.checkPluginInHolder(sandboxHelper, packageName, uid)) {
			dialog = new AppShortcutAnimator(context);
			dialog.showLaunchOverlay(oAppInfo, rootView, false);
			dialogShowing = true;
		} else {
			dialogShowing = false;
		}
	}

	/**
	 * Reached only from setup mode after both entries match. commit writes synchronously, so the
	 * PIN is stored before the screen finishes. With an email set, only the target activity inside
	 * this package is opened; without one, SetEmailActivity gets the target forwarded. The screen
	 * finishes in both cases.
	 */
	private void completeUnlock(String password) {
		busy = true;
		if (!TextUtils.isEmpty(password)) {
			prefs.edit().putString("lock_password", password).commit();
		}
		Bundle b = getIntent().getExtras();
		String email = prefs.getString("lock_email", null);
		if (email != null && email.length() != 0) {
			if (b != null) {
				String targetActivity = b.getString("targetActivity",
						null);
				if (targetActivity != null) {
					try {
						Intent actIntent = new Intent();
						ComponentName comp = new ComponentName(
								getPackageName(), targetActivity);
						actIntent.setComponent(comp);
						actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(actIntent);
					} catch (Exception e) {
					}
				}
			}

		} else {
			Intent intent = new Intent(this, SetEmailActivity.class);
			if (b != null) {
				String targetActivity = b.getString("targetActivity");
				if (targetActivity != null) {
					intent.putExtra("targetActivity", targetActivity);
				}
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Does nothing on a null or empty list, so backspace with no digits entered just redraws the
	 * dots.
	 */
	private void removeLastDigit(List<Integer> digits) {
		if (digits != null && digits.size() > 0) {
			int lastPosition = digits.size() - 1;
			digits.remove(lastPosition);
		}
	}

	/**
	 * False when either side is null or empty, so a missing stored PIN never matches.
	 */
	private boolean isSamePassword(String first, String second) {
		return (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(second) && first
				.equals(second));
	}

	/**
	 * Joins digits in order, for example [1, 2, 0, 4] gives "1204"; an empty or null list returns
	 * null rather than an empty string.
	 */
	private String digitsToString(List<Integer> digits) {
		String password = null;
		inputBuffer.delete(0, inputBuffer.length());
		if (digits != null && digits.size() > 0) {
			for (int i : digits) {
				inputBuffer.append(i + "");
			}
			password = inputBuffer.toString();
		}
		return password;
	}
	
	/**
	 * Called from onCreate and onNewIntent. It needs prefs and forgetText already set, and it
	 * replaces both digit lists, which drops any partial entry.
	 */
	private void initViews() {
		//判断模式
		String password = prefs.getString("lock_password", null);
		if (TextUtils.isEmpty(password)) {
			passwordMode = 0;
		} else {
			passwordMode = 1;
			forgetText.setVisibility(View.VISIBLE);
			forgetText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			forgetText.getPaint().setAntiAlias(true);
		}
		
		// 初始化容器
		inputDigits = new ArrayList<Integer>();
		firstDigits = new ArrayList<Integer>();
		inputBuffer = new StringBuffer();

		// Views and drawables are looked up by resource name through getIdentifier throughout this
		// class.
		this.resId = getResources().getIdentifier("gridview_num", "id",
				getPackageName());
		numpadGrid = (GridView) this.findViewById(resId);
		this.resId = getResources().getIdentifier("top_layout", "id",
				getPackageName());
		topLayout = (RelativeLayout) this.findViewById(resId);
		this.resId = getResources().getIdentifier("bottom_layout", "id",
				getPackageName());
		bottomLayout = (RelativeLayout) this.findViewById(resId);
		this.resId = getResources().getIdentifier("middle_layout", "id",
				getPackageName());
		middleLayout = (LinearLayout) this.findViewById(resId);
	
		this.resId = getResources().getIdentifier("ib_back", "id",
				getPackageName());
		backButton = (ImageView) this.findViewById(resId);
		this.resId = getResources().getIdentifier("button_back_normal",
				"drawable", getPackageName());
		backButton.setImageResource(resId);
		backButton.setOnClickListener(this);
		// onClick identifies the back button by this tag.
		backButton.setTag("LockAppActivity_back");
		
		//设置HintText
		setupHintText();
		
		//设置键盘
		setupKeypadAdapter();
		this.resId = getResources().getIdentifier("point_layout", "id",
				getPackageName());
		dotLayout = (LinearLayout) findViewById(resId);
		// Dots must exist before the keypad handler can call updateDots, which reads the four
		// children.
		createDots();
		setupKeypad();
		
		bindForgetListener();
		
	}
	
	/**
	 * Slides the middle panel left off-screen by the full width over 500 ms, then resetInput
	 * slides it back with the new hint. busy stays true across both halves.
	 */
	private void switchStage(final String hintText) {
		busy = true;
		inputBuffer.delete(0, inputBuffer.length());
		for (int i : inputDigits) {
			inputBuffer.append(i + "");
		}
		
		// 位移动画
		ObjectAnimator anim = ObjectAnimator.ofFloat(middleLayout,
				"translationX", 0, -getScreenDimension(0));
		anim.setInterpolator(new AccelerateInterpolator(3.0f));
		anim.setDuration(500);
		anim.start();
		// Adding the listener after start still works because the animation runs on later frames.
		// The null check covers an end callback arriving after onDestroy has cleared the fields.
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (inputDigits == null || dotLayout == null) {
					return;
				}
				resetInput(hintText);
			}
		});
	}
	
	private void bindForgetListener() {
		// Passes on the caller's extras minus "path", then closes this screen so the reset flow
		// replaces it.
		forgetText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LockAppActivity.this,
						ForgetPwdActivity.class);
				intent.putExtra("from", fromSource);
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					extras.remove("path");
					intent.putExtras(extras);
				}
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * An empty hint keeps the current text. Dots and digits are cleared before the panel slides
	 * back from the right edge, and the keypad unlocks only when that slide ends.
	 */
	private void resetInput(String hintText) {
		if (!TextUtils.isEmpty(hintText)) {
			this.hintText.setText(hintText);
		}
		
		resetDots();
		inputDigits.clear();
		
		// 位移动画
		ObjectAnimator anim = ObjectAnimator.ofFloat(middleLayout,
				"translationX", getScreenDimension(0), 0);
		anim.setInterpolator(new AccelerateInterpolator(3.0f));
		anim.setDuration(500);
		anim.start();
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				busy = false;
			}
		});
	}
	
	private void setupKeypad() {
		// Grid positions map to keys: 0–8 are digits 1–9 (position 4 enters 5), 10 is 0, 9 is a
		// blank cell that does nothing, and 11 is backspace.
		numpadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (busy) {
					return;
				}
				if (position < 9 || position == 10) {
					
					if (position < 9) {
						inputDigits.add(inputDigits.size(), position + 1);
					} else {
						inputDigits.add(inputDigits.size(), 0);
					}
					
					// A fifth digit is dropped at once; normally the fourth digit already triggers
					// a check and sets busy.
					if (inputDigits.size() > 4) {
						inputDigits.remove(inputDigits.size() - 1);
						return;
					}
					
					updateDots();
					
					if (inputDigits.size()==4) {
						inputBuffer.delete(0, inputBuffer.length());
						for(int i : inputDigits) {
							inputBuffer.append(i+"");
						}
						
						if(passwordMode == 0){
							// On the first full entry the digits move into firstDigits and
							// inputDigits is emptied, so the size check below leads to the
							// "setting_pwd_two" prompt. Entering 1,2,3,4 twice then compares
							// "1234" with "1234" and saves it. A mismatch clears firstDigits, so
							// the next entry starts over as a first entry.
							if(firstDigits.size() != 4) {
								int i = 0;
								for (int digit : inputDigits) {
									firstDigits.add(i, digit);
									i++;
								}
								inputDigits.clear();
							}
							if(inputDigits.size() != 4) {
								//hint page is inserted for requiring to input password once more.
								int stage = getResources().getIdentifier("setting_pwd_two", "string", getPackageName());
								String firstStep = getResources().getString(stage);
								switchStage(firstStep);
							} else {
								//if the two input passwords are the same, then store it
								if(isSamePassword(digitsToString(firstDigits), digitsToString(inputDigits))) {
									String inputPassword = digitsToString(inputDigits);
									completeUnlock(inputPassword);
								} else{
									// the two input passwords are not the same
									firstDigits.clear();
									int error = getResources().getIdentifier("setting_error", "string", getPackageName());
									String errorHint = getResources().getString(error);
									switchStage(errorHint);
								}
							}
						} else if (passwordMode == 1) {
							// The empty default makes isSamePassword fail when no PIN is stored.
							String realPasswd = prefs.getString("lock_password", "");
							if (isSamePassword(realPasswd, digitsToString(inputDigits))) {
								//验证通过
								unlocked = true;
								animateUnlock();
							} else {
								//验证不通过
								animateError();
							}
							
						}
						
					}
				}
				
				// 清除按钮
				if(position == 11) {
					// Backspace does the same in every mode and stage: it drops the last digit of
					// the current entry and redraws the dots. A stored first entry is never
					// touched.
					if(passwordMode == 0){
						if(firstDigits.size() != 4) {
								removeLastDigit(inputDigits);
								updateDots();
						} else {
							removeLastDigit(inputDigits);
							updateDots();
						}
					} else {
						removeLastDigit(inputDigits);
						updateDots();
					}
				}
			}
		});
	}
	
	
	/**
	 * Also reached from back press with unlocked false, where it only plays the closing animation.
	 * When unlocked, a "path" extra first checks whether to show the overlay. It then either sends
	 * the arm64 permission request or launches through PlatSdk; without a path, the target
	 * activity is started. The top half then moves up and the bottom half down by half the screen
	 * height while the middle fades, all over 550 ms.
	 */
	private void animateUnlock() {
		if (unlocked) {
			
			Bundle b = getIntent().getExtras();
			if (b != null) {
				String filePath = b.getString("path");
				String packageName = b.getString("packageName");
				// getInt returns 0 when "uid" is absent.
				int uid = b.getInt("uid");
				String targetActivity = b.getString("targetActivity");
				if (filePath != null) {
					checkPermission(InitialData.getInstance(context)
							.findAppInfo(-1, uid, packageName, arm64));
						if (arm64) {
							requestPermission(packageName, uid, filePath);
						} else {
							PlatSdk.getInstance().launchApp(context, filePath, packageName,
									uid);
						}
				} else if (targetActivity != null) {
					try {
						Intent actIntent = new Intent();
						ComponentName comp = new ComponentName(
								context.getPackageName(), targetActivity);
						actIntent.setComponent(comp);
						actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(actIntent);
					} catch (Exception e) {
					}
				}
			}
		}
		busy = true;
		//位移动画
		ObjectAnimator anim = ObjectAnimator.ofFloat(topLayout, "translationY",
				0, -getScreenDimension(1) / 2);
		anim.setDuration(550);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(bottomLayout,
				"translationY", 0, getScreenDimension(1) / 2);
		anim2.setDuration(550);
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(middleLayout, "alpha", 1,
				0);
		anim3.setDuration(550);

		AnimatorSet animSet = new AnimatorSet();
		animSet.play(anim).with(anim2).with(anim3);
		animSet.start();

		// With the overlay up the activity stays open behind it; onStop later dismisses the
		// overlay and finishes.
		if (!dialogShowing) {
			finish();
		}

		// Called right after finish, so "lock_alpha" becomes the exit transition.
		this.resId = getResources().getIdentifier("lock_alpha", "anim",
				getPackageName());

		// activity退出动画
		overridePendingTransition(0, resId);

	}

	
	/**
	 * 密码错误的动画
	 */
	private void animateError() {
		// Paints the entered dots with the error drawable, then shakes the panel in four 80 ms
		// steps: 0 to -14, then 10, then -14, then back to 0 pixels, 320 ms in all. When it ends,
		// the entry and dots are cleared and the keypad is enabled again.
		busy = true;
		showErrorDots();
		ObjectAnimator animator1 = ObjectAnimator.ofFloat(middleLayout,"translationX",0,-14).setDuration(80);
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(middleLayout,"translationX",-14,10).setDuration(80);
		ObjectAnimator animator3 = ObjectAnimator.ofFloat(middleLayout,"translationX",10,-14).setDuration(80);
		ObjectAnimator animator4 = ObjectAnimator.ofFloat(middleLayout,"translationX",-14,0).setDuration(80);
		AnimatorSet set = new AnimatorSet();
		// Each step is chained after the previous one, so the four run one after another rather
		// than together.
		set.play(animator2).after(animator1);
		set.play(animator3).after(animator2);
		set.play(animator4).after(animator3);
		set.start();
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (inputDigits == null || dotLayout == null) {
					return;
				}
				inputDigits.clear();
				resetDots();
				busy = false;
			}
		});
		return;
	}

	@Override
	public void onBackPressed() {
		// Back is routed through animateUnlock instead of the default finish, so it always closes
		// with the split animation.
		animateUnlock();
		return;
	}
	
	/**
	 * The enabled state marks how many digits are entered: two digits enable dots 0 and 1. This
	 * relies on exactly four children from createDots.
	 */
	private void updateDots() {
		resetDots();
		for (int i = 0; i < inputDigits.size(); i ++) {
			dotLayout.getChildAt(i).setEnabled(true);
		}
	}
	
	/**
	 * Restores all four dots to the normal drawable, undoing error backgrounds, and marks them
	 * empty.
	 */
	private void resetDots() {
		for (int index = 0; index < 4; index ++) {
			resId = getResources().getIdentifier("little_circle_select", "drawable", getPackageName());
			dotLayout.getChildAt(index).setBackgroundResource(resId);
			dotLayout.getChildAt(index).setEnabled(false);
		}
	}

	/**
	 * Builds four disabled dots, with a 36-pixel left margin on every dot except the first.
	 */
	private void createDots() {
		dotLayout.removeAllViews();
		dotViews = new ArrayList<ImageView>();
		
		for (int i = 0; i < 4; i++) {
			ImageView point_view = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if(i == 0) {
				params.setMargins(0, 0, 0, 0);
			} else {
				params.setMargins(36, 0, 0, 0);
			}
			point_view.setLayoutParams(params);
			resId = getResources().getIdentifier("little_circle_select","drawable", getPackageName());
			point_view.setBackgroundResource(resId);
			point_view.setEnabled(false);
			dotLayout.addView(point_view);
		}
	}

	/**
	 * Verify mode shows no hint; setup mode shows the "setting_pwd" string.
	 */
	private void setupHintText() {
		this.resId = getResources().getIdentifier("textview_hint", "id",
				getPackageName());
		hintText = (TextView) this.findViewById(resId);
		if (passwordMode == 1) {
			hintText.setText("");
		} else {
			//设置提示
			int stage = getResources().getIdentifier("setting_pwd", "string", getPackageName());
			hintText.setText(stage);
		}
	}
	
	/**
	 * 设置键盘适配器
	 */
	private void setupKeypadAdapter() {
		// Twelve cells. The "pwd_item" layout is inflated fresh on every call, and convertView is
		// used only if that layout cannot be found.
		numpadGrid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return 12;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				resId = context.getResources().getIdentifier("pwd_item",
						"layout", context.getPackageName());
				View conView = convertView;
				if (resId > 0) {
					conView = LayoutInflater.from(LockAppActivity.this)
							.inflate(
									resId, null);
				}
				resId = context.getResources().getIdentifier(
						"locker_pwd_number_fg", "id",
						context.getPackageName());
				TextView fgTextView = (TextView) conView.findViewById(resId);
				
				fgTextView.setTextSize(28);
				

				resId = context.getResources().getIdentifier(
						"locker_pwd_number_bg", "id",
						context.getPackageName());
				ImageView bgImageView = (ImageView) conView.findViewById(resId);

				// 图片背景
				if (position != 9) {
					resId = context.getResources().getIdentifier("lock_bg_name",
							"drawable", context.getPackageName());
					bgImageView.setBackgroundResource(resId);
				} 

				// 按键字符
				if (position < 9) {
					fgTextView.setText(position + 1 + "");
				}
				if (position == 9) {
					fgTextView.setText("");
				}
				if (position == 10) {
					fgTextView.setText("0");
				}
				// Backspace shows the "lock_back" drawable to the left of empty text; bounds must
				// be set by hand for setCompoundDrawables to draw it.
				if (position == 11) {
					fgTextView.setText("");
					resId = context.getResources()
							.getIdentifier("lock_back", "drawable", context
									.getPackageName());
					Drawable drawable = context.getResources().getDrawable(
							resId);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					fgTextView.setCompoundDrawables(drawable, null, null, null);
				}
				return conView;
			}
		});
	}

	/**
	 * 0 returns the screen width in pixels and any other value returns the height. On a 1080×1920
	 * screen, switchStage slides by 1080 and animateUnlock moves each half by 960.
	 */
	public int getScreenDimension(int paramInt) {
		DisplayMetrics oDisplayMetrics = getResources().getDisplayMetrics();
		float oScale = oDisplayMetrics.density;
		int i1 = oDisplayMetrics.widthPixels;
		int i2 = oDisplayMetrics.heightPixels;

		int i = -1;
		if (paramInt == 0) {
			i = i1;
		} else {
			i = i2;
		}

		return i;
	}


	/**
	 * Colours only as many dots as there are digits entered; animateError calls it at four digits,
	 * so all four turn red.
	 */
	public void showErrorDots() {
		for (int index = 0; index < inputDigits.size(); index ++) {
			resId = getResources().getIdentifier("little_circle_error", "drawable", getPackageName());
			dotLayout.getChildAt(index).setBackgroundResource(resId);
		}
	}
	
	/**
	 * Opens PermissionRequestActivity in the package named by this package plus ".b64", as a new
	 * task, passing type 2 and the app's uid, path and package name.
	 */
	public void requestPermission(String pkg, int uid, String path) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
		intent.setPackage(context.getPackageName() + ".b64");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", 2);
		intent.putExtra("uid", uid);
		intent.putExtra("path", path);
		intent.putExtra("pkg", pkg);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the back button carries this tag; it closes the screen with no animation and no
		// launch.
		String pathName = (String) v.getTag();
		if ("LockAppActivity_back".equals(pathName)) {
			LockAppActivity.this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.resId = getResources().getIdentifier("activity_lock", "layout",
				getPackageName());
		if (resId > 0) {
			setContentView(resId);
		}
		context = this;

		fromSource = getIntent().getIntExtra("from", 0);
		
		this.resId = getResources().getIdentifier("lock_RelativeLayout1", "id",
				getPackageName());
		rootView = this.findViewById(resId);
		this.resId = getResources().getIdentifier("lock_bg", "drawable",
				getPackageName());
		Versioning.setBackgroundDrawable(resId, rootView, getResources());
		this.resId = getResources().getIdentifier("title", "id",
				getPackageName());
		titleText = (TextView) this.findViewById(resId);
		String filePath = null;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			filePath = b.getString("path");
		}
		if (filePath != null) {
			titleText.setVisibility(View.INVISIBLE);
		} else if (fromSource == 1) {
			this.resId = getResources().getIdentifier("priv_sz", "string",
					getPackageName());
			titleText.setText(resId);
		} else {
			this.resId = getResources().getIdentifier("security_lock", "string",
					getPackageName());
			titleText.setText(resId);
		}
		this.resId = getResources().getIdentifier("iv_lock_app_img", "id",
				getPackageName());
		appIcon = (ImageView) this.findViewById(resId);
		if (filePath != null) {
			Drawable dr;
			PackageManager pm = getPackageManager();
			PackageInfo info = null;
			try {
				info = pm.getPackageArchiveInfo(filePath,
						PackageManager.GET_ACTIVITIES);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				if (Build.VERSION.SDK_INT >= 8) {
					// An archive's ApplicationInfo has no source paths of its own; setting them
					// lets loadIcon read the icon from the APK file.
					appInfo.sourceDir = filePath;
					appInfo.publicSourceDir = filePath;
				}
				
				try {
					// iconPath is parsed as a resource id of this app. A parse or lookup failure
					// falls back to the APK's own icon, while an empty iconPath leaves the
					// drawable null.
					String iconPath = b.getString("iconPath");
					if (!TextUtils.isEmpty(iconPath)) {
						dr = context.getResources().getDrawable(
								Integer.valueOf(iconPath).intValue());
					} else {
						dr = null;
					}
				} catch (Exception e) {
					dr = appInfo.loadIcon(pm);
				}
				
				appIcon.setImageDrawable(new BitmapDrawable(buildRoundedIcon(dr)));
			}
		} else if (fromSource == 1) {
			appIcon.setImageDrawable(StyleUtils.getDrawableByName(context, "lock_window"));
		} else {
			resId = getResources().getIdentifier("lock_lock", "drawable",
					getPackageName());
			appIcon.setImageDrawable(getResources().getDrawable(resId));
		}
		// On API 11 and later, multi-process mode lets later reads see PIN changes written by
		// other processes.
		prefs = this
				.getSharedPreferences("lock_app",
						(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
								: Context.MODE_MULTI_PROCESS));
		resId = getResources().getIdentifier("forget_text", "id", getPackageName());
		forgetText = (TextView) findViewById(resId);
				
		initViews();
		
		//如果是启动arm64上的app
		arm64 = b != null && b.getBoolean("arm64");
		// The global launching flag mirrors whether this unlock targets the arm64 side.
		GlobalFlags.launching = arm64;
		if (arm64) {
			sandboxHelper = Connect64Helper.getInstance(context);
			// Binding goes through the handler, so it runs on the main thread after onCreate
			// returns.
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * The handler is created with the activity and serves the thread that constructed it; message
	 * 1 binds the arm64 helper's remote service.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					sandboxHelper.bindRemoteService();
					break;

				default:
					break;
			}
		}
		
	};

	@Override
	protected void onDestroy() {
		// These fields are cleared so that animation end callbacks arriving after destruction hit
		// their null checks and return.
		if(dotLayout!=null){
			dotLayout.removeAllViews();
			dotLayout = null;
		}
		if(inputDigits!=null){
			inputDigits.clear();
			inputDigits = null;
		}
		if(firstDigits!=null){
			firstDigits.clear();
			firstDigits = null;
		}
		if(inputBuffer!=null){
			inputBuffer.delete(0, inputBuffer.length());
			inputBuffer = null;
		}
		unlocked = false;
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls in the unlock and forget flows read the new
		// extras. This path always loads the icon from the APK, ignoring "iconPath". arm64 and
		// sandboxHelper keep their values from onCreate.
		super.onNewIntent(intent);
		setIntent(intent);

		String filePath = null;
		if (intent != null) {
			fromSource = getIntent().getIntExtra("from", 0);
			Bundle b = getIntent().getExtras();
			if (b != null) {
				filePath = b.getString("path");
			}
		}
		if (filePath != null) {
			titleText.setVisibility(View.INVISIBLE);
		} else if (fromSource == 1) {
			this.resId = getResources().getIdentifier("priv_sz", "string",
					getPackageName());
			titleText.setText(resId);
		} else {
			this.resId = getResources().getIdentifier("security_lock", "string",
					getPackageName());
			titleText.setText(resId);
		}
		if (filePath != null) {
			Drawable dr;
			PackageManager pm = getPackageManager();
			PackageInfo info = null;
			try {
				info = pm.getPackageArchiveInfo(filePath,
						PackageManager.GET_ACTIVITIES);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				if (Build.VERSION.SDK_INT >= 8) {
					appInfo.sourceDir = filePath;
					appInfo.publicSourceDir = filePath;
				}
				try {
					dr = appInfo.loadIcon(pm);
					appIcon.setImageDrawable(new BitmapDrawable(buildRoundedIcon(dr)));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else if (fromSource == 1) {
			appIcon.setImageDrawable(StyleUtils.getDrawableByName(context, "lock_window"));
		} else {
			resId = getResources().getIdentifier("lock_lock", "drawable",
					getPackageName());
			appIcon.setImageDrawable(getResources().getDrawable(resId));

		}
		// Resets the mode, hint, dots and any partial entry for the new request.
		initViews();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (dialog != null) {
			dialog.scheduleDismiss();
			dialog = null;
		}
		if ((getIntent().getBooleanExtra("fromShortCut", false) || dialogShowing)  
				&& isFinishing() == false) {
			finish();
		}
	}

}
