/*
 * Thin overloads that resolve a drawable id through a Context or Resources and pass the result to
 * ViewUtils.setBgDrawable with the tag "Versioning".
 */
package com.galtenor.cloneapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.galtenor.kxqp.ui.common.ViewUtils;

/**
 * Sets a view's background from a drawable id or a drawable (null clears it).
 */
public class Versioning {

    public static void setBackgroundDrawable(int resId, View view, Context context) {
        setBackgroundDrawable(resId, view, context.getResources());
    }

    public static void setBackgroundDrawable(int resId, View view, Resources resources) {
        // getDrawable throws Resources.NotFoundException for an unknown id.
        setBackground(view, resources.getDrawable(resId));
    }

    public static void setBackground(View view, Drawable drawable) {
        ViewUtils.setBgDrawable(view, drawable, "Versioning");
    }
}
