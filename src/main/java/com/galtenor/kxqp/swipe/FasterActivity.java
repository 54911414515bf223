/*
 * Builds a settings screen whose list has two rows, swipe direction and coverage, and each row
 * opens an in-layout panel of three radio buttons. Rows read their current values from
 * FoldState.getExtractPrefs into the static FoldState.defaultMode and FoldState.launchCount.
 * submit and submit2 take a view whose tag is a numeric string, save the chosen index under
 * "swipe_direction" or "Coverage", call SwipeServicer.start, and write the new label into the row
 * remembered in valueText. Every view, drawable and string is looked up by name through
 * getIdentifier at runtime. When the activity is destroyed, the swipe service restarts with
 * options if the direction changed; otherwise only the swipe view is re-enabled.
 */
package com.galtenor.kxqp.swipe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.util.ArrayList;

public class FasterActivity extends Activity
{

	Context context;
	/**
	 * Scratch id shared by every lookup, including the adapter's getView, so its value is only
	 * meaningful right after it is assigned.
	 */
	private int resId;
	/**
	 * The direction and coverage panels; their visibility acts as modal state that onBackPressed
	 * and row clicks check.
	 */
	private View folderDialog, folderDialog2;
    private ListView listView;
    /**
     * Value TextView of the row last clicked; submit and submit2 write into it, so a row must be
     * clicked before either runs.
     */
    private TextView valueText;
    private Dialog dialog;
    /**
     * Stays 0 when the "dr_radio" drawable is absent, and the buttons then keep their default
     * look.
     */
    private int radioDrawable;
    /**
     * Resource string names of the row titles, indexed by list position: 0 is direction, 1 is
     * coverage.
     */
    private String[] itemTitles = { "area_position",
    		"area_enable_trigger" };

	/**
	 * Label names indexed by FoldState.defaultMode, in the same order as directionButtons.
	 */
	private String[] directionValues = { "bottom_left", "bottom_right",
			"bottom_left_right" };

	/**
	 * Label names indexed by FoldState.launchCount, in the same order as coverageButtons.
	 */
	private String[] coverageValues = { "desktop", "desktop_apps", "disable" };

	/**
	 * Set by submit only when the chosen direction differs from the current one, and read in
	 * onDestroy.
	 */
	private boolean settingsChanged = false;

	// 关于权限

	private final int usageRequestCode = 314;
	/**
	 * Filled in the order bottom_left, bottom_right, bottom_left_right, so a button's index equals
	 * the stored direction value.
	 */
	ArrayList<RadioButton> directionButtons = new ArrayList<RadioButton>();
	private boolean enabled = false;

	ArrayList<RadioButton> coverageButtons = new ArrayList<RadioButton>();
    /**
     * Wires the direction panel only if "ll_folder_dialog" resolves; if it doesn't, folderDialog
     * stays null and directionButtons stays empty.
     */
    private void initDirectionOptions() {
		resId = context.getResources().getIdentifier("ll_folder_dialog", "id",
				context.getPackageName());
		if (resId != 0) {
			folderDialog = findViewById(resId);
			View linearLayout = findViewById(getResources().getIdentifier(
					"ll_dialog", "id", getPackageName()));
			resId = getResources().getIdentifier("dr_border_dialog",
					"drawable", getPackageName());
			if (resId != 0) {
				Versioning.setBackgroundDrawable(resId, linearLayout,
						getResources());
			}
			resId = context.getResources().getIdentifier("bottom_left", "id",
					context.getPackageName());
			directionButtons.add((RadioButton) findViewById(resId));
			resId = context.getResources().getIdentifier("bottom_right", "id",
					context.getPackageName());
			directionButtons.add((RadioButton) findViewById(resId));
			resId = context.getResources().getIdentifier("bottom_left_right",
					"id", context.getPackageName());
			directionButtons.add((RadioButton) findViewById(resId));
			for (int i = 0; i < directionButtons.size(); i++) {
				directionButtons.get(i).setTypeface(
						ResourceHelper.getTypeface(context));
				if (radioDrawable != 0) {
					directionButtons.get(i).setButtonDrawable(radioDrawable);
				}
			}
			// Pre-checks the button for the current mode; the mode must lie in 0..2, or get
			// throws.
			directionButtons.get(FoldState.defaultMode).setChecked(true);
		}
	}

