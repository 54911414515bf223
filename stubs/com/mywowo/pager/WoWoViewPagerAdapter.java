// Stand-in for the WoWoViewPager library (com.mywowo.pager, not served): a given number of empty,
// see-through pages, so that the views behind the pager show and move.
package com.mywowo.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WoWoViewPagerAdapter extends FragmentPagerAdapter {
    private int count;

    public WoWoViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void a(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        return new EmptyPage();
    }

    public static class EmptyPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(inflater.getContext());
        }
    }
}
