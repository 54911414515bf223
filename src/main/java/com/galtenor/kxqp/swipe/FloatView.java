/*
 * A child-less view group that catches touches on itself to detect taps and swipes. Until the
 * guide has been viewed, it consumes no events. A tap within touch slop broadcasts an "onclik"
 * action with screen coordinates when one of this app's swipe activities is on top; otherwise it
 * broadcasts "disappear", unless the home screen is in front. A fast move past slop starts the
 * main service with a direction taken from the view's Integer tag, at most once per 600 ms. The
 * home package list, which isCurrentHome reads, is filled only by the one-argument constructor.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.galtenor.cloneapp.GameUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FloatView extends ViewGroup
{

	private VelocityTracker velocityTracker;
	/**
	 * True once a move in the current gesture has been accepted as a swipe; cleared on down and
	 * up.
	 */
	private boolean dragging = false;
	private float downX, downY;
	/**
	 * Time of the last accepted swipe, used to ignore swipes that come within 600 ms of it.
	 */
	private long lastSwipeTime = 0;
	private int touchSlop = 0;
	public FloatView(Context context)
	{
		super(context);
		homePackages = getHomes();
		// 获取TouchSlop值，即手指移动的临界值
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	private List<String> homePackages;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// does nothing
	}

	public FloatView(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }

    public FloatView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(paramContext, paramAttributeSet, paramInt);
    }
	/**
	 * Static flag recomputed on each accepted swipe and passed to SwipeView.startMainService.
	 */
	public static boolean isHome;

    /**
     * Collects the package of every activity that answers MAIN with the HOME category; a package
     * with several such activities appears more than once, and the list is empty if none match.
     */
    public static ArrayList<String> queryHomePackages(Context paramContext)
    {
        ArrayList<String> localArrayList = new ArrayList<String>();
        PackageManager localPackageManager = paramContext.getPackageManager();
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.HOME");
		List<ResolveInfo> resolveInfos = localPackageManager.queryIntentActivities(intent
                , PackageManager.MATCH_DEFAULT_ONLY);
		Iterator<ResolveInfo> iterator = resolveInfos.iterator();
		while(iterator.hasNext())
		{
            ResolveInfo resolveInfo = iterator.next();
			localArrayList.add(resolveInfo.activityInfo.packageName);
		}
    	return localArrayList;
    }
	/**
	 * Runs the same home query through this view's context and prints each package name to
	 * standard output.
	 */
	private List<String> getHomes()
	{
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getContext().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent ,PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo ri:resolveInfo){
			names.add(ri.activityInfo.packageName);
			System.out.println(ri.activityInfo.packageName);
		}
		return names;
	}
	/**
	 * 获取状态栏高度
	 *
	 * @return 状态栏高度（像素）
	 */
	public static int getStatusBarHeight() {
		return Resources.getSystem().getDimensionPixelSize(
				Resources.getSystem().getIdentifier("status_bar_height",
						"dimen", "android"));
	}
	public boolean isCurrentHome(){
		
	    // True when the foreground package reported by GameUtil is in the home list cached by the
	    // constructor.
	    return homePackages.contains(GameUtil.getForegroundPackage(getContext()));  
	}
	@Override
			public boolean onTouchEvent(MotionEvent paramMotionEvent)
			{
		// The static SwipeServicer.guideViewed is checked first; if it is false, the "hello"
		// preferences are read, in multi-process mode from API 11 so that writes from another
		// process are seen.
		boolean disabled = SwipeServicer.guideViewed;
		if (!disabled)
		{
			disabled = getContext().getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getBoolean("guide_viewed", false);
		}
		if (!disabled)
		{
			return false;
		}
		int[] arrayOfInt = new int[2];
		getLocationOnScreen(arrayOfInt);// 获取在整个屏幕内的绝对坐标
        // i is the view's top in screen coordinates minus the status bar height, and j is its
        // left; they turn view-local touch points into screen points for the broadcast.
        int i = arrayOfInt[1] - getStatusBarHeight();
        int j = arrayOfInt[0];
        // Refreshes coverage from preferences on every event, so changes made in the settings
        // screen apply at once.
        FoldState.launchCount = FoldState.getExtractPrefs(this.getContext()).getInt("Coverage",
				FoldState.launchCount);
        String[] topTaskInfo = GameUtil.getTopTaskInfo(getContext());
        // True when coverage is 0, the home screen is not in front, the top task is known, and the
        // top is not one of this app's two swipe activities. Moves are then consumed without
        // starting a swipe.
        boolean notShowOnLauncher =
				(FoldState.launchCount == 0 && (!isCurrentHome()))
				&&(topTaskInfo[0] != null)&&!(("com.galtenor.kxqp.swipe.SwipeActivity".equals(topTaskInfo[1])||"com.galtenor.kxqp.swipe.SwipeMainActivity".equals(topTaskInfo[1]))&&(getContext().getPackageName().equals(topTaskInfo[0])));
        switch (paramMotionEvent.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			dragging = false;
			downX = paramMotionEvent.getX();
			downY = paramMotionEvent.getY();
			// 按下时初始化VelocityTracker，用于速度检测，速度有正负（表示方向）
			if (velocityTracker == null)
			{
				velocityTracker = VelocityTracker.obtain();
			} else
			{
				velocityTracker.clear();
			}
			velocityTracker.addMovement(paramMotionEvent);
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			dragging = false;
			// A tap is an up event within touchSlop of the down point on both axes.
			if(Math.abs(paramMotionEvent.getX() - downX) <= touchSlop && Math.abs(paramMotionEvent.getY() - downY) <= touchSlop)
			{
				if((topTaskInfo[0] != null)
						&&(("com.galtenor.kxqp.swipe.SwipeActivity".equals(topTaskInfo[1])||"com.galtenor.kxqp.swipe.SwipeMainActivity".equals(topTaskInfo[1]))
						&& (getContext().getPackageName().equals(topTaskInfo[0]))))
				{
					Intent localIntent1 = new Intent(getContext().getPackageName()+ "onclik");
					localIntent1.putExtra("x", downX + j);
					localIntent1.putExtra("y", downY + i);
					getContext().sendBroadcast(localIntent1);
				}else
				{
					if(isCurrentHome())
						break;
					Intent localIntent1 = new Intent(getContext().getPackageName()+ "disappear");
					getContext().sendBroadcast(localIntent1);
				}
			}
			velocityTracker.addMovement(paramMotionEvent);

			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if(notShowOnLauncher)
				return true;  
			velocityTracker.addMovement(paramMotionEvent);
			// Velocity is in pixels per second. A swipe needs more than 20 on either axis, a move
			// past slop, and an Integer tag.
			velocityTracker.computeCurrentVelocity(1000);
			// 大于minVelocity的速度可以认为是滑动
			if (!dragging&&(Math.abs(velocityTracker.getXVelocity()) > 20
					|| Math.abs(velocityTracker.getYVelocity()) > 20)
					&&(Math.abs(paramMotionEvent.getX() - downX) > touchSlop ||Math.abs(paramMotionEvent.getY() - downY) > touchSlop)
					&&((getTag()instanceof Integer)))
			{
				int dir = (Integer) getTag();
				dragging = true;
				// For example, a swipe 400 ms after the previous one is dropped; Math.abs also
				// tolerates a clock that moves backwards.
				if (Math.abs(System.currentTimeMillis() - lastSwipeTime) >= 600)
				{
					lastSwipeTime = System.currentTimeMillis();
					dir = dir ^ 0x50;
				    // Recomputes home status with a fresh package query instead of the cached
				    // homePackages list.
				    isHome =  queryHomePackages(getContext().getApplicationContext()).contains(GameUtil.getForegroundPackage(getContext().getApplicationContext()));
					SwipeView.startMainService(getContext(), dir, isHome);
				} else
				{
					break;
				}
			}
			break;
		}
		}
		// Every event is consumed once the guide check passes.
		return true;
	}
}
