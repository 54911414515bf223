/*
 * Works out decoding targets. getImageViewSize finds a view's display size through a chain of
 * fallbacks, and calculateInSampleSize turns the source and target sizes into a BitmapFactory
 * sample factor.
 */
package com.galtenor.kxqp.sdk;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;

/**
 * 图片尺寸计算工具类
 */
public class ImageSizes {

    /** 计算图片缩小的倍数，图片不超过目标尺寸时返回 1 */
    public static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        int inWidth = options.outWidth;
        int inHeight = options.outHeight;

        int inSampleSize = 1; // 初始化缩放倍数
        // For 1000x500 into 300x300, the ratios are 3.33 and 1.67, which round to 3 and 2, so the
        // factor is 3. Rounding can give a result smaller than the target: 450 into 300 is 1.5,
        // rounded to 2, for 225.
        if (inWidth > targetWidth || inHeight > targetHeight) {
            float widthMore = (float) inWidth / (float) targetWidth;
            float heightMore = (float) inHeight / (float) targetHeight;
            inSampleSize = Math.max(Math.round(widthMore), Math.round(heightMore));
        }
        return inSampleSize;
    }

    /** 通过反射读取 ImageView 的 int 字段，非正数或读取失败时返回 0 */
    private static int getFieldValue(Object object, String fieldName) {
        int result = 0;
        try {
            // Reads a field declared on ImageView itself, so the object must be an ImageView; any
            // lookup or access failure gives 0.
            final Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            final int value = field.getInt(object);
            // Integer.MAX_VALUE is rejected along with non-positive values, so the caller falls
            // through to the screen size.
            if (value > 0 && value < Integer.MAX_VALUE) {
                result = value;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /** 获取ImageView的显示尺寸 */
    public static ImageSize getImageViewSize(ImageView imageView) {
        final ImageSize imageSize = new ImageSize();
        final DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();

        int width = imageView.getWidth();
        int height = imageView.getHeight();

        // 依次尝试实际尺寸、布局参数、最大尺寸，最后使用屏幕尺寸
        if (width <= 0)
            width = params.width;
        // MATCH_PARENT and WRAP_CONTENT are negative and fall through, so an unmeasured
        // wrap-content view with no max gets the screen width.
        if (width <= 0)
            width = getFieldValue(imageView, "mMaxWidth");
        if (width <= 0)
            width = displayMetrics.widthPixels;
        if (height <= 0)
            height = params.height;
        if (height <= 0)
            height = getFieldValue(imageView, "mMaxHeight");
        if (height <= 0)
            height = displayMetrics.heightPixels;
        imageSize.width = width;
        imageSize.height = height;

        return imageSize;
    }

    /** ImageView 的宽高 */
    public static class ImageSize {
        /**
         * Package-private; ImageDisplayer and ImageDownloader read these fields directly.
         */
        int width;
        int height;
    }

}
