package com.dorladex.base.service;

import android.app.Service;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Services that queue work here must call super.onCreate(), which builds both executors; execute
 * and executeUpload fail before that, and after super.onDestroy(), which shuts both down.
 */
public abstract class BaseService extends Service {

    private ThreadPoolExecutor mThreadPoolExecutor;
    private ThreadPoolExecutor imageUploadExecutor;

    protected Runnable mCurrentRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue is unbounded, so the pool never grows past its single core thread. Tasks
        // therefore run one at a time, in submission order.
        this.mThreadPoolExecutor = new ThreadPoolExecutor(1, 3, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                // mCurrentRunnable holds the task now running, or null between tasks.
                mCurrentRunnable = r;
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                mCurrentRunnable = null;
            }
        };
        // Uploads get their own single thread, so they never wait behind general tasks.
        this.imageUploadExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run; then both threads end.
        this.mThreadPoolExecutor.shutdown();
        this.imageUploadExecutor.shutdown();
        super.onDestroy();
    }

    public void execute(Runnable actionRunnable) {
        this.mThreadPoolExecutor.execute(actionRunnable);
    }

    public void executeUpload(Runnable actionRunnable) {
        this.imageUploadExecutor.execute(actionRunnable);
    }

}
