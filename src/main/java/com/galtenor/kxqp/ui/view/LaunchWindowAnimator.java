/*
 * Shows a full-screen, non-focusable dialog that plays a ripple-and-icon launch animation. The
 * ripple starts from the on-screen position of an anchor view or, without one, from the left edge
 * at screen height. Callers configure the shared singleton through chained setters (setAnchorView,
 * setAppInfo, setHideIcon) and then call showAnimationDialog, which reads those fields to pick the
 * icon and the ripple origin. The RippleView's start callback runs the gear animation, and its
 * cancel callback dismisses the dialog and clears the anchor and app info, so each launch must set
 * them again. hasOverlayPermission is a separate check of the overlay app-op and does not touch
 * this state.
 */
package com.galtenor.kxqp.ui.view;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.RippleView;
import com.galtenor.kxqp.ui.listener.DialogActionListener;
import com.galtenor.kxqp.util.DensityUtil;

import java.lang.reflect.Method;

/**
 * 启动应用时显示的窗口动画
 * 设置了anchorView时从该view获取图标和动画位置，否则使用appInfo的图标
 */
public class LaunchWindowAnimator {

    /**
     * Created lazily by getInstance. The setters return this field for chaining, so they assume
     * the object was obtained through getInstance.
     */
    private static LaunchWindowAnimator instance;
    /**
     * Set on the first show and kept afterwards, so reset then ends the animation through it
     * instead of dismissing the dialog directly.
     */
    private RippleView rippleView;
    //为true时不显示icon_front前景图
    private boolean hideIcon;
    private GaltenorAppInfo appInfo;
    private String reasonKey = "reason";
    private String homeKeyReason = "homekey";
    private String recentAppsReason = "recentapps";
    /**
     * The dialog built by the latest showAnimationDialog call. onCancel and a repeat show set it
     * back to null after dismissing it.
     */
    private Dialog dialog = null;
    private View anchorView = null;
    /**
     * Only written by setLaunched and reset and only read by isLaunched; the animation itself does
     * not consult it.
     */
    private boolean launched = false;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each creating one.
     */
    public static LaunchWindowAnimator getInstance() {
        if (instance == null) {
            synchronized (LaunchWindowAnimator.class) {
                if (instance == null) {
                    instance = new LaunchWindowAnimator();
                }
            }
        }
        return instance;
    }

    /**
     * 请传递view，通过这个view和appInfo来显示效果图标，同时计算效果显示的位置
     *
     * @param anchorView
     */
    public LaunchWindowAnimator setAnchorView(View anchorView) {
        // A null argument is ignored, so an earlier anchor stays in effect until onCancel or reset
        // clears it.
        if (anchorView != null) {
            this.anchorView = anchorView;
        }
        return instance;
    }

    /**
     * 传递appInfo来获取应用的图标
     *
     * @param appInfo
     */
    public LaunchWindowAnimator setAppInfo(GaltenorAppInfo appInfo) {
        // Same rule as setAnchorView: null keeps the earlier app info.
        if (appInfo != null) {
            this.appInfo = appInfo;
        }
        return instance;
    }

    /**
     * 设置是否要隐藏图标
     *
     * @param hideIcon
     * @return
     */
    public LaunchWindowAnimator setHideIcon(boolean hideIcon) {
        // Read when the dialog is built; reset sets it back to false.
        this.hideIcon = hideIcon;
        return instance;
    }

    public boolean isLaunched() {
        return launched;
    }