    /**
     * Wires the coverage panel in the same way as the direction panel; the button order desktop,
     * desktop_apps, disable matches coverageValues.
     */
    private void initCoverageOptions() {
		resId = context.getResources().getIdentifier("ll_folder_dialog2", "id",
				context.getPackageName());
		if (resId != 0) {
			folderDialog2 = findViewById(resId);
			View linearLayout = findViewById(getResources().getIdentifier(
					"ll_dialog2", "id", getPackageName()));
			resId = getResources().getIdentifier("dr_border_dialog",
					"drawable", getPackageName());
			if (resId != 0) {
				Versioning.setBackgroundDrawable(resId, linearLayout,
						getResources());
			}
			resId = context.getResources().getIdentifier("rb_desktop", "id",
					context.getPackageName());
			coverageButtons.add((RadioButton) findViewById(resId));
			resId = context.getResources().getIdentifier("desktop_apps", "id",
					context.getPackageName());
			coverageButtons.add((RadioButton) findViewById(resId));
			resId = context.getResources().getIdentifier("disable", "id",
					context.getPackageName());
			coverageButtons.add((RadioButton) findViewById(resId));
			for (int i = 0; i < coverageButtons.size(); i++) {
				coverageButtons.get(i).setTypeface(
						ResourceHelper.getTypeface(context));
				if (radioDrawable != 0) {
					coverageButtons.get(i).setButtonDrawable(radioDrawable);
				}
			}
			// Pre-checks the button for the current coverage; launchCount must lie in 0..2.
			coverageButtons.get(FoldState.launchCount).setChecked(true);
		}
	}

