/*
 * Turns a HorizontalScrollView into a pager: each child of its single LinearLayout is given the
 * screen width, and a release snaps to a whole page through smoothScrollTo. A horizontal release
 * within 800 ms of the down moves one page in the swipe direction, while a slower one picks the
 * page nearest the scroll position. Tab views are marked selected and recolored when their count
 * matches the pages. Interception asks parentScrollView not to intercept, except on the first page
 * while moving right.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyHorizontalScrollView extends HorizontalScrollView {
	/**
	 * One tab view per page, cast to TextView when recolored; updated only when their count equals
	 * the page count.
	 */
	public ArrayList<View> tabViews = new ArrayList<View>();
	public HorizontalScrollView parentScrollView;
	private int displayedChild = 0;
	private int screenWidth;
	private int halfScreenWidth;
	private LinearLayout contentLayout;
	private int pageCount;
	private boolean layoutDone = false;
	private boolean scrollLocked;
	private float downX;
	private float downY;
	private long downTime;
	private String tag = MyHorizontalScrollView.class.getSimpleName();

	public MyHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	/**
	 * msg.what carries the target scroll x, e.g. page 2 on a 1080 px screen sends 2160.
	 */
	private Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 平滑滚动到消息中给出的位置
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
				smoothScrollTo(msg.what, 0);
				if (!scrollLocked) {
					super.handleMessage(msg);
				}
			}
		};
	};

	/**
	 * scrollLocked is set when the current page is selected again.
	 */
	private void selectTab(int in) {

		if (in != displayedChild) {
			scrollLocked = false;
		} else {
			scrollLocked = true;
		}

		if (tabViews.size() == contentLayout.getChildCount()) {
			for (int i = 0; i < tabViews.size(); i++) {
				if (in == i) {
					tabViews.get(i).setSelected(true);
					// Positive MainFragment flags are passed to getColor as color resource ids.
					if(MainFragment.uiStateFlag > 0  ){
						((TextView) tabViews.get(i)).setTextColor(getContext().getResources().getColor(MainFragment.uiStateFlag));
					}
				} else {
					tabViews.get(i).setSelected(false);
					if(MainFragment.appBadgeCount > 0  ){
						((TextView) tabViews.get(i)).setTextColor(getContext().getResources().getColor(MainFragment.appBadgeCount));
					}
				}
			}
		}
		displayedChild = in;
		scrollHandler.sendEmptyMessage(displayedChild
				* screenWidth);
	}

	private void init(Context context) {
		screenWidth = getScreenWidth(context);
		halfScreenWidth = screenWidth / 2;
	}

	private void setParentScrollAble(boolean flag) {
		if (parentScrollView != null) {
			parentScrollView.requestDisallowInterceptTouchEvent(!flag);
		}
	}

	private void setX_Y(MotionEvent e) {
		downX = e.getX();
		downY = e.getY();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return super.dispatchTouchEvent(ev);
	}

	public int getDisplayedChild() {
		return displayedChild;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downTime = System.currentTimeMillis();
			setX_Y(ev);
			// On down the parent is asked not to intercept, so horizontal drags stay here.
			if (displayedChild >= 0) {
				setParentScrollAble(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// On the first page a rightward move hands the gesture back to the parent; the early
			// return skips super and leaves downX unchanged.
			if (getDisplayedChild() == 0) {
				if (ev.getX() > downX) {
					// 第一屏，向右滑动
					setParentScrollAble(true);
					return result;
				}
			}

			setParentScrollAble(false);
			setX_Y(ev);
			break;
		}
		result = super.onInterceptTouchEvent(ev);
		return result;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Each layout change scrolls the strip back to the displayed page.
		if (changed) {
			scrollTo(displayedChild * screenWidth, 0);
			layoutDone = true;

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Page count and page widths are set only until the first changed layout.
		if (!layoutDone) {
			contentLayout = (LinearLayout) getChildAt(0);
			pageCount = contentLayout.getChildCount();
			// 设置子布局宽度为屏幕宽度
			for (int i = 0; i < contentLayout.getChildCount(); i++) {
				contentLayout.getChildAt(i).getLayoutParams().width = screenWidth;
			}

		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			// A mostly horizontal release under 800 ms steps one page, clamped to the first and
			// last page.
			if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				if ((System.currentTimeMillis() - downTime) < 800) {

					if (getScrollX() > getDisplayedChild() * screenWidth || downX > ev.getX()) {
						selectTab((displayedChild + 1 == pageCount)? displayedChild:displayedChild + 1);
					} else if (getScrollX() < getDisplayedChild() * screenWidth || downX < ev.getX()) {
						selectTab((displayedChild == 0) ? displayedChild : displayedChild - 1);
					}
				} else {
					// Snaps to the nearest page, e.g. scrollX 1700 on a 1080 px screen gives
					// (1700+540)/1080 = 2.
					selectTab((getScrollX() + halfScreenWidth) / screenWidth);
				}
				// super.onTouchEvent is not called for this release.
				result = true;
				break;
			} else {
				// A mostly vertical release stays on the current page and falls through to
				// default, so super also receives the up.
				selectTab(displayedChild);
			}
		default:
			result = super.onTouchEvent(ev);
			break;
		}
		return result;
	}

}
