// Stand-in for the WoWoViewPager library (com.mywowo.pager, not served): one animation of a view
// while the pager scrolls off one page.
package com.mywowo.pager;

import android.view.View;

import com.mywowo.pager.a.af;

public abstract class PageAnimation {
    final int page;
    private final float startOffset;
    private final float endOffset;
    private final af ease;
    private final boolean reverse;

    PageAnimation(int page, float startOffset, float endOffset, af ease, boolean reverse) {
        this.page = page;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.ease = ease;
        this.reverse = reverse;
    }

    /**
     * Shows the state at pager offset {@code offset} (0..1) while it scrolls from {@code page} to
     * the next one; before startOffset it is the start state, from endOffset on the end state.
     */
    void play(View view, float offset) {
        float t = endOffset <= startOffset ? (offset >= endOffset ? 1 : 0)
                : Math.max(0, Math.min(1, (offset - startOffset) / (endOffset - startOffset)));
        float p = ease.ease(t);
        apply(view, reverse ? 1 - p : p);
    }

    abstract void apply(View view, float progress);
}
