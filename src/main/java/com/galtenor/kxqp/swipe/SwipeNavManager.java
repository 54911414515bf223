/*
 * Holds, in static fields, the views of one layout inflated from ly_swipe, including a nav view,
 * and the item views built by two adapters, handing them out through lazy getters that look each
 * view up once and cache it. setContext must come first, and getRootView must run before the other
 * view getters, since they search rootView. setAppAdapter and setRecomAdapter keep their view
 * lists across calls, rebinding views already made and creating only the missing ones. getAppItem,
 * getRecomItem and getRecomViews read those lists, and getFooterView needs setRecomAdapter to have
 * run.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.view.View;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.util.ArrayList;

public class SwipeNavManager {
    /**
     * All state is static, so the single instance from getInstance and the static getters share
     * it.
     */
    private static SwipeNavManager instance = null;
    /**
     * Used for inflating and for resource id lookups; set through setContext.
     */
    private static Context context;
    private static View rootView;
    private static View mainLayout;
    private static SwipeLayout appSwipe;
    private static SwipeLayout recomSwipe;
    private static CloseSwipe closeSwipe;
    private static SwipeLayout funcSwipe;
    private static SwipeLayout set1Swipe;
    private static SwipeLayout set2Swipe;
    private static SwipeNav navView;
    private static RecommAdapter appAdapter;
    private static AppShortcutGridAdapter2 recomAdapter;
    private static ArrayList<View> appViews = new ArrayList<View>();
    private static ArrayList<View> recomViews = new ArrayList<View>();
    private static View footerView;

    private SwipeNavManager() {
    }
    public synchronized static SwipeNavManager getInstance() {
        if (instance == null) {
            instance = new SwipeNavManager();
        }
        return instance;
    }
    
    public static void setContext(Context context) {
        SwipeNavManager.context = context;
    }
    public static View getRootView() {
        // The layout is inflated once; later calls return the same view even if setContext changes
        // the context.
        if (rootView == null) {
            rootView = ResourceHelper.inflateLayout(context, "ly_swipe");
        }
        return rootView;
    }
    
    public static View getMainLayout() {
        if (mainLayout == null) {
            // A null result from findViewById is not cached, so the lookup is repeated on the next
            // call.
            mainLayout = rootView.findViewById(ResourceHelper.getViewId(context, "rl_main"));
        }
        return mainLayout;
    }
    
    public static View getAppSwipe() {
        if (appSwipe == null) {
            appSwipe = ((SwipeLayout) rootView.findViewById(ResourceHelper.getViewId(context, "sl_app")));
        }
        return appSwipe;
    }    
    public static View getRecomSwipe() {
        if (recomSwipe == null) {
            recomSwipe = ((SwipeLayout) rootView.findViewById(ResourceHelper.getViewId(context, "sl_recom")));
        }
        return recomSwipe;
    }
    
    public static View getCloseSwipe() {
        if (closeSwipe == null) {
            closeSwipe = ((CloseSwipe) rootView.findViewById(ResourceHelper.getViewId(context, "sl_close")));
        }
        return closeSwipe;
    }
    
    public static View getFuncSwipe() {
        if (funcSwipe == null) {
            funcSwipe = ((SwipeLayout) rootView.findViewById(ResourceHelper.getViewId(context, "sl_func")));
        }
        return funcSwipe;
    }
    
    public static View getSet1Swipe() {
        if (set1Swipe == null) {
            set1Swipe = ((SwipeLayout) rootView.findViewById(ResourceHelper.getViewId(context, "sl_set1")));
        }
        return set1Swipe;
    }
    
    public static View getSet2Swipe() {
        if (set2Swipe == null) {
            set2Swipe = ((SwipeLayout) rootView.findViewById(ResourceHelper.getViewId(context, "sl_set2")));
        }
        return set2Swipe;
    }
    
    public static View getNavView() {
        if (navView == null) {
            // Looked up by the id named nav inside rootView and cast to SwipeNav, so getRootView
            // must have run first.
            navView = (SwipeNav) rootView.findViewById(ResourceHelper.getViewId(context, "nav"));
        }
        return navView;
    }
    
    /**
     * Returns null for a position past the cached views; a negative position makes ArrayList.get
     * throw.
     */
    public View getAppItem(int position) {
        if(position < appViews.size()) {
            return appViews.get(position);
        } else {
            return null;
        }
    }
    
    /**
     * Rebinds cached item views and creates views for new positions.
     * @see RecommAdapter
     */
    public void setAppAdapter(RecommAdapter adapter) {
        // With 3 cached views and an adapter count of 5, views 0 to 2 are rebound with updateItem
        // and views 3 and 4 are created with getView. With a count of 2, views 0 and 1 are rebound
        // and view 2 stays cached, so getAppItem(2) still returns it.
        appAdapter = adapter;
        int count = appAdapter.adapter.getCount();
        int viewCount = appViews.size();
        for (int i = 0; i < count; i++)
        {
            if(i < viewCount) {
                View child = appViews.get(i);
                appAdapter.adapter.updateItem(child, i);
            } else {
                // getView is given no view to reuse and no parent.
                appViews.add(appAdapter.adapter.getView(i, null, null));   
            }
        }
    }
    
    /**
     * Rebinds cached item views and creates views for new positions.
     * @see AppShortcutGridAdapter2
     */
    public void setRecomAdapter(AppShortcutGridAdapter2 adapter) {
        // Same rebinding as setAppAdapter, but done through bindView on this adapter directly.
        recomAdapter = adapter;
        int count = recomAdapter.getCount();
        int viewCount = recomViews.size();
        for (int i = 0; i < count; i++)
        {
            if(i < viewCount) {
                View child = recomViews.get(i);
                recomAdapter.bindView(child, i);
            } else {
                recomViews.add(recomAdapter.getView(i, null, null));   
            }
        }   
    }
    
    public View getRecomItem(int position) {
        if(position < recomViews.size()) {
            return recomViews.get(position);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the cached list itself, not a copy, so changes made by the caller alter what
     * getRecomItem and setRecomAdapter see.
     */
    public ArrayList<View> getRecomViews() {
        return recomViews;
    }
    
    public View getFooterView() {
        if (footerView == null) {
            // Built once through the adapter's inner AppItemHolder class, so recomAdapter must be
            // set first; a later adapter does not rebuild it.
            footerView = recomAdapter.new AppItemHolder(context).bindAddItem();
        }
        return footerView;
    }
}
