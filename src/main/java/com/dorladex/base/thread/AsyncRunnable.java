/*
 * Runnable whose run only sleeps one second, printing the stack trace if interrupted; its other
 * methods do no work unless subclasses override them.
 */
package com.dorladex.base.thread;

public class AsyncRunnable implements Runnable {

    public void onPreExecute() {
    }

    public void onPreExecute(Object msgObj) {
    }

    public void onPostExecute() {
        this.onPreExecute();
    }

    public void onPostExecute(Object msgObj) {
        this.onPreExecute(msgObj);
    }

    public void onError(Exception e) {
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void onFinally() {
    }
}
