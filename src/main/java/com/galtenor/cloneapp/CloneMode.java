/*
 * Keeps one floating FloatWindowBigView on the system WindowManager through static state shared by
 * every caller. The first show or init call builds the view and its LayoutParams, and later calls
 * reuse them. The show methods attach the view only while bigWindowShown is false, and
 * removeBigWindow2 detaches it and clears that flag. homeMode decides whether the window may take
 * focus and whether showing also opens the home screen. Outside homeMode the holding calls do
 * nothing or return false or null.
 */
package com.galtenor.cloneapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class CloneMode {
    
    /**
     * Context from the latest show or init call. updateView2 and the home and broadcast intents
     * use it, so one of those calls must come first.
     */
    private static Context context;
    
    /**
     * Fetched from the first context given to getWindowManager and reused for every later context.
     */
    private static WindowManager windowManager;
    
    /**
     * Created once and kept. removeBigWindow2 only detaches it, and nothing in this class sets it
     * back to null.
     */
    private static FloatWindowBigView bigWindow;
    
    /**
     * Read when the params are first built, so switching it later leaves the focus flag that was
     * already set.
     */
    public static boolean homeMode = false;

    /** Set while the fold screen opened from the window shows. */
    private static boolean showingFold;

    public static void setShowingFold(boolean b) {
        showingFold = b;
    }
    
    /**	是否已显示*/
    private static boolean bigWindowShown;
    
    private static LayoutParams bigWindowParams;
    
    /**
     * Counts each showBigWindow and showBigWindowOptions call, including calls made while the
     * window is already shown; initBigWindow does not count.
     */
    private static int showCount = 0;
    
	/**
	 * Detaches only when the view exists and is marked shown, so a repeat call does not reach
	 * removeView twice. The shown flag is cleared in every case.
	 */
	public static void removeBigWindow2(Context context) {
		Log.d("MyWindowManager", "removeBigWindow() bigWindow = "+bigWindow);
		if (bigWindowShown && bigWindow != null) {
			if (homeMode) {
			    bigWindow.setHomeHolding(false);
			}
			getWindowManager(context).removeView(bigWindow);
		}
		bigWindowShown = false;
		if (bigWindow != null) {
		    bigWindow.setDetailVisible(false);
		}
	}

	/**
	 * Attaches the window if it is not attached yet and records releaseName as its package; a
	 * window that is already shown keeps its package. In homeMode every call also starts the home
	 * screen.
	 */
	public static void showBigWindow(Context context, String releaseName) {
		WindowManager windowManager = getWindowManager(context);
		CloneMode.context = context;
		showCount++;
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (bigWindow == null) {
            bigWindow = new FloatWindowBigView(context, releaseName);
            if (bigWindowParams == null) {
                bigWindowParams = new LayoutParams();
                bigWindowParams.x = 0;
                bigWindowParams.y = 0;
                // TYPE_PHONE places the view above other apps as a system overlay, which needs the
                // SYSTEM_ALERT_WINDOW permission.
                bigWindowParams.type = LayoutParams.TYPE_PHONE;
                                
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.gravity = Gravity.CENTER;
                
                bigWindowParams.width = FloatWindowBigView.bigViewWidth;
                bigWindowParams.height = FloatWindowBigView.bigViewHeight;
                // Outside homeMode the window takes no key focus, so input goes to the window
                // behind it.
                if (!homeMode) {
                    bigWindowParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
                }
            }
        }
        // This guard keeps the same view from being added twice, which the WindowManager refuses.
        if (!bigWindowShown) {
            windowManager.addView(bigWindow, bigWindowParams);
            bigWindow.setCurrentPkg(releaseName);
        }
        if (homeMode) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK is needed because the stored context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            CloneMode.context.startActivity(intent);
        } 
        bigWindowShown = true;
	}
	
    /**
     * Uses the same creation and attach steps as showBigWindow. If the window is already shown on
     * a device below API 21, it broadcasts the package's finish_choose action. In homeMode,
     * navigateHome chooses between opening the home screen and passing 20 to scheduleHomeCheck,
     * and then the view is put in the hold state for releaseName.
     */
    public static void showBigWindowOptions(Context context, String releaseName, boolean navigateHome) {
        WindowManager windowManager = getWindowManager(context);
        CloneMode.context = context;
        showCount++;
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (bigWindow == null) {
            bigWindow = new FloatWindowBigView(context, releaseName);
            if (bigWindowParams == null) {
                bigWindowParams = new LayoutParams();
                bigWindowParams.x = 0;
                bigWindowParams.y = 0;
                bigWindowParams.type = LayoutParams.TYPE_PHONE;
                
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.gravity = Gravity.CENTER;
                
                bigWindowParams.width = FloatWindowBigView.bigViewWidth;
                bigWindowParams.height = FloatWindowBigView.bigViewHeight;
                if (!homeMode) {
                    bigWindowParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
                }
            }
        }
        if (!bigWindowShown) {
            windowManager.addView(bigWindow, bigWindowParams);
            bigWindow.setCurrentPkg(releaseName);
        } else if (Build.VERSION.SDK_INT < 21) {
            Intent intent = new Intent(CloneMode.context.getPackageName()+".action.finish_choose");
            CloneMode.context.sendBroadcast(intent);
        }
        if (homeMode) {
            if (navigateHome) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                CloneMode.context.startActivity(intent);
            } else {
                bigWindow.scheduleHomeCheck(20);
            }
            bigWindow.setHoldState(true, releaseName);
        }
        bigWindowShown = true;
    }
	 
    /**
     * The holding calls reach the view only in homeMode and only once the view exists.
     */
    public static void setHomeHolding(boolean b) {
        if (homeMode && bigWindow != null) {
            bigWindow.setHomeHolding(b);
        }
    }
    
    public static void setHoldingState(boolean b, String releasePkg) {
        if (homeMode && bigWindow != null) {
            bigWindow.setHoldState(b, releasePkg);
        }
    }

    public static boolean isHolding() {
        if (homeMode && bigWindow != null) {
            return bigWindow.isHoldingHome();
        }
        return false;
    }

	private static WindowManager getWindowManager(Context context) {
		if(windowManager == null) {
		    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		return windowManager;
	}

	public static String getCurrentPkg() {
        if (homeMode) {
           
            if (bigWindow != null) {
                return bigWindow.getHoldPkg();
            }
            else {
                return null;
            }
        } else {
            return null;
        }
	}

    /**
     * Builds the view and params exactly as the show methods do but never attaches them, leaving
     * bigWindowShown and showCount unchanged.
     */
    public static void initBigWindow(Context context, String releaseName) {
        WindowManager windowManager = getWindowManager(context);
        CloneMode.context = context;
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (bigWindow == null) {
            bigWindow = new FloatWindowBigView(context, releaseName);
            if (bigWindowParams == null) {
                bigWindowParams = new LayoutParams();
                bigWindowParams.x = 0;
                bigWindowParams.y = 0;
                bigWindowParams.type = LayoutParams.TYPE_PHONE;
                                
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.gravity = Gravity.CENTER;
                
                bigWindowParams.width = FloatWindowBigView.bigViewWidth;
                bigWindowParams.height = FloatWindowBigView.bigViewHeight;
                if (!homeMode) {
                    bigWindowParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
                }
            }
        }
    }

    public static int getShowCount() {
        return showCount;
    }
    
    /**
     * Reapplies the stored params. Without an earlier show or init call the params are null and
     * nothing happens.
     */
    public static void updateView2() {
        Log.d("MyWindowManager", "updateView() bigWindowParams = "+bigWindowParams);
        if(bigWindowParams !=null) {
            WindowManager windowManager = getWindowManager(context);
            if (!homeMode) {
                // This is an assignment, not an OR: outside homeMode the flags become exactly
                // FLAG_NOT_FOCUSABLE, dropping any other bit.
                bigWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            windowManager.updateViewLayout(bigWindow, bigWindowParams);
        }
    }

    public static boolean isShowing() {
        if (bigWindow != null) {
            return bigWindowShown;
        }
        return false;
    }

   
}
