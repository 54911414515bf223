/*
 * Builds the share page's view tree in code. The constructor nests a centred row holding the icon
 * inside a container, and the public fields let callers reach each layer directly, for example to
 * set the icon image or a click listener.
 */
package com.galtenor.kxqp.ui.splash;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 轮播中的分享页: shareButton 为页面 (含分享图标 shareIcon), container 为其外层.
 */
public class ShareBannerView {
    public FrameLayout container;
    public LinearLayout shareButton;
    public ImageView shareIcon;

    public ShareBannerView(Context context) {
        container = new FrameLayout(context);
        shareButton = new LinearLayout(context);
        shareButton.setGravity(Gravity.CENTER);
        shareIcon = new ImageView(context);
        // The icon keeps its own size, and the CENTER gravity set just above places it in the
        // middle of the row.
        shareButton.addView(shareIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The row fills the container in both directions, so it covers the whole page area.
        container.addView(shareButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
