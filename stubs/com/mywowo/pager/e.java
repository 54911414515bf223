// Stand-in for the WoWoViewPager library (com.mywowo.pager, not served): a translation animation
// from (fromX, fromY) by (dX, dY).
package com.mywowo.pager;

import android.view.View;

import com.mywowo.pager.a.af;

public class e extends PageAnimation {
    private final float fromX;
    private final float fromY;
    private final float dX;
    private final float dY;

    public e(int page, float startOffset, float endOffset, float fromX, float fromY, float dX,
            float dY, af ease, boolean reverse) {
        super(page, startOffset, endOffset, ease, reverse);
        this.fromX = fromX;
        this.fromY = fromY;
        this.dX = dX;
        this.dY = dY;
    }

    @Override
    void apply(View view, float progress) {
        view.setTranslationX(fromX + dX * progress);
        view.setTranslationY(fromY + dY * progress);
    }
}