    /**
     * 权限是否开启
     *
     * @return
     */
    public boolean hasOverlayPermission(Context context) {
        // Calls the hidden AppOpsManager.checkOp(int, int, String) through reflection, passing the
        // op code held in OP_SYSTEM_ALERT_WINDOW, the calling uid and this app's package name.
        // Below KitKat the answer is true without any check. An exception leaves result as it was
        // last assigned, which is false if the reflective call itself failed.
        boolean result = false;
        int apiVersion = Build.VERSION.SDK_INT;
        try {
            if (apiVersion >= Build.VERSION_CODES.KITKAT) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Class clazz = AppOpsManager.class;
                Method method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                int OP_SYSTEM_ALERT_WINDOW = 24;
                Object object = method.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
                // The reflective call returns a boxed int, which is parsed from its string form
                // and compared with MODE_ALLOWED, so every other mode counts as denied.
                result = Integer.parseInt(object.toString()) == AppOpsManager.MODE_ALLOWED;
            } else {
                result = true;
            }
            // A denial is kept only when Build.MODEL contains "mi" or "MI". For example, a denied
            // op on a model string without either returns true, while the same denial on a model
            // containing "MI" returns false.
            if (!result) {
                String phoneMODEL = Build.MODEL;
                if (!TextUtils.isEmpty(phoneMODEL)) {
                    if (phoneMODEL.contains("mi")) return result;
                    if (phoneMODEL.contains("MI")) return result;
                }
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 显示当前的window的效果图
     *
     * @param context
     */
    public Dialog showAnimationDialog(Context context) {
        // Builds and shows a new dialog on each call, after dismissing any earlier one. Returns
        // null when context is null or when neither an anchor view nor app info is set. Otherwise
        // returns the created dialog, which may be left unshown if a later step threw, since
        // exceptions are only printed.
        Log.d("LaunchWindowAnimation", "startAppAnimationDialog");
        if (context == null) return null;
        // Keeps a single animation window on screen. A dismiss failure is logged and the reference
        // is dropped anyway.
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.e("LaunchWindowAnimation", "startAppAnimationDialog dialog dismiss", e);
                }
            }
            dialog = null;
        }
        //view和appInfo都为null，就直接返回
        if (anchorView == null && appInfo == null) {
            // dialog was cleared above, so this returns null.
            return dialog;
        }
        try {
            // The ripple origin is the anchor's top-left corner in screen coordinates, or x 0 with
            // a y taken from the screen size when only app info is set.
            int x = 0, y = 0;
            if (anchorView != null) {
                int loc[] = null;
                if (loc == null) {
                    loc = new int[2];
                }
                anchorView.getLocationOnScreen(loc);
                x = loc[0];
                y = loc[1];
            } else {
                // The second comma-separated part of the returned string is parsed as y. For
                // "1080,1920" the origin becomes (0, 1920).
                String[] size = DensityUtil.getScreenSize(context).split(",");
                y = Integer.valueOf(size[1]);
            }

            String packageName = context.getPackageName();

            ViewGroup view = null;
            if (dialog == null) {
                // Style, layout and view ids are looked up by name in this app's package; a name
                // that does not exist yields id 0.
                int dialogId = context.getResources().getIdentifier("pop_custom_dialog_theme"
                        , "style", packageName);
                dialog = new Dialog(context,
                        dialogId);
                view = (ViewGroup) ResourceHelper.getLayoutView(context, "start_animation_for_dialog");
                // Without the layout, the dialog is returned with no content and is never shown.
                if (view == null) return dialog;
                //设置视图
                dialog.setContentView(view);
                //设置dialog属性
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // The window gets the width and height of the default display.
                WindowManager wWidth = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                //获取屏幕宽、高用
                final int width = wWidth.getDefaultDisplay().getWidth();
                final int height = wWidth.getDefaultDisplay().getHeight();
                lp.width = width;
                lp.height = height;
                // NOT_FOCUSABLE keeps key input focus away from this window, and NOT_TOUCH_MODAL
                // lets touches outside its bounds reach the windows behind it.
                lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                dialogWindow.setAttributes(lp);
                // Back key events that reach the dialog are consumed, so Back cannot cancel the
                // animation; other keys get default handling.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        if (i == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });
            }
            // Always true here, because the dialog was just created. The lookups below rely on
            // view having been inflated in the block above.
            if (dialog != null && !dialog.isShowing()) {
                rippleView = (RippleView) view.findViewById(view.getResources().getIdentifier("rippleView"
                        , "id", packageName));
                final ImageView gearView = (ImageView) view.findViewById(view.getResources().getIdentifier("gearView"
                        , "id", packageName));
                final ImageView iconView = (ImageView) view.findViewById(view.getResources().getIdentifier("iconView"
                        , "id", packageName));
                // The gear image's drawable must be an AnimationDrawable. Any other type throws
                // ClassCastException, which the outer catch swallows, leaving the dialog unshown.
                final AnimationDrawable animationDrawable = (AnimationDrawable) gearView.getDrawable();
                //首先以从anchorview中得到这个app的图标
                Drawable drawable = null;
                if (anchorView != null) {
                    int appIconId = anchorView.getResources().getIdentifier("item_app_icon",
                            "id", packageName);
                    // When an anchor is set, appInfo is not consulted for the icon. A missing
                    // item_app_icon view leaves drawable null, so the default icon is used.
                    if (appIconId > 0) {
                        ImageView appIcon = (ImageView) anchorView.findViewById(appIconId);
                        if (appIcon != null) {
                            // The background is copied through its ConstantState, so the dialog
                            // gets its own drawable instance instead of sharing the one the anchor
                            // view displays.
                            drawable = appIcon.getBackground().getConstantState().newDrawable();
                        }
                    }
                } else if (appInfo != null) {
                    //然后尝试在传入的appInfo中拿取
                    Bitmap bitmap = appInfo.getAppIcon();
                    // Wraps the app info's icon bitmap in a BitmapDrawable.
                    drawable = new BitmapDrawable(bitmap);
                    if (drawable == null) {
                        try {
                            //从本地去读取
                            PackageManager pm = context.getPackageManager();
                            String originFile = appInfo.getPath();
                            PackageInfo info = pm.getPackageArchiveInfo(originFile, PackageManager.GET_ACTIVITIES);
                            ApplicationInfo appInfoTmp = info.applicationInfo;
                            if (android.os.Build.VERSION.SDK_INT >= 8) {
                                appInfoTmp.sourceDir = originFile;
                                appInfoTmp.publicSourceDir = originFile;
                            }
                            drawable = appInfoTmp.loadIcon(pm);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //最后仍然没有拿到，就显示默认图标
                if (drawable != null) {
                    // The app icon goes in the background layer so the icon_front image set below
                    // can be drawn over it. setBackground needs Jelly Bean; older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        iconView.setBackground(drawable);
                    } else {
                        iconView.setBackgroundDrawable(drawable);
                    }
                } else {
                    // Fallback default_icon drawable, looked up by name.
                    int defaultIconId = view.getResources().getIdentifier("default_icon", "drawable", packageName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        iconView.setBackground(context.getResources().getDrawable(defaultIconId));
                    } else {
                        iconView.setBackgroundDrawable(context.getResources().getDrawable(defaultIconId));
                    }
                }
                int iconFrontId = context.getResources().getIdentifier("icon_front",
                        "drawable", context.getPackageName());
                // With hideIcon false, icon_front is drawn over the app icon; with it true, the
                // foreground is cleared.
                if (!hideIcon) {
                    iconView.setImageDrawable(context.getResources().getDrawable(iconFrontId));
                } else {
                    iconView.setImageDrawable(null);
                }
                // Below Marshmallow the three views are shown at once. From Marshmallow on, they
                // become visible only when the ripple reports its start through onConfirm.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (gearView != null) {
                        gearView.setVisibility(View.VISIBLE);
                    }
                    if (iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }
                    if (rippleView != null) {
                        rippleView.setVisibility(View.VISIBLE);
                    }
                }
                // onConfirm starts the gear frame animation. onCancel tears the dialog down and
                // clears the anchor and app info, so the next showAnimationDialog needs them set
                // again.
                rippleView.setClickable(true);
                rippleView.setStartAnimationLister(new DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        if (animationDrawable != null) {
                            animationDrawable.start();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (gearView != null) {
                                gearView.setVisibility(View.VISIBLE);
                            }
                            if (iconView != null) {
                                iconView.setVisibility(View.VISIBLE);
                            }
                            if (rippleView != null) {
                                rippleView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.e("LaunchWindowAnimation", "animationEnd()");
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    Log.e("LaunchWindowAnimation", "animationEnd()", e);
                                }
                            }
                            // Clearing the field lets a later show or reset see that no dialog is
                            // open.
                            dialog = null;
                        }
                        if (anchorView != null) {
                            anchorView = null;
                        }
                        if (appInfo != null) {
                            appInfo = null;
                        }
                    }
                });
                // Copies of x and y are made because the anonymous listener can only capture
                // effectively final locals.
                final int posX = x;
                final int posY = y;
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Starting the ripple from onShow makes it run only once the dialog window
                        // is on screen.
                        rippleView.startRipple(posX, posY);
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * 设置是否启动
     *
     * @param launched
     */
    public LaunchWindowAnimator setLaunched(boolean launched) {
        this.launched = launched;
        return instance;
    }

    /**
     * Clears the launched and hideIcon flags. Once a dialog has been shown, rippleView is non-null
     * and cleanup goes through finishRipple. Before the first show, this method dismisses the
     * dialog and drops the anchor and app info itself.
     */
    public void reset() {
        launched = false;
        hideIcon = false;
        if (rippleView != null) {
            rippleView.finishRipple();
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (anchorView != null) {
                anchorView = null;
            }
            if (appInfo != null) {
                appInfo = null;
            }
        }
    }
}
