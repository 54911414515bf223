/*
 * Null-tolerant helpers for views looked up by resource name. findView resolves an id through
 * ResourceHelper and searches an Activity or a parent view. Each setter applies a color, drawable
 * or text only when the view is non-null, and otherwise logs the caller's errTips so the missing
 * view can be traced.
 */
package com.galtenor.kxqp.ui.common;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * @Descrpition view通用方法
 */
public class ViewUtils {

  /**
   * Returns null for a null activity. The result is cast to whatever T the caller expects, so a
   * wrong type fails at the call site with ClassCastException.
   */
  public static <T extends View> T findView(String name, Activity activity){
    return activity != null ? activity.findViewById(ResourceHelper.getViewId(activity, name)) : null;
  }

  public static <T extends View> T findView(String name, View parent){
    return parent != null ? parent.findViewById(ResourceHelper.getViewId(parent.getContext(), name)) : null;
  }

  public static void setBgColor(View view, int color, String errTips){
    if (view != null){
      view.setBackgroundColor(color);
    }else {
      Log.e("ViewUtils", "setBgColor: view==null:" + errTips);
    }
  }

  public static void setBgDrawable(View view, Drawable drawable, String errTips){
    if (view != null){
      // setBackground exists from Jelly Bean on; earlier versions only have setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        view.setBackground(drawable);
      } else {
        view.setBackgroundDrawable(drawable);
      }
    }else {
      Log.e("ViewUtils", "setBgDrawable: view==null:" + errTips);
    }
  }

  public static void setImageSrc(ImageView view, Drawable drawable, String errTips){
    if (view != null){
      view.setImageDrawable(drawable);
    }else {
      Log.e("ViewUtils", "setImageSrc: imageView==null:" + errTips);
    }
  }

  public static void setTextColor(TextView view, int color, String errTips){
    if (view != null){
      view.setTextColor(color);
    }else {
      Log.e("ViewUtils", "setTextColor: view==null:" + errTips);
    }
  }

  public static void setText(TextView view, String txt, String errTips){
    if (view != null){
      view.setText(txt);
    }else {
      Log.e("ViewUtils", "setText: view==null:" + errTips);
    }
  }
}
