// Stand-in for the WoWoViewPager library (com.mywowo.pager, not served): the animations of one
// view, played as the pager scrolls.
package com.mywowo.pager;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class b {
    final View view;
    private final List<PageAnimation> animations = new ArrayList<PageAnimation>();

    public b(View view) {
        this.view = view;
    }

    public void a(PageAnimation animation) {
        animations.add(animation);
    }

    /**
     * Pages already passed show their end state, the page being left plays at the offset, later
     * pages wait; a later page's animation wins over an earlier one's.
     */
    void play(int position, float offset) {
        if (view == null) {
            return;
        }
        for (int page = 0; page <= position; page++) {
            for (PageAnimation animation : animations) {
                if (animation.page == page) {
                    animation.play(view, page < position ? 1 : offset);
                }
            }
        }
    }
}
