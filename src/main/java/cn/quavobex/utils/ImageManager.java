/*
 * Loads local image files into ImageViews without blocking the main thread. displayImage checks an
 * LRU cache keyed by path and target size; on a miss it queues a decode on a two-thread pool. The
 * decoded bitmap is posted back to the main thread, cached, and shown only if the view's latest
 * request still matches. The cache and the request map are touched only on the main thread, so
 * they need no locking.
 */
package cn.quavobex.utils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Shows local image files in ImageViews: the placeholder at once, then the file decoded on a
 * background thread, scaled down to about the asked size, and kept in a memory cache. A view that
 * was asked for another path meanwhile (a recycled list row) keeps the newer one.
 */
public class ImageManager {

	/**
	 * Built once from the application context; only the screen width is read from that context.
	 */
	private static ImageManager instance;

	private LruCache<String, Bitmap> mCache;
	/**
	 * Two decoding threads; further requests wait in the pool's queue.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	/**
	 * Delivers decoded bitmaps on the main thread, where it is allowed to touch views.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/** The path each view was last asked to show. */
	private Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();
	private int mScreenWidth;

	public static synchronized ImageManager from(Context context) {
		if (instance == null) {
			instance = new ImageManager(context.getApplicationContext());
		}
		return instance;
	}

	private ImageManager(Context context) {
		mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// The cache holds an eighth of the heap limit, counted in bytes through sizeOf; for
		// example, a 64 MB limit gives 8 MB of bitmaps.
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Bytes per row times the number of rows: a 100 by 100 ARGB_8888 bitmap counts as
				// 40,000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/** Must be called on the main thread. A width or height of 0 or less means the screen width. */
	public void displayImage(final ImageView imageView, final String localPath, int placeholder,
			int width, int height) {
		final int w = width > 0 ? width : mScreenWidth;
		// Both sides fall back to the screen width, so an unsized request decodes as if for a
		// square as wide as the screen.
		final int h = height > 0 ? height : mScreenWidth;
		// The size is part of the key, so one file requested at two sizes is decoded and cached
		// twice.
		final String key = localPath + "#" + w + "x" + h;
		// The key is recorded before the cache check, so an earlier, slower load for this view
		// will find itself out of date.
		mRequests.put(imageView, key);
		Bitmap cached = mCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// The placeholder stays if the file cannot be decoded, because a null bitmap posts
		// nothing.
		imageView.setImageResource(placeholder);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(localPath, w, h);
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The bitmap is cached even when the view has moved on, so the next
						// request for this key is served at once.
						mCache.put(key, bitmap);
						// A recycled view that was asked for another key in the meantime keeps
						// that newer image.
						if (key.equals(mRequests.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** Decodes the file with the largest power-of-two reduction that keeps it at least w by h. */
	private static Bitmap decode(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Reading the bounds failed, because the file is missing or is not an image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example: 4000 by 3000 for a 500 by 500 target doubles to 4 (1000 by 750) and stops
		// there, because 8 would give 500 by 375.
		while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		// New options turn inJustDecodeBounds off, so this time the pixels are decoded.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
