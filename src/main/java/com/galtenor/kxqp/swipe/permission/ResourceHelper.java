/*
 * Turns resource names into values at run time. Most lookups ask the context's Resources for a
 * name of one resource type in the context's own package, and give 0 or null when the name is not
 * found instead of throwing. View ids take a separate route through ResourceUtil.getResourceId.
 * The bitmap helpers draw a source bitmap or drawable into a new bitmap, scaled, masked to rounded
 * corners, rotated or rendered at a set size. The class keeps no state, so its calls can be made
 * in any order.
 */
package com.galtenor.kxqp.swipe.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galtenor.kxqp.ads.admob.ResourceUtil;

/**
 * Looks the app's resources up by name, so screens need no generated R ids, plus the bitmap
 * helpers the screens use on icons. A name that does not exist gives 0 or null.
 * Several names stand for one lookup; each hands on to the one that does the work.
 */
public final class ResourceHelper {

    /**
     * Private so the class is only used through its static methods.
     */
    private ResourceHelper() {
    }

    /**
     * Resources.getIdentifier gives 0 for a name it cannot find, and every caller below turns that
     * 0 into its own empty answer. The lookup is made in the package of the context passed in.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * View ids are the one lookup that does not use getIdentifier; getId, getResId, getIdRes and
     * getIdByName all come here, so a change to this route changes every one of them.
     */
    public static int getViewId(Context context, String name) {
        return ResourceUtil.getResourceId(context, name);
    }

    public static int getId(Context context, String name) {
        return getViewId(context, name);
    }

    public static int getResId(Context context, String name) {
        return getViewId(context, name);
    }

    public static int getIdRes(Context context, String name) {
        return getViewId(context, name);
    }

    public static int getIdByName(Context context, String name) {
        return getViewId(context, name);
    }

    /**
     * Gives null rather than an empty string for an unknown name; AdvFeaturesNavActivity tests
     * that null to fall back to adv_feature_0.
     */
    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        return id == 0 ? null : context.getString(id);
    }

    public static String getStringByName(Context context, String name) {
        return getString(context, name);
    }

    public static String getStringRes(Context context, String name) {
        return getString(context, name);
    }

    public static String getStringResource(Context context, String name) {
        return getString(context, name);
    }

    /** Dimension in whole pixels. */
    public static int getDimension(Context context, String name) {
        int id = getIdentifier(context, name, "dimen");
        // getDimensionPixelSize converts to pixels and rounds, so 16dp on a screen of density 2.0
        // gives 32; a missing name gives 0.
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    public static int getDimen(Context context, String name) {
        return getDimension(context, name);
    }

    public static int getDimenSize(Context context, String name) {
        return getDimension(context, name);
    }

    /** Inflates the layout with no parent. */
    public static View inflateLayout(Context context, String name) {
        int id = getIdentifier(context, name, "layout");
        // With no root, the layout_ attributes on the layout's root element make no LayoutParams;
        // setContentView(View), as the screens use it, still fills the window.
        return id == 0 ? null : LayoutInflater.from(context).inflate(id, null);
    }

    public static View getLayout(Context context, String name) {
        return inflateLayout(context, name);
    }

    public static View getLayoutView(Context context, String name) {
        return inflateLayout(context, name);
    }

    public static View inflateView(Context context, String name) {
        return inflateLayout(context, name);
    }

    public static View findLayout(Context context, String name) {
        return inflateLayout(context, name);
    }

    public static View findViewByName(Context context, String name) {
        return inflateLayout(context, name);
    }

    public static View getLayoutId(Context context, String name) {
        return inflateLayout(context, name);
    }

    /** Colour value. */
    public static int getColor(Context context, String name) {
        int id = getColorIdentifier(context, name);
        // A missing name gives 0, the same value as a fully transparent colour, so callers cannot
        // tell the two apart.
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    public static int getColorByName(Context context, String name) {
        return getColor(context, name);
    }

    /**
     * Gives the raw resource id, not the colour; 0 when the name is unknown.
     */
    public static int getColorIdentifier(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getColorId(Context context, String name) {
        return getColorIdentifier(context, name);
    }

    public static int getDrawableIdentifier(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getDrawableId(Context context, String name) {
        return getDrawableIdentifier(context, name);
    }

    /**
     * Gives the style's resource id; getStyle gives the same id, not a style object.
     */
    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getStyle(Context context, String name) {
        return getStyleId(context, name);
    }

    /** Decodes the drawable of that name. */
    public static Bitmap getBitmap(Context context, String name) {
        int id = getDrawableIdentifier(context, name);
        // decodeResource scales for the screen density of the drawable folder, so the bitmap size
        // can differ from the file's pixel size; a missing name gives null before any decoding.
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }

    public static Bitmap loadBitmap(Context context, String name) {
        return getBitmap(context, name);
    }

    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // The last argument turns on filtering, which smooths the result when it is scaled.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap resizeBitmap(Context context, Bitmap bitmap, int width, int height) {
        return scaleBitmap(context, bitmap, width, height);
    }

    /** A copy with corners rounded by the radii rx and ry in pixels. */
    public static Bitmap roundCorners(Bitmap bitmap, int rx, int ry) {
        if (bitmap == null) {
            return null;
        }
        // The output is always ARGB_8888 so it has an alpha channel for the transparent corners,
        // whatever the source's own config.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle is drawn first as a mask; with rx and ry both 50 on a 100 by 100
        // bitmap it is a full circle.
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rx, ry, paint);
        // SRC_IN keeps source pixels only where the mask already has alpha, so the mask must be
        // drawn before this mode is set or the corners stay square.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static Bitmap toRoundBitmap(Bitmap bitmap, int rx, int ry) {
        return roundCorners(bitmap, rx, ry);
    }

    public static Bitmap roundBitmap(Bitmap bitmap, int rx, int ry) {
        return roundCorners(bitmap, rx, ry);
    }

    public static Bitmap getRoundedBitmap(Bitmap bitmap, int rx, int ry) {
        return roundCorners(bitmap, rx, ry);
    }

    /** A copy turned clockwise by degrees. */
    public static Bitmap rotateBitmap(Context context, Bitmap bitmap, float degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // postRotate turns about the origin; createBitmap then shifts the result so it fits, so 90
        // degrees on a 200 by 100 bitmap gives 100 by 200.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Draws the drawable into a new width by height bitmap. */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A Drawable draws only inside its bounds, so they are set to the full new bitmap before
        // drawing; the drawable keeps these bounds afterwards.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Animation loadAnimation(Context context, String name) {
        int id = getIdentifier(context, name, "anim");
        // Gives null for an unknown name instead of the exception AnimationUtils throws for a bad
        // id.
        return id == 0 ? null : AnimationUtils.loadAnimation(context, id);
    }

    /** The app's font. No font file is named anywhere, so it is the system default. */
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getPrimaryTypeface(Context context) {
        return getTypeface(context);
    }

    public static Typeface getSecondaryTypeface(Context context) {
        return getTypeface(context);
    }

    /** The launcher icon of an installed package, null when it is not installed. */
    public static Drawable getAppIcon(String packageName, Context context) {
        try {
            // Reads the icon through PackageManager, so it works for any installed package, not
            // only this app.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getStatusBarHeight() {
        // Uses the framework's own resources, so the value is the system's status bar height in
        // pixels and needs no context.
        Resources system = Resources.getSystem();
        return system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android"));
    }
}