    /**
     * The back button closes the activity and hides the soft keyboard.
     */
    private void initBackButton() {
		resId = getResources().getIdentifier("ib_back", "id", getPackageName());
		if (resId > 0) {
			ImageButton imageButton = (ImageButton) findViewById(resId);
			resId = getResources().getIdentifier("button_back", "drawable",
					getPackageName());
			if (resId > 0) {
				imageButton
						.setImageDrawable(getResources().getDrawable(resId));
			}
			imageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// InputMethodManager is only available from API level 3.
					if (Build.VERSION.SDK_INT >= 3)
					{
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);// 隐藏软键盘
					}
				}
			});
		}
	}

    /**
     * Handles only action 0, the usage-access prompt. The first call builds the dialog and caches
     * it in dialog; later calls reuse it while it is still cached, so the new text and labels are
     * ignored. A null submit or cancel label hides that button.
     */
    public void showStandardDialog(final int action, boolean cancelable,
			String text, String submit, String cancel) {
		// Builds the dialog only when none is cached; dismissing it clears the cache so that the
		// next call builds a new one.
		if (action == 0 && dialog == null) {
			String packageName = context.getPackageName();
			int layoutId = context.getResources().getIdentifier(
					"ly_stand_dialog", "layout", packageName);
            ViewGroup dialogLayout = (ViewGroup) LayoutInflater.from(context)
					.inflate(layoutId, null);
            View linearLayout = dialogLayout.findViewById(context.getResources().getIdentifier(
					"std_ll_dialog", "id", packageName));
			int drawableId = context.getResources().getIdentifier("dr_border_dialog",
					"drawable", packageName);
			if (drawableId != 0) {
				Versioning.setBackgroundDrawable(drawableId, linearLayout,
						context.getResources());
			}
			TextView textView = (TextView) dialogLayout
					.findViewById(context.getResources().getIdentifier(
							"std_tx_title", "id", packageName));
			textView.setText(context.getResources().getString(
					context.getResources().getIdentifier("app_name", "string",
							packageName)));

			textView = (TextView) dialogLayout.findViewById(context
					.getResources().getIdentifier("std_tx_message", "id",
							packageName));
			textView.setText(text);
			int sureId = context.getResources().getIdentifier("std_bt_sure", "id",
					packageName);
			if (sureId != 0) {
				View view = dialogLayout.findViewById(sureId);
				if (submit != null) {
					view.setVisibility(View.VISIBLE);
					if (view instanceof TextView) {
						((TextView) view).setText(submit);
					}
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (action) {
							case 0: {
								// 使用权
								try {
									Intent intent = new Intent(
											"android.settings.USAGE_ACCESS_SETTINGS");
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// Opens the system usage-access settings with request code
									// 314; any exception from starting it is swallowed, and the
									// dialog is still dismissed.
									startActivityForResult(intent,
											usageRequestCode);
								} catch (Exception e) {
								}
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
									dialog = null;
								}
							}
								break;
							}
						}
					});
				} else {
					view.setVisibility(View.GONE);
				}
			}
			int cancelId = context.getResources().getIdentifier("std_bt_cancel", "id",
					packageName);
			if (cancelId != 0) {
				View view = dialogLayout.findViewById(cancelId);
				if (cancel != null) {
					view.setVisibility(View.VISIBLE);
					if (view instanceof TextView) {
						((TextView) view).setText(cancel);
					}
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (action) {
							case 0: {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
									dialog = null;
								}
							}
								break;
							default: {
								break;
							}

							}
						}
					});
				} else {
					view.setVisibility(View.GONE);
				}
			}
			dialogLayout.setBackgroundColor(context.getResources().getColor(
					context.getResources().getIdentifier("transparent", "color",
							packageName)));
			int themeId = context.getResources().getIdentifier(
					"pay_custom_dialog_theme", "style", packageName);
			Window window = null;
			if (action == 0) {
				dialog = new Dialog(context, themeId);
				dialog.setContentView(dialogLayout);
				dialog.setCanceledOnTouchOutside(cancelable);
				// When touches outside can't cancel the dialog, Back is intercepted instead: it
				// dismisses the dialog, clears the cache and reports the key handled, while other
				// keys return false.
				if (!cancelable) {
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean handled = true;
							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK: {
								if (FasterActivity.this.dialog != null
										&& FasterActivity.this.dialog
												.isShowing()) {
									FasterActivity.this.dialog.dismiss();
									FasterActivity.this.dialog = null;
								}
							}
								break;
							default: {
								handled = false;
							}
								break;
							}
							return handled;
						}
					});
				}
				window = dialog.getWindow();
			}
			// Sizes the window to the display's full pixel width and height, so the transparent
			// layout covers the whole screen.
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			WindowManager windowManager = ((WindowManager) dialogLayout.getContext()
					.getSystemService(Context.WINDOW_SERVICE));
			int width = windowManager.getDefaultDisplay().getWidth();
			int height = windowManager.getDefaultDisplay().getHeight();
			lp.width = width;
			lp.height = height;
			window.setAttributes(lp);
		}
		// Shows the cached dialog only if it is not already showing, so repeated calls don't stack
		// it.
		switch (action) {
		case 0: {
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		}
			break;
		}
	}
    /**
     * Back first closes an open panel, checking the direction panel before the coverage panel;
     * only when neither is open does it leave the activity.
     */
    @Override
	public void onBackPressed() {
		if (folderDialog.getVisibility() == View.VISIBLE) {
			folderDialog.setVisibility(View.GONE);
			return;
		}
		if (folderDialog2.getVisibility() == View.VISIBLE) {
			folderDialog2.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}

    /**
     * The panels and button lists must be set up before the adapter is attached, because row
     * clicks index into directionButtons and coverageButtons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	context = FasterActivity.this;
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout(context,"ly_faster_group"));
		radioDrawable = FasterActivity.this.getResources().getIdentifier(
				"dr_radio", "drawable", FasterActivity.this.getPackageName());
		initBackButton();
		initDirectionOptions();
		initCoverageOptions();
    	resId = getResources().getIdentifier("lv_faster", "id", getPackageName());
		if(resId != 0){
			listView = (ListView)findViewById(resId);
			resId = getResources().getIdentifier("dr_lv_selector2", "drawable", getPackageName());
			if(resId != 0){
				listView.setDivider(getResources().getDrawable(resId));
				listView.setDividerHeight(1);
			}
			// The list has no items until the "lv_faster" id resolves; without it the rows are
			// never shown.
			listView.setAdapter(new SettingsAdapter());
		}
    }

    /**
     * Chooses between restarting the main service with options and re-enabling the swipe view,
     * based on whether submit changed the direction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settingsChanged) {
        	SwipeView.startMainServiceWithOptions(FasterActivity.this, true, true,
                    false);
        } else {
        	SwipeView.setSwipeView(true);
        }
    }
    

    @Override
    protected void onResume()
    {
        super.onResume();
		// Runs on every resume, including a return from the usage-access settings screen.
		SwipeView.startSplashService(this, false);

    }

    /**
     * Supplies the two rows. getView builds a new row layout on every call and ignores
     * convertView, and getItem returns null because rows are addressed by position alone.
     */
    class SettingsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
            ViewGroup layout = (ViewGroup) ResourceHelper.getLayout(context, "faster_item");
			resId = context.getResources().getIdentifier("tx", "id",
					context.getPackageName());
            TextView textView = null;
            String array[] = new String[] {};
			if (resId != 0) {
				textView = (TextView) layout.findViewById(resId);
				textView.setTypeface(ResourceHelper.getTypeface(context));
				textView.setText(ResourceHelper.getString(context,
						itemTitles[position]));
			}
            int which = 0;
			switch (position) {
			case 0:
				array = directionValues;
				// Reloads the stored value each time the row is bound, falling back to the current
				// static value when no preference is saved.
				FoldState.defaultMode = FoldState.getExtractPrefs(context)
						.getInt("swipe_direction", FoldState.defaultMode);
				which = FoldState.defaultMode;
				break;
			case 1:
				array = coverageValues;
				FoldState.launchCount = FoldState.getExtractPrefs(context)
						.getInt("Coverage", FoldState.launchCount);
				which = FoldState.launchCount;
				break;
			default:
				break;
			}
			resId = context.getResources().getIdentifier("tx2", "id",
					context.getPackageName());
			if (resId != 0 && array != null) {
				textView = (TextView) layout.findViewById(resId);
				// The label shown is array[which]; for example, a stored "swipe_direction" of 1
				// shows the "bottom_right" string.
				textView.setText(ResourceHelper.getString(context,
						array[which]));
			}
			// The position stored in the tag lets the click listener switch on it without
			// capturing the position.
			layout.setTag(position);
            final TextView valueView = textView;
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignores row clicks while either panel is open, so only one panel is shown at
					// a time.
					if (folderDialog.getVisibility() == View.VISIBLE
							|| folderDialog2.getVisibility() == View.VISIBLE) {
						return;
					}
					// Remembers this row's value view so that submit or submit2 can update it
					// later.
					valueText = valueView;
					switch ((Integer) v.getTag()) {
					case 0: {
						FoldState.defaultMode = FoldState
								.getExtractPrefs(context).getInt(
										"swipe_direction",
										FoldState.defaultMode);
						directionButtons.get(FoldState.defaultMode)
								.setChecked(true);
						if (folderDialog != null) {
							folderDialog.setVisibility(View.VISIBLE);
							// Only the opened panel's buttons take clicks, and the list is
							// disabled until a submit closes the panel.
							setButtonsClickable(true, false);
							listView.setEnabled(false);
						}
					}
						break;
					case 1:
					{
						FoldState.launchCount = FoldState
								.getExtractPrefs(context).getInt("Coverage",
										FoldState.launchCount);
						coverageButtons.get(FoldState.launchCount)
								.setChecked(true);
						if (folderDialog2 != null) {
							folderDialog2.setVisibility(View.VISIBLE);
							setButtonsClickable(false, true);
							listView.setEnabled(false);
						}
					}
						break;
					default: {
						break;
					}
					}
				}
			});
			return layout;
		}
    }

	/**
	 * 设置单选布局按钮是否可点击
	 * 
	 * @param directionClickable
	 *            划出方向button
	 * @param coverageClickable
	 *            覆盖范围button
	 */
	private void setButtonsClickable(boolean directionClickable,
			boolean coverageClickable) {
		// Applies the flags to both button groups, so each call sets every button.
		for (int index = 0; index < directionButtons.size(); index++) {
			directionButtons.get(index).setClickable(directionClickable);
		}

		for (int index = 0; index < coverageButtons.size(); index++) {
			coverageButtons.get(index).setClickable(coverageClickable);
		}
	}
	/**
	 * Parses the tag as an int; for example, tag "2" sets defaultMode to 2, saves it, and shows
	 * the directionValues[2] label. A tag outside 0..2 leaves the mode unchanged, but the mode is
	 * still saved and shown. A tag that is not a numeric String throws.
	 */
	public void submit(View v){
    	int position = Integer.parseInt((String)v.getTag());
    	if(FoldState.defaultMode != position){
    		settingsChanged = true;
    	}
		switch (position) {
		case 0: {
			FoldState.defaultMode = 0;
			SwipeServicer.start(context);
		}
			break;
		case 1: {
			FoldState.defaultMode = 1;
			SwipeServicer.start(context);
		}
			break;
		case 2: {
			FoldState.defaultMode = 2;
			SwipeServicer.start(context);
		}
			break;
		default: {
			break;
		}
		}
		// commit writes the value synchronously before the panel closes.
		FoldState
				.getExtractPrefs(context).edit()
				.putInt("swipe_direction", FoldState.defaultMode).commit();
		if (folderDialog != null) {
			folderDialog.setVisibility(View.GONE);
			listView.setEnabled(true);
		}
		// Relies on valueText having been set by the row click that opened this panel.
		valueText.setText(ResourceHelper.getString(context,
				directionValues[FoldState.defaultMode]));
    }
	/**
	 * Applies a coverage choice in the same way as submit, but it never sets settingsChanged.
	 */
	public void submit2(View v){
    	int position = Integer.parseInt((String)v.getTag());
    	switch (position) {
		case 0: {
			int style = StyleConfig.loadStyle(context);
			// Choosing index 0 while coverage is 2, the style is 2 and the foreground package
			// reads as null shows the usage-access prompt instead. It then closes the panel and
			// returns without saving.
			if (FoldState.launchCount == 2
					&& style == 2
					&& GameUtil
							.getForegroundPackage(context) == null) {
				String packageName = context.getPackageName();
				int stringId = context
						.getResources()
						.getIdentifier(
								"usage_pemission_grant",
								"string",
								packageName);
				String string = context
						.getResources()
						.getString(stringId);
				stringId = context
						.getResources()
						.getIdentifier("setting",
								"string", packageName);
				showStandardDialog(
						0,
						true,
						string,
						context.getResources()
								.getString(stringId),
						context.getResources()
								.getString(context
										.getResources()
										.getIdentifier(
												"chose_cancel",
												"string",
												packageName)));
				if (folderDialog2 != null) {
					folderDialog2
							.setVisibility(View.GONE);
					listView.setEnabled(true);
				}
				return;
			}
			FoldState.launchCount = 0;
			SwipeServicer.start(context);
		}
			break;
		case 1: {
			FoldState.launchCount = 1;
			SwipeServicer.start(context);
		}
			break;
		case 2: {
			FoldState.launchCount = 2;
			SwipeServicer.start(context);
		}
			break;
		default: {
			break;
		}
		}
		// Saves the new coverage index, or the unchanged one for an unknown tag, before closing
		// the panel.
		FoldState
				.getExtractPrefs(context).edit()
				.putInt("Coverage", FoldState.launchCount).commit();
		if (folderDialog2 != null) {
			folderDialog2.setVisibility(View.GONE);
			listView.setEnabled(true);
		}
		valueText.setText(ResourceHelper.getString(context,
				coverageValues[FoldState.launchCount]));
    }
  
}
