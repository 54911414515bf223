/*
 * Loads bitmaps into ImageViews asynchronously, using a memory LRU cache and an optional disk
 * cache named by the MD5 of the URL. A display request is first checked against memory. On a miss,
 * a load task is queued and a message is posted to a Looper thread, which takes one task per
 * message in FIFO or LIFO order and runs it on a fixed pool. A semaphore with one permit per pool
 * thread blocks that Looper thread while all pool threads are busy, and each task returns its
 * permit when it ends. Results travel back through a Handler on the thread that first called
 * display, which applies a bitmap only if the view's tag still matches the URL.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * 图片异步展示类 ，支持内存缓存、磁盘缓存
 * 
 * @see 磁盘缓存路径为
 *      {cacheDir}/{md5(圖片URL)}，原始图片，未经裁剪
 * @see 使用单例模式
 */
public class ImageDisplayer {

    private Thread loaderThread;
    private LruCache<String, Bitmap> memoryCache;
    private ExecutorService executor;
    /**
     * Shared by addTask and getNextTask, which are both synchronized on this instance.
     */
    private LinkedList<Runnable> taskQueue;
    /**
     * Starts with one permit per pool thread. The loader thread takes a permit after each execute,
     * and the task returns it in its finally block.
     */
    private Semaphore poolSemaphore; // 线程池闸
    private Handler resultHandler; // 在主线程中执行任务
    private Handler taskHandler; // 在子线程执行任务
    /**
     * Starts with zero permits. The loader thread releases one once taskHandler exists, which lets
     * a waiting addTask continue.
     */
    private Semaphore handlerReady = new Semaphore(0); // taskHandler初始化完成信号量
    private static ImageDisplayer instance; // 单例

    private Context context;
    private boolean diskCacheEnabled = true; // 是否将文件存储进磁盘
    public enum LoadOrder {
        FIFO, LIFO
    }
    private LoadOrder loadOrder = LoadOrder.LIFO;

    /**
     * These only label messages, and neither handler reads msg.what. For example, 9 wraps to
     * (9+1)%10 = 0.
     */
    private static int sendCounter = 0; // 结果消息编号，在 0 到 9 之间循环
    private static int taskCounter = 0; // 任务消息编号，在 0 到 9 之间循环

    /** 单例模式 */
    private ImageDisplayer(int threadCount, LoadOrder type) {
        init(threadCount, type);
    }

    public static ImageDisplayer getInstance() {
        if (instance == null) {
            synchronized (ImageDisplayer.class) {
                if (instance == null) {
                    // Three pool threads, with the newest request loaded first.
                    instance = new ImageDisplayer(3, LoadOrder.LIFO);
                }
            }
        }
        return instance;
    }

    /** 在子线程中要执行的任务 */
    private Runnable createLoadTask(final String key, final ImageView view, final boolean useDiskCache,
            final boolean isRounded) {

        return new Runnable() {

            @Override
            public void run() {
                try {
                Bitmap bitmap = null;

                if (useDiskCache) {
                    // Here the key is a URL, and the cache file is named by its hex MD5.
                    File cache = getCacheFile(view.getContext(), md5(key));

                    // 避免重复下载文件
                    if (cache.exists()) {
                        Log.e("ImageLoader", "find image :" + key + " in disk cache .");
                        bitmap = decodeForView(cache.getAbsolutePath(), view);
                    }
                    // 不存在路径存储，则重新获取并存储到指定路径
                    else if (diskCacheEnabled) {
                        // If the download fails, bitmap stays null, so it is not cached and the
                        // result handler ignores it.
                        if (ImageDownloader.downloadFile(key, cache)) {
                            Log.e("ImageLoader", "download image :" + key + " to disk cache . path is "
                                    + cache.getAbsolutePath());
                            bitmap = decodeForView(cache.getAbsolutePath(), view);
                        }
                    }
                    // 不存储到磁盘时，直接下载到内存中
                    else {
                        Log.e("ImageLoader", "load image :" + key + " to memory.");
                        bitmap = ImageDownloader.downloadBitmap(key, view);
                    }
                } else {
                    // Without disk caching, the key is treated as a local file path and decoded
                    // directly, never downloaded.
                    bitmap = decodeForView(key, view);
                }

                // 结果存储到内存中
                putToMemory(key, bitmap);

                // Sent even when bitmap is null; the result handler then leaves the view
                // unchanged.
                sendResult(key, view, bitmap, isRounded);
                } finally {
                // Runs even if loading throws, so a failed task still frees its pool slot for the
                // loader thread.
                poolSemaphore.release();
                }
            }
        };
    }

