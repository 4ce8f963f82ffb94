/*
 * Handles the whole picture flow for one image slot. A pick spans two calls: startForResult sets
 * mWaitingResult and, for the camera, mCameraUri, and a later onActivityResult reads both and
 * clears the wait. The picture is turned into a file in the cache folder and sent as a multipart
 * POST. One static background thread does this for every instance, so uploads from several views
 * run one after another. Results come back through a Handler on the main looper.
 */
package cn.quavobex.view;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.quavobex.BaseFragment;
import cn.quavobex.QuavobexNao;

/**
 * ImageView that lets the user take a photo or pick one from the gallery, then uploads it.
 * <p>
 * A tap (or showImagePickDialog) offers camera or gallery and starts the chosen activity through
 * the listener's fragment; that fragment hands every activity result back through
 * onActivityResult, and only the view that started the pick takes it. The picture is then
 * prepared on a background thread: centre-cropped to the ratio of setCropImage ("1x1", "2x1")
 * if one is set, else scaled down to at most MAX_SIDE pixels unless setNoScale(true) keeps the
 * file as it is. Unless setNotifyImageViewDelay(true) leaves the view's picture to the listener,
 * the view shows it at once. The file is posted to UPLOAD_URL; the listener hears
 * onUploadImageStart, then onUploadImage with the attach code or onUploadImageFailed, then
 * onUploadImageFinish, all on the main thread.
 */
public class UploadImageView extends ImageView {

	private static final String TAG = "UploadImageView";

	public static final String UPLOAD_URL = QuavobexNao.PREFIXURL + "/quavobex/otherApi/uploadfile.do";

	/**
	 * These request codes come back through the host fragment, and onActivityResult accepts only
	 * these two.
	 */
	private static final int REQUEST_CAMERA = 0x5501;
	private static final int REQUEST_GALLERY = 0x5502;
	/** Longest side of a picture scaled before upload. */
	private static final int MAX_SIDE = 1280;

	/**
	 * Static, so one thread serves every instance and two views' uploads wait behind each other.
	 */
	private static ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

	public interface OnUploadListener {
		void onUploadImageStart(ImageView imageView);

		void onUploadImage(ImageView imageView, String attachCode);

		void onUploadImageFailed();

		void onUploadImageFinish(ImageView imageView);

		/** The fragment that starts the camera or gallery and forwards their results. */
		BaseFragment getBaseFragment();
	}

