// Stand-in for the ease types of the WoWoViewPager library (com.mywowo.pager, not served).
package com.mywowo.pager.a;

/** Ease curves that map a linear progress 0..1 to the shown progress. */
public enum af {
    EaseInSine;

    public float ease(float t) {
        return (float) (1 - Math.cos(t * Math.PI / 2));
    }
}
