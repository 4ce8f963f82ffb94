/*
 * Initialises the shared preferences, image loader and logger singletons and opens the one
 * QuavobexDao when the process starts, and publishes itself in a static field so code without a
 * Context can reach them. getInstance returns null until onCreate has run.
 */
package cn.quavobex;

import android.app.Application;
import android.content.Intent;

import com.dorladex.base.logs.Logger;
import com.dorladex.base.utils.SharedPreferencesManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the process-wide singletons before any screen runs and owns the one QuavobexDao.
 */
public class QuavobexApplication extends Application {

	private static QuavobexApplication instance;
	private QuavobexDao quavobexDao;

	public static QuavobexApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		SharedPreferencesManager.getInstance().init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		Logger.getInstance().bindService(this);
		// Created after the singletons above; screens reach it through
		// getInstance().getQuavobexDao().
		quavobexDao = new QuavobexDao(this);
	}

	public QuavobexDao getQuavobexDao() {
		return quavobexDao;
	}

	/**
	 * Offers the app name to any app that takes shared text.
	 */
	public void showShare() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
		Intent chooser = Intent.createChooser(intent, getString(R.string.app_name));
		// Started from the application context, so it needs its own task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooser);
	}
}