    private Bitmap decodeForView(String filePath, ImageView view) {

        // Decodes at a sample size matched to the view's measured, layout, max or screen size
        // instead of at full resolution.
        final ImageSizes.ImageSize imageViewSize = ImageSizes.getImageViewSize(view);

        return decodeSampledBitmap(filePath, imageViewSize.width, imageViewSize.height);
    }

    /** 初始化工作 */
    private void init(int threadCount, LoadOrder type) {
        // The loader thread starts before the pool and semaphores are created. Its handler uses
        // them only when a message from addTask arrives.
        startLoaderThread();
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The cache holds an eighth of the heap limit, in bytes. A 256 MB limit gives 32 MB, and a
        // 100x100 ARGB_8888 bitmap counts as 400 * 100 = 40000 bytes.
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                // Measured in bytes, so it matches the byte-based capacity.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }
        };

        executor = Executors.newFixedThreadPool(threadCount);
        taskQueue = new LinkedList<Runnable>();
        loadOrder = type;
        poolSemaphore = new Semaphore(threadCount);
    }

    /** 任务同步添加到缓存列表中 */
    private synchronized void addTask(Runnable runnable) {
        taskQueue.add(runnable);
        try {
            if (taskHandler == null) {
                // A caller can find taskHandler null only before the loader thread has created it,
                // and it waits here. The task is already queued, so it is not lost.
                handlerReady.acquire();
            }
        } catch (InterruptedException e) {
        }
        taskCounter = (taskCounter + 1) % 10;
        // One message is sent per queued task, and each message dequeues exactly one task.
        taskHandler.sendEmptyMessage(taskCounter);
    }

    /** 将获取到的结果发送到主线程 */
    private void sendResult(final String key, final ImageView view, final Bitmap bitmap, final boolean isRounded) {
        sendCounter = (sendCounter + 1) % 10;
        Message message = resultHandler.obtainMessage(sendCounter);
        ImageMessage imgMsg = new ImageMessage();
        imgMsg.bitmap = bitmap;
        imgMsg.key = key;
        imgMsg.view = view;
        message.obj = imgMsg;
        // arg1 0 marks a rounded image and 1 a plain one; the result handler reads it back the
        // same way.
        message.arg1 = isRounded ? 0 : 1;
        resultHandler.sendMessage(message);
    }

    /** 启动后台线程，从任务队列中取出任务交给线程池执行 */
    private void startLoaderThread() {
        loaderThread = new Thread() {

            @Override
            public void run() {
                // Gives this thread a Looper, so taskHandler's messages are handled here one at a
                // time.
                Looper.prepare();
                taskHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        // 执行线程池中的线程
                        executor.execute(getNextTask());
                        try {
                            // The permit is taken after submitting, so once all permits are held
                            // this thread blocks and later messages wait. Under LIFO, the next
                            // message then picks whatever was queued last.
                            poolSemaphore.acquire();
                        } catch (InterruptedException e) {
                        }
                    }
                };
                // taskHandler 已创建，通知等待中的 addTask
                handlerReady.release();
                Looper.loop();
            }
        };

        loaderThread.start();
    }

    /** 按加载顺序从缓存列表中取出任务 */
    private synchronized Runnable getNextTask() {
        Runnable task = null;
        if (loadOrder == LoadOrder.FIFO) {
            // With a queue of A, B, C, FIFO takes A and LIFO takes C.
            task = taskQueue.removeFirst();
        } else if (loadOrder == LoadOrder.LIFO) {
            task = taskQueue.removeLast();
        }
        return task;

    }

    protected Bitmap decodeSampledBitmap(String filePath, int targetWidth, int targetHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds into options, without allocating pixels; the
        // second pass decodes using the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = ImageSizes.calculateInSampleSize(options, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * 获取当前缓存文件，缓存路径
     * 
     * @see 外卡已挂载时优先存储到外卡缓存目录，否则使用内部缓存目录
     * @see 如果对应的缓存目录返回null，则使用
     *      {应用目录}/game_res/3rd/icon/
     * 
     * @return 文件File对象
     */
    public File getCacheFile(Context context, String path) {

        String filePath = null;
        boolean isExternalStorageWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isExternalStorageWritable) {
            if (context.getExternalCacheDir() != null) {
                filePath = context.getExternalCacheDir().getPath();
            } else {
                VersionManager vm = VersionManager.getInstance();
                vm.setContext(context);
                filePath = vm.getExternalAppDir() + "game_res/3rd/icon/";
            }
        } else {
            if (context.getCacheDir() != null) {
                filePath = context.getCacheDir().getPath();
            } else {
                VersionManager vm = VersionManager.getInstance();
                vm.setContext(context);
                filePath = vm.getExternalAppDir() + "game_res/3rd/icon/";
            }
        }

        // The file name is the MD5 hex of the URL, so the same URL maps to the same file across
        // runs.
        filePath += File.separator + path;

        return new File(filePath);
    }

    public String md5(String str) {
        MessageDigest md5 = null;
        String result = null;
        try {
            // Algorithm names are case-insensitive for MessageDigest. If the algorithm is
            // unavailable, the result is null.
            md5 = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset.
            byte[] digest = md5.digest(str.getBytes());
            result = bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String bytesToHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xFF turns a negative byte into 0-255, so -1 gives "ff". A value such
            // as 10 gives "a" and is padded to "0a", which makes each byte two characters, 32 for
            // an MD5.
            String str = Integer.toHexString(b & 0xFF);
            if (str.length() == 1) {
                str = "0" + str;
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * 获取指定图片，并存储在对应的组件ImageView中 支持磁盘缓存
     * 
     * @see 优先从内存缓存中读取，如内存缓存中不存在，启动异步线程从磁盘缓存文件夹中读取，如磁盘也未命中，启动异步线程去读取网络中图片
     * 
     * @param context
     * @param url
     * @param imageView
     * @param useDiskCache
     *            是否启用磁盘缓存
     */
    public void display(Context context, String url, ImageView imageView, boolean useDiskCache) {
        // Images shown through display are rounded.
        displayWithOptions(context, url, imageView, useDiskCache, true);
}

    public void displayWithOptions(Context context, String url, ImageView imageView, boolean useDiskCache,
                                   boolean isRounded) {
            this.context = context;
            // The tag holds the latest URL requested for this view, and a result for an older URL
            // is dropped when it arrives.
            imageView.setTag(url);
            if (resultHandler == null) {
                // Created once, on the Looper of the thread that makes the first call. It captures
                // that first call's context parameter for the resources used in every later
                // result.
                resultHandler = new Handler() { // 创建在主线程执行任务的handler

                    @Override
                    public void handleMessage(Message msg) {
                        ImageMessage imgMsg = (ImageMessage) msg.obj;
                        Bitmap bitmap = imgMsg.bitmap;
                        ImageView imageView = imgMsg.view;
                        String key = imgMsg.key;
                        boolean isRounded = (msg.arg1 == 0) ? true : false;
                        // The tag comparison keeps stale bitmaps off a view that was reused for
                        // another URL.
                        if (imageView.getTag().toString().equals(key) && bitmap != null) {
                            // 是否为圆角图片
                            if (isRounded) {
                                // Rounding scales the bitmap to a square of the w_app dimension
                                // and rounds its corners by round_radius. The memory cache keeps
                                // the unrounded bitmap.
                                int width = ResourceHelper.getDimenSize(context, "w_app");
                                Bitmap scaleBitmap = ResourceHelper.scaleBitmap(context, bitmap, width, width);
                                int radius = ResourceHelper.getDimenSize(context, "round_radius");
                                bitmap = ResourceHelper.roundBitmap(scaleBitmap, radius, radius);
                            }
                            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                            // setBackground exists only from API 16, so older devices use
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT >= 16) {
                                imageView.setBackground(null);
                            } else {
                                imageView.setBackgroundDrawable(null);
                            }
                        }
                    }
                };
            }

            Bitmap bitmap = getFromMemory(url);
            if (bitmap != null) {
                // A cache hit also goes through the result handler rather than being set directly,
                // so rounding and the tag check apply the same way.
                sendResult(url, imageView, bitmap, isRounded);
            } else {
                addTask(createLoadTask(url, imageView, useDiskCache, isRounded));
            }
    }

    /** 暂时缓存到内存中 */
    protected void putToMemory(String url, Bitmap bitmap) {
        // The first bitmap stored for a URL is kept, and a null bitmap is never cached.
        if (getFromMemory(url) == null && bitmap != null) {
            memoryCache.put(url, bitmap);
        }
    }

    public Bitmap getFromMemory(final String url) {
        if (memoryCache != null) {
            return memoryCache.get(url);
        }
        return null;
    }

    /**
     * Carries the bitmap, target view and URL from a pool thread to the result handler.
     */
    private class ImageMessage {
        Bitmap bitmap;
        ImageView view;
        String key;
    }
}
