/*
 * Wraps Universal Image Loader. The first displayImage call configures the shared ImageLoader once
 * under a lock. Each call then builds display options with memory and disk caching and passes the
 * URL, view and listener to the loader, which downloads and decodes on its own threads.
 */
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
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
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
		// The lock makes sure two threads making the first call at the same time initialise the
		// loader only once.
		synchronized (mGetUserSync) {
			if (!once) {
				initImageLoader(c);
				once = true;
			}
		}

		// new Handler() binds to the calling thread's Looper, so callers must be on a thread that
		// has one (normally the main thread).
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false)
				.delayBeforeLoading(50)
				.cacheInMemory(true)
				.cacheOnDisk(true)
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
		// Decoding in memory is capped at 480x800, with 3 loader threads and a FIFO queue, a 2 MB
		// LRU memory cache, and a disk cache limited to 2 MB and 20 files named by URL hash code.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(4)
				.tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
				.memoryCache(
						new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				.diskCacheSize(2 * 1024 * 1024).diskCacheFileCount(20)
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(context))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		imageLoader = ImageLoader.getInstance();
		// init must run before any displayImage call on the singleton.
		imageLoader.init(config);
	}

}
