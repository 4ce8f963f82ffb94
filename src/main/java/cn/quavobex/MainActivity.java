/*
 * Hosts every screen as a fragment and ties them to QuavobexService. onCreate starts and binds the
 * service; when the binder arrives, the connection restores a stored login if no user is held and
 * then calls bindUI, which puts the root fragment for the app flavour and login state under one
 * shared tag. onBackPressed and onNewIntent route the back key and push intents to the top pushed
 * screen or to the root. The service field is shared state: it is null before binding and after a
 * disconnect, and getQuavobexService hands that null out as it is.
 */
package cn.quavobex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import cn.jpush.android.api.JPushInterface;
import cn.quavobex.ui.account.LoginFragment;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.frame.MainFragment;

import com.dorladex.base.utils.NDConfigure;

/**
 * The only activity. Every screen is a fragment in R.id.main_frame; the root one is tagged
 * "MainFragment". The root is added once QuavobexService is bound, because the screens ask the
 * service as soon as they are built.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * One tag for the root whatever its class, so bindUI and getMainFragment find LoginFragment,
	 * LocatorMainFragment or MainFragment under the same name.
	 */
	private static final String MAIN_TAG = MainFragment.class.getSimpleName();
	/**
	 * Read once per activity; a missing key, or any value but "true" in any letter case, gives the
	 * guide app.
	 */
	private boolean isTourist = Boolean.parseBoolean(NDConfigure
			.getProperty("ISTOURIST", "false"));
	/**
	 * Null until the service is bound.
	 */
	private QuavobexService quavobexService;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			quavobexService = ((QuavobexService.QuavobexServiceBinder) service)
					.getService();
			// Restores the stored user; with a stored SESSIONID this counts as logged in.
			if (quavobexService.getCurrentUser() == null) {
				// autoLogin runs before bindUI so that isLogin already reflects the stored session
				// when the root class is chosen.
				quavobexService.autoLogin();
			}
			bindUI();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			quavobexService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slidingmenumain);
		Intent intent = new Intent(this, QuavobexService.class);
		// startService as well as bindService keeps the service alive after onDestroy unbinds;
		// BIND_AUTO_CREATE creates it if the start has not yet done so.
		startService(intent);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Matches the bind in onCreate; the started service itself is not stopped here.
		unbindService(connection);
		super.onDestroy();
	}

	public QuavobexService getQuavobexService() {
		return quavobexService;
	}

	/**
	 * Null while the root is the locator's login screen.
	 */
	public MainFragment getMainFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_TAG);
		return fragment instanceof MainFragment ? (MainFragment) fragment : null;
	}

	/**
	 * Puts the root screen for the current login state: the tourist app always shows
	 * MainFragment; the guide app shows LoginFragment until logged in, then LocatorMainFragment.
	 * A root of the right class is kept.
	 */
	public void bindUI() {
		// bindUI is public and may be called before the binder arrives; with no service there is
		// no login state to choose a root from.
		if (quavobexService == null) {
			return;
		}
		Class<? extends Fragment> rootClass;
		if (isTourist) {
			rootClass = MainFragment.class;
		} else if (quavobexService.isLogin()) {
			rootClass = LocatorMainFragment.class;
		} else {
			rootClass = LoginFragment.class;
		}
		Fragment current = getSupportFragmentManager().findFragmentByTag(MAIN_TAG);
		// Replacing a root of the same class would build a new instance, so a repeated call after
		// autoLogin or a login leaves the shown screen as it is.
		if (current != null && current.getClass() == rootClass) {
			return;
		}
		// The root is swapped with replace and never put on the back stack, so the back key never
		// returns to an earlier root such as the login screen.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_frame, Fragment.instantiate(this, rootClass.getName()), MAIN_TAG)
				.commit();
	}

	/**
	 * The top pushed screen decides first and is popped when it agrees; with nothing pushed the
	 * main fragment may take the key, otherwise the activity closes.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count > 0) {
			// Back-stack entry names are looked up as fragment tags, so a pushed screen must be
			// added with the same string as name and tag; a top fragment that is not a
			// BackFragment is popped without being asked.
			Fragment top = fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
			// false from the screen means it handled the key itself, so nothing is popped.
			if (top instanceof BackFragment && !((BackFragment) top).onBackPressed()) {
				return;
			}
		} else {
			MainFragment mainFragment = getMainFragment();
			// Here true means the main fragment consumed the key, the reverse sense of the
			// BackFragment check above.
			if (mainFragment != null && mainFragment.onBackPressed()) {
				return;
			}
		}
		// Pops the top entry, or finishes the activity when the back stack is empty.
		super.onBackPressed();
	}

	/**
	 * In the tourist app a push opens the payment of the order it names; paying is not the
	 * guide's side. A plain relaunch carries no push extra.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MainFragment mainFragment = getMainFragment();
		// getMainFragment is null while a guide root is shown, so a guide push also stops here.
		if (isTourist && mainFragment != null && intent.hasExtra(JPushInterface.EXTRA_EXTRA)) {
			mainFragment.onNewIntent(intent);
		}
	}
}
