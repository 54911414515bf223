/*
 * Lists apps in a settings list where each row has an icon, a label and an on/off switch. Each
 * switch's state is stored in the "folder" preferences under the app's package name and falls back
 * to the static defaultChecked. Turning a switch on needs GameUtil.getForegroundPackage to return
 * a package; when it returns null, a dialog offers the usage-access settings screen instead.
 * Turning a switch off takes two steps: the row listener records the package and button, shows
 * foldActivity's mask and disables its lock view, and then this adapter's onClick clears the mask
 * and flips the stored value if the clicked view is tagged "sure".
 */
package com.galtenor.kxqp.swipe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter implements View.OnClickListener {
	
	/**
	 * Holds one inflated "ly_set_item" row and its child views. getView stores the holder as the
	 * row's tag so that recycled rows reuse it.
	 */
	class ViewHolder {
		public ViewGroup itemView;
		public ImageView icon;
		public TextView label;
		public ImageButton switchButton;
		private int switchDrawableId;
		
		public ViewHolder(Context context) {
			bindViews(context);
		}
		
		private void bindViews(final Context context) {
			this.itemView = (ViewGroup) ResourceHelper.getLayout(context, "ly_set_item");
			icon = (ImageView) itemView.findViewById(ResourceHelper.getId(context, "iv_app_ic"));
			label = (TextView) itemView.findViewById(ResourceHelper.getId(context, "tx_label"));
			label.setTypeface(ResourceHelper.getTypeface(context));
			switchButton = (ImageButton) itemView.findViewById(ResourceHelper.getId(context, "ib_switch"));
					
			switchButton.setVisibility(View.VISIBLE);
			
			// A missing "dr_folder_switch" gives 0 here, and the image from the layout is kept.
			switchDrawableId = context.getResources().getIdentifier("dr_folder_switch", "drawable", context.getPackageName());
			if (switchDrawableId != 0) {
				switchButton.setImageDrawable(context.getResources().getDrawable(switchDrawableId));
			}
			
			switchButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// While the mask is showing, a power-off confirmation is still pending, so
					// taps are ignored until onClick hides the mask.
					if(foldActivity.maskView.getVisibility()==View.VISIBLE){
						return;
					}
					// The tag is the package name set in getView, and the selected state mirrors
					// the stored preference.
					if (!switchButton.isSelected()) {
						// to power on
						
						if (GameUtil.getForegroundPackage(context) == null) {
							String usagePermission = context.getPackageName();
							int permissionStrId = context.getResources().getIdentifier("usage_pemission_grant", "string", usagePermission);
							String message = context.getResources().getString(permissionStrId);
							
							String preferName = "setting";
							int okButtonTextId = context.getResources().getIdentifier(preferName, "string", usagePermission);
							String okButtonText = context.getResources().getString(okButtonTextId);
							
							String cancelName = "chose_cancel";
							int cancelButtonTextId = context.getResources().getIdentifier(cancelName, "string", usagePermission);
							String cancelButtonText = context.getResources().getString(cancelButtonTextId);
							
							showPermissionDialog(0, true,
									message, okButtonText, cancelButtonText);
						}
						else {
							switchButton.setSelected(true);
							FolderAdapter.this.prefs.edit().putBoolean((String) switchButton.getTag(), true).commit();
						}
					}
					else {
						// to power off
						FolderAdapter.this.pendingPackage = (String) switchButton.getTag();
						FolderAdapter.this.selectedSwitch = switchButton;
						foldActivity.maskView.setVisibility(View.VISIBLE);
						foldActivity.lockView.setEnabled(false);
					}
				}
			});
		
		}
	}

	private Context context;
	private final FoldActivity foldActivity;
	private final ArrayList<GaltenorAppInfo> apps;
	private SharedPreferences prefs;
	private String pendingPackage;
	private ImageButton selectedSwitch;
	/**
	 * Static, so the value set by the most recently built adapter applies to every instance's
	 * reads.
	 */
	public static boolean defaultChecked = true;
	/**
	 * Request code used when foldActivity opens the usage-access settings screen.
	 */
	private final int requestCode = 314;
	private Dialog dialog;
	private boolean dialogPending = false;
	private int iconWidth;
	private int iconHeight;

	public FolderAdapter(Context context, ArrayList<GaltenorAppInfo> apps,
			FoldActivity foldActivity) {
		this.context = context;
		this.iconWidth = ResourceHelper.getDimen(context, "set_icon_w");
		this.iconHeight = ResourceHelper.getDimen(context, "set_icon_h");
		this.apps = apps;
		this.foldActivity = foldActivity;
		this.prefs = context.getSharedPreferences("folder", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		final int defSet = prefs.getInt("defSet", -1);
		int styleMode = StyleConfig.loadStyle(context);
		// Switches default to unchecked when loadStyle returns anything but -1. Otherwise defSet 0
		// or 2 means unchecked, and any other value, including the unset -1, means checked; for
		// example, styleMode -1 with defSet 1 gives true.
		if (styleMode != -1) {
			defaultChecked = false;
		}
		else if (defSet == 0 || defSet == 2) {
			defaultChecked = false;
		}
		else {
			defaultChecked = true;
		}
		countSelected(apps);
	}
	
	private void countSelected(ArrayList<GaltenorAppInfo> apps) {
		if (apps != null) {
			int selected = 0;
			GaltenorAppInfo t;
			boolean checked;
			for (int i = 0; i < apps.size(); i++) {
				t = apps.get(i);
				checked = prefs.getBoolean(t.getAppPackageName(), defaultChecked);
				if (checked) {
					selected++;
				}
			}
		}
	}

	/**
	 * Builds a dialog only for type 0 and only when none is kept. An existing dialog is shown
	 * again unchanged, so it keeps the message and button texts of the call that built it. A
	 * button whose text is null is hidden. Closing through either button or the back key sets the
	 * field to null, so the next call builds a fresh dialog.
	 */
	public void showPermissionDialog(final int type, boolean cancelable, String message, String okButtonText,
			String cancelButtonText) {
		int packageManagerId;
		if (type == 0) {
			if (dialog == null) {
				String packageName = context.getPackageName();
				String name = "ly_stand_dialog";
				packageManagerId = context.getResources().getIdentifier(name, "layout", packageName);
				ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(packageManagerId,
						null);
				
				View closeView = layout.findViewById(context.getResources().getIdentifier("std_ll_dialog", "id", packageName));
				String string = "dr_border_dialog";
				int resourceId = context.getResources().getIdentifier(string, "drawable", packageName);
				if (resourceId != 0) {
					Versioning.setBackgroundDrawable(resourceId, closeView, context.getResources());
				}
				
				TextView titleView = (TextView) layout.findViewById(context.getResources().getIdentifier("std_tx_title", "id", packageName));
				String packageManagerName = context.getResources().getString(context.getResources().getIdentifier("app_name", "string", packageName));
				titleView.setText(packageManagerName);
				
				TextView messageView = (TextView) layout.findViewById(context.getResources().getIdentifier("std_tx_message", "id", packageName));
				messageView.setText(message);
				
				String name1 = "std_bt_sure";
				packageManagerId = context.getResources().getIdentifier(name1, "id", packageName);
				if (packageManagerId != 0) {
					View view = layout.findViewById(packageManagerId);
					String sureText = okButtonText;
					if (sureText != null) {
						view.setVisibility(View.VISIBLE);
						if (view instanceof TextView) {
							TextView text = (TextView) view;
							text.setText(sureText);
						}
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (type) {
								case 0:
									// Opens usage-access settings through foldActivity so the
									// result returns with requestCode. If starting it throws, the
									// exception is ignored and the dialog still closes.
									try {
										Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										foldActivity.startActivityForResult(intent, requestCode);
									} catch (Exception e) {
									}
									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
										dialog = null;
									}
									break;
								default:
									break;
								}
							}
						});
					} else {
						view.setVisibility(View.GONE);
					}
				}
				String name2 = "std_bt_cancel";
				packageManagerId = context.getResources().getIdentifier(name2, "id", packageName);
				if (packageManagerId != 0) {
					View view = layout.findViewById(packageManagerId);
					String script = cancelButtonText;
					if (script != null) {
						view.setVisibility(View.VISIBLE);
						if (view instanceof TextView) {
							TextView text = (TextView) view;
							text.setText(script);
						}
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (type) {
								case 0:
									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
										dialog = null;
									}
									break;
								default:
									break;
								}
							}
						});
					} else {
						view.setVisibility(View.GONE);
					}
				}
				
				String string2 = "transparent";
				int transparent = context.getResources().getIdentifier(string2, "color", packageName);
				layout.setBackgroundColor(context.getResources().getColor(transparent));
				String themeString = "pay_custom_dialog_theme";
				int themeId = context.getResources().getIdentifier(themeString, "style", packageName);
				if (type == 0) {
					dialog = new Dialog(context, themeId);
					dialog.setContentView(layout);
					dialog.setCanceledOnTouchOutside(cancelable);
					// With cancelable false, touches outside do nothing, but this listener still
					// lets the back key close the dialog and clear the field. It consumes the back
					// key and passes every other key on.
					if (!cancelable) {
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								switch (keyCode) {
								case KeyEvent.KEYCODE_BACK:
									if (FolderAdapter.this.dialog != null && FolderAdapter.this.dialog.isShowing()) {
										FolderAdapter.this.dialog.dismiss();
										FolderAdapter.this.dialog = null;
									}
									return true;
								default:
									break;
								}
								return false;
							}
						});
					}
					// Centres the window and sizes it to the full display width and height; the
					// layout's own background was set to the "transparent" colour just above.
					Window dialogWindow = dialog.getWindow();
					dialogWindow.setGravity(Gravity.CENTER);
					WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
					WindowManager wm = (WindowManager) layout.getContext().getSystemService(Context.WINDOW_SERVICE);
					int width = wm.getDefaultDisplay().getWidth();
					int height = wm.getDefaultDisplay().getHeight();
					attributes.width = width;
					attributes.height = height;
					dialogWindow.setAttributes(attributes);
				}
			}
		}
		switch (type) {
		case 0:
			// Shows the dialog only if one exists and is not already showing, so repeated calls do
			// not stack.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public int getCount() {
		// A null app list gives zero rows instead of an exception.
		return apps == null ? 0 : apps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder = null;
		// A new row builds its holder and stores it as the tag; a recycled row reads the holder
		// back from that tag.
		if (view == null) {
			holder = new ViewHolder(context);
			view = holder.itemView;
			view.setTag(holder);
		}
		if (holder == null) {
			holder = (ViewHolder) view.getTag();
		}
			
		GaltenorAppInfo appInfo = apps.get(position);
		holder.label.setText(appInfo.getAppName());
		
		BitmapDrawable icon = new BitmapDrawable(context.getResources(), appInfo.getAppIcon());
		// The drawable above is built before this null check. A null app icon is replaced by
		// "default_icon", which this cast requires to be a bitmap drawable.
		if (appInfo.getAppIcon() == null) {
			int defaultIconId = context.getResources().getIdentifier("default_icon", "drawable", context.getPackageName());
			icon = (BitmapDrawable) context.getResources().getDrawable(defaultIconId);
		}
		Bitmap bitmap = GameUtil.drawableToBitmap(icon);
		// The icon is scaled to the set_icon_w by set_icon_h size read in the constructor, then
		// its corners are rounded with round_radius on both axes.
		bitmap = ResourceHelper.resizeBitmap(context, bitmap, iconWidth, iconHeight);
		int radius = ResourceHelper.getDimen(context, "round_radius");
		bitmap = ResourceHelper.roundCorners(bitmap, radius, radius);
		holder.icon.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
		// This package-name tag tells the switch listener and onClick which preference key to
		// write.
		holder.switchButton.setTag(appInfo.getAppPackageName());
		
		boolean selected = prefs.getBoolean(appInfo.getAppPackageName(), defaultChecked);
		holder.switchButton.setSelected(selected);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Any click ends the pending confirmation by hiding the mask and re-enabling the lock
		// view. For tags other than "sure", nothing is written.
		foldActivity.maskView.setVisibility(View.GONE);
		foldActivity.lockView.setEnabled(true);

		Object tag = v.getTag();
		if ("sure".equals(tag)) {
			// Flips the stored value rather than forcing false. Stored true, or a missing key
			// while defaultChecked is true, becomes false. The saved button is then re-synced from
			// the preference and released.
			boolean f = prefs.getBoolean(pendingPackage, defaultChecked);
			prefs.edit().putBoolean(pendingPackage, !f).commit();
			if (selectedSwitch != null) {
				selectedSwitch.setSelected(prefs.getBoolean(pendingPackage, defaultChecked));
				selectedSwitch = null;
			}
		}
	}

}
