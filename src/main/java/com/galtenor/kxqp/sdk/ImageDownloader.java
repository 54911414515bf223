/*
 * Fetches images over HTTP, either straight into a Bitmap sampled down to an ImageView's size, or
 * into a file with retries. On failure, downloadBitmap returns null and downloadFile returns false
 * instead of throwing.
 */
package com.galtenor.kxqp.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 负责图片下载的类。
 */
public class ImageDownloader {

	/** 下载图片 */
	public static Bitmap downloadBitmap(String url, ImageView imageView) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream());
			// Marking with the largest limit makes the buffered stream keep every byte read, so
			// reset can rewind for the second decode after the bounds pass.
			in.mark(Integer.MAX_VALUE);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);

			final ImageSizes.ImageSize imageViewSize = ImageSizes.getImageViewSize(imageView);
			options.inSampleSize = ImageSizes.calculateInSampleSize(options, 
					imageViewSize.width, imageViewSize.height);
			options.inJustDecodeBounds = false;
			// 重读InputStream
			in.reset();
			// Gives null if decoding fails; any exception also ends in the null return below.
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			urlConnection.disconnect();
			return bitmap;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/** 下载文件 */
	public static boolean downloadFile(String url, File file) {
		HttpURLConnection httpURLConnection = null;
		InputStream in = null;
		FileOutputStream out = null;
		// 已尝试次数，最多尝试 5 次
		int num = 0;
		// num++ < 5 holds for num 0 through 4, so there are at most five attempts, and a success
		// returns at once.
		while (num++ < 5) {
			try {
				httpURLConnection = (HttpURLConnection) new URL(url)
						.openConnection();
				// Each attempt allows 15 seconds for connecting and 15 for each read.
				httpURLConnection.setConnectTimeout(15000);
				httpURLConnection.setReadTimeout(15000);

				in = httpURLConnection.getInputStream();
				// Opening the stream truncates the file, so each retry rewrites it from the start.
				out = new FileOutputStream(file);
				byte[] chunk = new byte[512];
				int count = -1;
				while ((count = in.read(chunk)) != -1) {
					out.write(chunk, 0, count);
				}
				out.flush();
				// The finally block still closes both streams before the method returns.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return false;
	}

}