	private OnUploadListener mOnUploadListener;
	private boolean mNoScale = false;
	private boolean mNotifyImageViewDelay = false;
	/** Width and height of the crop, e.g. {2, 1}; null for no crop. */
	private int[] mCropRatio;
	/** Set while an activity started by this view has not answered. */
	private boolean mWaitingResult = false;
	/** Where the camera was asked to write its photo; null if it was given no place. */
	private Uri mCameraUri;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set in both constructors, so a tap opens the dialog path even before a listener exists;
	 * showImagePickDialog then returns without showing anything.
	 */
	private View.OnClickListener mPickClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showImagePickDialog();
		}
	};

	public UploadImageView(Context context) {
		super(context);
		setOnClickListener(mPickClickListener);
	}

	public UploadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(mPickClickListener);
	}

	/** A listener also makes a tap open the pick dialog; null leaves taps to the owner. */
	public void setOnUploadListener(OnUploadListener listener) {
		mOnUploadListener = listener;
		if (listener != null) {
			setOnClickListener(mPickClickListener);
		}
	}

	/** true uploads the picked file as it is, without scaling it down. */
	public void setNoScale(boolean noScale) {
		mNoScale = noScale;
	}

	/** true leaves the view's picture alone; the listener shows the upload when it has it. */
	public void setNotifyImageViewDelay(boolean notifyImageViewDelay) {
		mNotifyImageViewDelay = notifyImageViewDelay;
	}

	/** Width "x" height of the crop, e.g. "1x1"; null for none. */
	public void setCropImage(String ratio) {
		// null clears the crop. Example: "2x1" gives {2, 1}. The separator must be a lower-case x:
		// a string without it throws ArrayIndexOutOfBoundsException, and a part that is not a
		// number throws NumberFormatException.
		if (ratio == null) {
			mCropRatio = null;
			return;
		}
		String[] parts = ratio.split("x");
		mCropRatio = new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
	}

	public void showImagePickDialog() {
		// Without a listener there is no fragment to start the activity from, so no dialog is
		// shown.
		if (mOnUploadListener == null) {
			return;
		}
		new AlertDialog.Builder(getContext()).setItems(new String[] { "拍照", "从相册选择" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0, the first entry, starts the camera; any other item opens the
						// gallery.
						if (which == 0) {
							startCamera();
						} else {
							startGallery();
						}
					}
				}).show();
	}

	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Cleared first so that the uri from an earlier pick is never reused.
		mCameraUri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// Asks the media store for a new image entry for the camera to fill. If insert throws
			// or returns null, the camera gets no EXTRA_OUTPUT.
			mCameraUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			// Without a place to write, the camera returns a small bitmap in the result.
			e.printStackTrace();
		}
		if (mCameraUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
		}
		startForResult(intent, REQUEST_CAMERA);
	}

	private void startGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startForResult(intent, REQUEST_GALLERY);
	}

	private void startForResult(Intent intent, int requestCode) {
		try {
			// The fragment receives the result, not this view, so it has to pass it on through
			// onActivityResult.
			mOnUploadListener.getBaseFragment().startActivityForResult(intent, requestCode);
			// Set only once the start call has returned without throwing.
			mWaitingResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * To be called by the host fragment with every activity result; those that this view did not
	 * ask for are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag tells this view apart from other UploadImageViews in the same fragment, which
		// use the same request codes.
		if (!mWaitingResult || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)) {
			return;
		}
		// Cleared before the result is checked, so a cancelled pick also ends the wait.
		mWaitingResult = false;
		final OnUploadListener listener = mOnUploadListener;
		// A cancelled pick or a removed listener ends here with no callbacks at all.
		if (resultCode != Activity.RESULT_OK || listener == null) {
			return;
		}
		Uri source = null;
		Bitmap thumbnail = null;
		if (requestCode == REQUEST_CAMERA) {
			if (mCameraUri != null) {
				// The camera was given a place to write, so the photo is read from there rather
				// than from data.
				source = mCameraUri;
			} else if (data != null && data.getExtras() != null) {
				// Otherwise the small bitmap that the camera put in the "data" extra is used.
				thumbnail = (Bitmap) data.getExtras().get("data");
			}
		} else if (data != null) {
			// A gallery pick returns the content uri of the chosen image.
			source = data.getData();
		}
		// Nothing usable came back, so no callback is made, not even onUploadImageStart.
		if (source == null && thumbnail == null) {
			return;
		}
		final Uri sourceUri = source;
		final Bitmap sourceBitmap = thumbnail;
		// Called on the caller's thread, before any work is queued.
		listener.onUploadImageStart(this);
		uploadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Stays null on any failure in preparing, uploading or parsing; that null then
				// chooses onUploadImageFailed below.
				String attachCode = null;
				try {
					String path = preparePicture(sourceUri, sourceBitmap);
					if (!mNotifyImageViewDelay) {
						// The view's size is read at this moment. It is clamped to at least 1
						// because a 0 would keep the sample doubling in decodeSampled.
						final Bitmap preview = decodeSampled(path, Math.max(getWidth(), 1), Math.max(getHeight(), 1));
						// The preview is posted before the upload starts, so the picture appears
						// even if the upload then fails.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								setImageBitmap(preview);
							}
						});
					}
					String result = upload(UPLOAD_URL, path);
					// The attach code sits two levels deep, in fileContent inside fileContent. A
					// reply of any other shape throws, which counts as a failure.
					attachCode = new JSONObject(result).getJSONObject("fileContent")
							.getJSONObject("fileContent").getString("attach_code");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String code = attachCode;
				// Either the success or the failure callback runs, then finish, in that order on
				// the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (code != null) {
							listener.onUploadImage(UploadImageView.this, code);
						} else {
							listener.onUploadImageFailed();
						}
						listener.onUploadImageFinish(UploadImageView.this);
					}
				});
			}
		});
	}

	/** Writes the picture to a file ready for upload and returns its path. */
	private String preparePicture(Uri sourceUri, Bitmap sourceBitmap) throws IOException {
		Context context = getContext();
		// A name with a timestamp, cleared first if a file by that name exists, so each upload
		// writes a fresh file.
		String path = makeSaveAsFile(context, "upload_" + System.currentTimeMillis() + ".jpg");
		if (sourceBitmap == null) {
			// The source is copied to a file first so that decodeSampled can open it twice, once
			// for the bounds and once for the pixels.
			InputStream in = context.getContentResolver().openInputStream(sourceUri);
			if (in == null) {
				throw new IOException("cannot open " + sourceUri);
			}
			OutputStream out = new FileOutputStream(path);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			// With no crop and no scaling, the copied bytes are uploaded in whatever format the
			// source had.
			if (mCropRatio == null && mNoScale) {
				return path;
			}
			// Sampled so a large photo is not decoded at full size. Example: a 4000 by 3000 photo
			// decodes at 2000 by 1500 and is scaled to 1280 by 960 below.
			sourceBitmap = decodeSampled(path, MAX_SIDE, MAX_SIDE);
			if (sourceBitmap == null) {
				// decodeFile returns null for data it cannot read as an image.
				throw new IOException("not a picture: " + sourceUri);
			}
		}
		// The camera thumbnail joins here. From this point mNoScale is not checked, so a cropped
		// picture or a thumbnail is still scaled to fit MAX_SIDE.
		Bitmap bitmap = sourceBitmap;
		if (mCropRatio != null) {
			bitmap = cropCenter(bitmap, mCropRatio[0], mCropRatio[1]);
		}
		// The scale is never above 1, so small pictures are not enlarged; 2000 by 1500 gives 0.64.
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f) {
			// 2000 by 1500 at 0.64 gives 1280 by 960, and true turns on filtering while scaling.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		OutputStream out = new FileOutputStream(path);
		try {
			// Overwrites the copied file at the same path with a JPEG at quality 90.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return path;
	}

	/** The largest centred part of the bitmap with the ratio w:h. */
	private static Bitmap cropCenter(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Compares width/height with w/h by cross-multiplying instead of dividing; it is true when
		// the bitmap is too wide.
		if (width * h > height * w) {
			// Example: 300 by 200 cropped to 1:1 keeps 200 by 200, starting at x = 50.
			int cropWidth = height * w / h;
			return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, 0, cropWidth, height);
		} else {
			// Example: 200 by 400 cropped to 2:1 keeps 200 by 100, starting at y = 150.
			int cropHeight = width * h / w;
			return Bitmap.createBitmap(bitmap, 0, (height - cropHeight) / 2, width, cropHeight);
		}
	}

	/** Decodes the file reduced by a power of two while it stays at least w by h. */
	private static Bitmap decodeSampled(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the size is read here. For a file that is not an image the bounds stay negative,
		// the loop stops at 1 because both callers pass sizes of at least 1, and the final decode
		// returns null.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		// New options turn inJustDecodeBounds off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Posts the file as multipart/form-data (one part "file") and returns the reply body. A reply
	 * other than 200 throws.
	 */
	public static String upload(String url, String filePath) throws IOException {
		File file = new File(filePath);
		// The boundary must not appear in the body; adding the time makes it differ on each
		// upload.
		String boundary = "----quavobex" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Opening the output stream starts the request, so every header must be set before
			// this line.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// The part header is the form field "file" with the file's own name, followed by a
			// blank line before the bytes.
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// A CRLF ends the file bytes, then the boundary with a trailing "--" closes the form.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			// Reading the status waits for the server's reply to the whole body.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("upload failed: HTTP " + code);
			}
			InputStream reply = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				copy(reply, body);
			} finally {
				reply.close();
			}
			String result = body.toString("UTF-8");
			Log.d(TAG, "upload " + filePath + ": " + result);
			return result;
		} finally {
			// Runs on every path, including the throw above, and releases the connection.
			conn.disconnect();
		}
	}

	/**
	 * Path of a file with this name in the app's external cache (the internal cache when there
	 * is none); its folder exists, an older file of that name is removed.
	 */
	public static String makeSaveAsFile(Context context, String fileName) {
		// getExternalCacheDir returns null when shared storage is not available.
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, fileName);
		if (file.exists()) {
			// Any older file of the same name is removed first, so callers start with no file at
			// this path.
			file.delete();
		}
		return file.getAbsolutePath();
	}
}
