/*
 * A navigation fragment: a horizontally scrolling row of images and a row of indicator dots, both
 * found by position inside the inflated ly_navigation layout. onCreateView gives each image and
 * dot its drawable by name, hands each dot to the scroll view's tabViews, and selects the first
 * dot. When the host activity implements FragmentProvider, tapping the last image replaces the
 * mainactivity container with the fragment it creates.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtenor.cloneapp.Versioning;

public class MyFragmentNav extends Fragment{
    private Activity activity;
    private MyHorizontalScrollView myScrollView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must match this shape. Child 0 is a MyHorizontalScrollView whose first child
        // holds only ImageViews, and child 1 holds only ImageView dots; any other shape fails the
        // casts.
        ViewGroup res = (ViewGroup) inflater.inflate(getResources()
                .getIdentifier("ly_navigation", "layout", getActivity().getPackageName()), null);

        myScrollView = (MyHorizontalScrollView) res.getChildAt(0);
        ViewGroup linDot = (ViewGroup) res.getChildAt(1);
        ViewGroup navigationLayout = (ViewGroup) myScrollView.getChildAt(0);
        for (int i = 0; i < navigationLayout.getChildCount(); i++) {
            ImageView ivTemp = (ImageView) navigationLayout.getChildAt(i);
            // Drawables are matched from 1: the first image gets navigation1 and the third gets
            // navigation3. If a drawable is missing, that image keeps its current background.
            int resourceId = activity.getResources().getIdentifier("navigation" + (i + 1), "drawable", activity.getPackageName());
            if (resourceId > 0) {
                Versioning.setBackgroundDrawable(resourceId, ivTemp, activity.getResources());
            }
        }
        for (int i = 0; i < linDot.getChildCount(); i++) {
            ImageView ivTemp = (ImageView) linDot.getChildAt(i);
            int resourceId = activity.getResources().getIdentifier("dr_dot", "drawable", activity.getPackageName());
            if (resourceId > 0) {
                ivTemp.setImageDrawable(activity.getResources().getDrawable(resourceId));
            }
            // Dots are added in child order, so index i in tabViews is dot i.
            myScrollView.tabViews.add(linDot.getChildAt(i));
        }
        linDot.getChildAt(0).setSelected(true);
        if (activity instanceof FragmentProvider){
	        // Only the last image navigates. replace removes the fragments currently in the
	        // mainactivity container, then adds the new one.
	        navigationLayout.getChildAt(navigationLayout.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                getActivity()
	                        .getSupportFragmentManager()
	                        .beginTransaction()
	                        .replace(getResources().getIdentifier("mainactivity",
	                                                "id", getActivity().getPackageName()),
	                                ((FragmentProvider)activity).createFragment()).commit();
	            }
	        });
        }
        return res;
    }
    
    /**
     * Implemented by a host activity to supply the fragment shown when the last navigation image
     * is tapped.
     */
    public interface FragmentProvider {
		Fragment createFragment();
	}
}
