package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.c.a;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 使用ImageLoader加载图片的工具
 */
public class ImageLoaderUtil {

	private static ImageLoader imageLoader;

	static boolean once = false;
	private static Object mGetUserSync = new Object();
	
	public static void displayImage(Context c, String url, ImageView img,
									ImageLoadingListener imageLoadingListener, int width, int height, int radius) {
		synchronized (mGetUserSync) {
			if (!once) {
				initImageLoader(c);
				once = true;
			}
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.a(false)
				.a(50)
				.b(true)
				.c(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.handler(new Handler())
				.build();

		imageLoader.displayImage(url, img, options,
				imageLoadingListener);
	}


	private static void initImageLoader(Context context) {
		if(context == null)
			return;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(480, 800)
				.a(3)
				.b(4)
				.tasksProcessingOrder(QueueProcessingType.FIFO).a()
				.a(
						new com.nostra13.universalimageloader.a.b.a.b(2 * 1024 * 1024))
				.c(2 * 1024 * 1024).d(13)
				.e(2 * 1024 * 1024).f(20)
				.a(new com.nostra13.universalimageloader.a.a.b.b())
				.a(new a(context))
				.a(DisplayImageOptions.createSimple()).b()
				.build();
		// Initialize ImageLoader with configuration.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

}
