package com.galtenor.kxqp.swipe;

import android.widget.ImageView;

/**
 * Tags of the swipe screens' item views.
 */
public class ItemHolder {

    /** The tag of an item whose icon view shows a bitmap of its own, released with the screen. */
    public static class IconHolder {
        public ImageView icon;
    }
}
