/*
 * Keeps one process-wide download queue. start builds a runnable through the caller's factory and
 * overrides its paths, listener and tag with any arguments that are not null. It then hands the
 * runnable to a single worker thread, so downloads run one at a time in the order they were
 * started.
 */
package cn.quavobex.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs downloads one after another on a background thread. The runnable is built by the caller's
 * creater on the calling thread (so it may make a Handler there); each argument that is not null
 * replaces what the runnable set for itself.
 */
public class ApkDownloadManager {

	private static ApkDownloadManager instance;

	/**
	 * A second download waits until the first run() returns, whether that run finished, failed or
	 * was interrupted.
	 */
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public interface DownloadRunnableCreater {
		DownloadRunnable createDownloadRunnable();
	}

	public static synchronized ApkDownloadManager getInstance() {
		if (instance == null) {
			instance = new ApkDownloadManager();
		}
		return instance;
	}

	private ApkDownloadManager() {
	}

	public void start(DownloadRunnableCreater creater, String remotePath, String localPath,
			DownloadRunnable.OnDownloadListener listener, Object tag) {
		// The factory is called on the caller's thread, before anything is queued.
		DownloadRunnable runnable = creater.createDownloadRunnable();
		if (remotePath != null) {
			runnable.mRemotePath = remotePath;
		}
		if (localPath != null) {
			runnable.mLocalPath = localPath;
		}
		if (listener != null) {
			// The listener is added to any listeners the runnable already has; it does not replace
			// them.
			runnable.addDownloadListener(listener);
		}
		if (tag != null) {
			runnable.setTag(tag);
		}
		// This call returns at once; the download itself runs later on the executor thread.
		mExecutor.execute(runnable);
	}
}
