package com.qihoo.linker.logcollector.utils;

import java.io.File;

import android.content.Context;

/**
 * Stand-in for the 360 LogCollector library, which no registry serves: only the folder helper
 * that the app calls.
 */
public class LogCollectorUtility {

	/**
	 * The folder dirName under the app's external files dir, or under its files dir when no
	 * external storage is mounted; created if missing.
	 */
	public static File getExternalDir(Context context, String dirName) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, dirName);
		dir.mkdirs();
		return dir;
	}
}
