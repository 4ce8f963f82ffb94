package cn.quavobex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the frames in bitmaps one after another, every 200 ms, from a background thread that posts
 * each frame to the UI thread.
 */
public class CycleImageButton extends ImageView {

	private Bitmap cBitmap;
	private Bitmap[] bitmaps;
	private int bitmap_index;
	private Handler uiHandler = new Handler();
	private Thread thread;

	public CycleImageButton(Context context) {
		super(context);
	}

	public CycleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CycleImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * setBitmaps must have been given a non-empty array first. A second start while the thread is
	 * alive throws, so call stop before restarting.
	 */
	public void start() {
		if (thread != null && thread.isAlive()) {
			throw new IllegalStateException("Thread is running, please stop first!");
		}
		thread = new Thread() {
			private boolean running = true;

			@Override
			public void run() {
				try {
					while (running) {
						decodeBitmap();
						sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// After stop, the view returns to the first frame. The index is reset on the UI
					// thread, before the frame posted next is read.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							bitmap_index = 0;
						}
					});
					decodeBitmap();
				}

			};

			@Override
			public void interrupt() {
				// Clearing running ends the loop, and super.interrupt wakes sleep, whose exception
				// lands in the catch above.
				running = false;
				super.interrupt();
			}
		};
		thread.start();
	}

	private void decodeBitmap() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The frame is read on the UI thread, which alone moves the index and sets the
				// frames, so the index always fits the array it reads.
				cBitmap = bitmaps[bitmap_index];
				setImageBitmap(cBitmap);
				postInvalidate();
				// The index advances on the UI thread after each frame is shown, wrapping to 0
				// after the last.
				bitmap_index++;
				if (bitmap_index > bitmaps.length - 1) {
					bitmap_index = 0;
				}
			}
		});
	}

	public void stop() {
		try {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Exception e) {
		}
		thread = null;
	}

	public void setBitmaps(Bitmap[] bitmaps) {
		this.bitmaps = bitmaps;
		bitmap_index = 0;
		decodeBitmap();
	}

}
