package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the JPush client SDK, which no registry serves: no push service is reached.
 * setAlias records the alias and answers the callback with code 0 later on the main looper, as
 * the SDK answers asynchronously; a test may make the next call fail with another code.
 */
public class JPushInterface {

	/** Key of the custom JSON extra in a push notification's intent. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static volatile String sAlias;

	private static volatile int sNextCode;

	/**
	 * The context is unused in this stub, while the SDK uses it to reach its push service.
	 */
	public static void setAlias(Context context, final String alias,
			final TagAliasCallback callback) {
		final int code = sNextCode;
		sNextCode = 0;
		if (code == 0) {
			sAlias = alias;
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(code, alias, null);
				}
			});
		}
	}

	/** Makes the next setAlias fail with the code (6002: a timeout), leaving the alias; for tests. */
	public static void answerNext(int code) {
		sNextCode = code;
	}

	/** The alias last set, or null; for tests. */
	public static String getAlias() {
		return sAlias;
	}
}
