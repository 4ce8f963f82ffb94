/*
 * Performs one HTTP GET on whatever thread runs it and streams the body to a local file in 8 KB
 * chunks. Listeners, added before run, are called in this order: onPreExecute, onStart, onProgress
 * each time the percentage changes, then onFinish, onPause or onTerminate. The HTTP client is
 * created on first use and kept, so a runnable that runs again reuses it.
 */
package cn.quavobex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads mRemotePath into the file mLocalPath over HTTP GET, telling its listeners how far it
 * got. Subclasses set the two paths and call super.run(). onFinish is called only when the whole
 * body has been written; an error ends in onPause, an interrupt of the thread in onTerminate.
 */
public class DownloadRunnable implements Runnable {

	/**
	 * The same 30 seconds is used for the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Both paths are read only when run() starts, so they must be set before the runnable is
	 * executed.
	 */
	protected String mLocalPath;
	protected String mRemotePath;
	private HttpClient mHttpClient;
	/**
	 * The list is a plain ArrayList iterated during run, so listeners should be added before the
	 * runnable is handed to a thread.
	 */
	private List<OnDownloadListener> mListeners = new ArrayList<OnDownloadListener>();
	private Object mTag;

	public interface OnDownloadListener {
		/** Before the request is built. */
		void onPreExecute();

		/** The request about to be sent. */
		void onStart(HttpGet httpGet);

		/** Percent done, 0 to 100; called only while the length is known. */
		void onProgress(int progress);

		/** The download stopped on an error; the file is incomplete. */
		void onPause(DownloadRunnable runnable, Exception e);

		/** The thread was interrupted; the file is incomplete. */
		void onTerminate(DownloadRunnable runnable);

		/** The whole file has been written to filePath. */
		void onFinish(DownloadRunnable runnable, String url, String filePath, String message);
	}

	public DownloadRunnable() {
	}

	public HttpClient getHttpClient() {
		// Built on first use with both timeouts applied; every later call returns the same client.
		if (mHttpClient == null) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			mHttpClient = client;
		}
		return mHttpClient;
	}

	public void addDownloadListener(OnDownloadListener listener) {
		mListeners.add(listener);
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	@Override
	public void run() {
		for (OnDownloadListener listener : mListeners) {
			listener.onPreExecute();
		}
		// mRemotePath must be a valid URI. This line sits outside the try, so a bad value is
		// thrown out of run() and no listener is told of an end.
		HttpGet httpGet = new HttpGet(mRemotePath);
		for (OnDownloadListener listener : mListeners) {
			listener.onStart(httpGet);
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpResponse response = getHttpClient().execute(httpGet);
			// Any status other than 200 becomes an IOException, so listeners get onPause before
			// any file is created.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			}
			HttpEntity entity = response.getEntity();
			// The length is -1 when the server sends none, and then no progress is reported.
			long total = entity.getContentLength();
			File file = new File(mLocalPath);
			// Missing folders are created so the FileOutputStream below can open the file.
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			in = entity.getContent();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastProgress = -1;
			int read;
			while ((read = in.read(buffer)) != -1) {
				// The interrupt flag is checked only between reads; it does not end a read that is
				// already blocked.
				if (Thread.currentThread().isInterrupted()) {
					// Aborting drops the connection instead of reading the rest of the body. The
					// partial file stays on disk and is closed in finally.
					httpGet.abort();
					for (OnDownloadListener listener : mListeners) {
						listener.onTerminate(this);
					}
					return;
				}
				out.write(buffer, 0, read);
				done += read;
				if (total > 0) {
					// The multiplication is done in long so large files cannot overflow. Example:
					// 3,000,000 of 12,000,000 bytes gives 25.
					int progress = (int) (done * 100 / total);
					// Each percentage is reported once, not once per chunk.
					if (progress != lastProgress) {
						lastProgress = progress;
						for (OnDownloadListener listener : mListeners) {
							listener.onProgress(progress);
						}
					}
				}
			}
			// The file is closed before onFinish so it is complete on disk when listeners use it.
			// Setting out to null stops finally from closing it a second time.
			out.close();
			out = null;
			for (OnDownloadListener listener : mListeners) {
				listener.onFinish(this, mRemotePath, mLocalPath, response.getStatusLine().getReasonPhrase());
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (OnDownloadListener listener : mListeners) {
				listener.onPause(this, e);
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
