// Stand-in for the WoWoViewPager library (com.mywowo.pager, not served): an alpha animation.
package com.mywowo.pager;

import android.view.View;

import com.mywowo.pager.a.af;

public class c extends PageAnimation {
    private final float fromAlpha;
    private final float toAlpha;

    public c(int page, float startOffset, float endOffset, float fromAlpha, float toAlpha,
            af ease, boolean reverse) {
        super(page, startOffset, endOffset, ease, reverse);
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    @Override
    void apply(View view, float progress) {
        view.setAlpha(fromAlpha + (toAlpha - fromAlpha) * progress);
    }
}
