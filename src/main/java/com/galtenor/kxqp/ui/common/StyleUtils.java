/*
 * Resolves colors, drawables, resource ids and views by name with a theme variant. Each lookup
 * first tries the name with the style suffix appended, and falls back to the bare name when the
 * suffixed id is 0 or the view is null. The suffix is one static value, so setStyleSuffix changes
 * the results of every later call in the process.
 */
package com.galtenor.kxqp.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * @Descrpition 皮肤通用方法
 */
public class StyleUtils {

  /**
   * Appended to every resource name looked up here and shared by all callers.
   */
  private static String styleSuffix = "";

  /**
   * An id of 0 means the resource was not found. The method then logs and returns 0, which as an
   * ARGB color is fully transparent, instead of throwing.
   */
  public static int getColor2(Context context, int colorId){
    int color = 0;
    if (colorId != 0) {
      color = context.getResources().getColor(colorId);
    } else {
      Log.e("Style", "getColor: no exist " + colorId);
    }
    return color;
  }

  /**
   * 获取颜色值（优先读取当前主题资源Id, 若不存在则尝试获取默认主题资源id）
   */
  public static int getColorByName(Context context, String colorName) {
    // Example: with suffix "_night", "home_full_bg" is looked up as "home_full_bg_night" first,
    // and only if that id is 0 as "home_full_bg".
    int colorId = ResourceHelper.getColorIdentifier(context, colorName + getStyleSuffix());
   if (colorId == 0){
     colorId = ResourceHelper.getColorIdentifier(context, colorName);
   }

    return getColor2(context, colorId);
  }

  public static String getStyleSuffix() {
    return styleSuffix;
  }

  public static void setStyleSuffix(String styleSuffix) {
    StyleUtils.styleSuffix = styleSuffix;
  }

  /**
   * For id 0 this returns a transparent ColorDrawable, so a missing resource yields an invisible
   * drawable rather than null.
   */
  public static Drawable getDrawable2(Context context, int drawableId){
    Drawable drawable = null;
    if (drawableId != 0) {
      // The overload taking a Theme exists from Lollipop on and is given a null theme; older
      // versions only have the one-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        drawable = context.getResources().getDrawable(drawableId, null);
      } else {
        drawable = context.getResources().getDrawable(drawableId);
      }
    } else {
      Log.e("Style", "getDrawable: no exist " + drawableId);
      drawable = new ColorDrawable(Color.TRANSPARENT);
    }
    return drawable;
  }

  /**
   * 获取Drawable（优先读取当前主题资源Id, 若不存在则尝试获取默认主题资源id）
   * @param drawableName 资源名
   */
  public static Drawable getDrawableByName(Context context, String drawableName) {
    int drawableId = ResourceHelper.getDrawableIdentifier(context, drawableName + getStyleSuffix());

    if (drawableId == 0){
        drawableId = ResourceHelper.getDrawableIdentifier(context, drawableName);
    }

    return getDrawable2(context, drawableId);
  }

  /**
   * 通过id获取View（优先读取当前主题资源Id, 若不存在则尝试获取默认主题资源id）
   * @param name 资源名
   */
  public static View findView(Context context, String name) {
    View view = ResourceHelper.findViewByName(context, name + StyleUtils.getStyleSuffix());

    if (view == null) {
      view = ResourceHelper.findViewByName(context, name);
    }

    return view;
  }

  /**
   * Same suffix-then-bare lookup as getDrawableByName, but it returns the id; 0 means neither name
   * exists.
   */
  public static int getDrawableId(Context context, String drawableName){
    int drawableId = ResourceHelper.getDrawableIdentifier(context, drawableName + StyleUtils.getStyleSuffix());

    if (drawableId == 0){
      drawableId = ResourceHelper.getDrawableIdentifier(context, drawableName);
    }

    return drawableId;
  }

  public static int getColorId(Context context, String name){
    int colorId = ResourceHelper.getColorIdentifier(context, name + StyleUtils.getStyleSuffix());

    if (colorId == 0){
      colorId = ResourceHelper.getColorIdentifier(context, name);
    }

    return colorId;
  }
}
