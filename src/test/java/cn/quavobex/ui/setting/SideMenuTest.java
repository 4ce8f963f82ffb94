/*
 * Tests the guide's side menu. The first test opens the menu and waits for the two ads from the
 * server. It advances the main looper's clock to see them rotate, then opens each menu entry and
 * presses back, expecting the menu open again each time. The second test ends the session on the
 * server so that the app falls back to login. After signing in again there must be exactly one
 * SlidingMenu in the content view, and it must still open.
 */
package cn.quavobex.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.ui.account.LoginFragment;
import cn.quavobex.ui.appraise.AppraiseFragment;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;
import cn.quavobex.ui.userinfo.MyInfoFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The guide's side menu, its ads, and the ways out of it and back. */
public class SideMenuTest extends AppTestCase {

	@Test
	public void eachEntryOpensItsScreenAndBackReturnsToTheMenu() throws Exception {
		start(false);
		signIn(newAccount());
		// The main fragment is captured here so each later wait can check that the same instance
		// is back on top.
		final LocatorMainFragment main = (LocatorMainFragment) top();
		click(R.id.radio_locator_headPortrait);
		assertTrue(main.isMenuShowing());
		// The ads arrive from the server, so the pager's adapter is polled until it holds both.
		waitUntil("the side ads", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ViewPager) activity.findViewById(R.id.setting_adv_viewpager)).getAdapter().getCount() == 2;
			}
		});
		// Five seconds of main-looper time pass at once, enough for the pager to move from page 0
		// to page 1 on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("the ads advance", 1, ((ViewPager) activity.findViewById(R.id.setting_adv_viewpager)).getCurrentItem());
		// entries and screens are parallel: entry i must open screens[i].
		int[] entries = { R.id.setting_layout_headPortrait, R.id.setting_layout_appraise, R.id.setting_layout_main,
				R.id.setting_layout_common, R.id.setting_layout_about };
		Class<?>[] screens = { MyInfoFragment.class, AppraiseFragment.class, LocatorInfoFragment.class,
				CommonFragment.class, AboutFragment.class };
		for (int i = 0; i < entries.length; i++) {
			activity.findViewById(entries[i]).performClick();
			idle();
			waitForTop(screens[i].asSubclass(Fragment.class));
			// Back pops the opened screen; the wait then requires the captured main fragment on
			// top with its menu showing.
			activity.onBackPressed();
			idle();
			waitUntil("the menu again after " + screens[i].getSimpleName(), new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return top() == main && main.isMenuShowing();
				}
			});
		}
	}

	/** The session ends on the server; signed in again, the guide has the one menu, and it opens. */
	@Test
	public void signedInAgainTheGuideHasOneMenu() throws Exception {
		start(false);
		String phone = newAccount();
		signIn(phone);
		// Logging out on a worker ends the session on the server while the app still thinks it is
		// signed in.
		onWorker(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				service.getQuavobexNao().logout();
				return null;
			}
		});
		// The next request meets the ended session, and the app must fall back to the login
		// screen.
		click(R.id.main_tab_order);
		waitForTop(LoginFragment.class);
		signIn(phone);
		// Signing in again must not add a second SlidingMenu to the content view.
		assertEquals(1, menus(activity.findViewById(android.R.id.content)));
		click(R.id.radio_locator_headPortrait);
		assertTrue(((LocatorMainFragment) top()).isMenuShowing());
	}

	/**
	 * Counts SlidingMenu views in the subtree, depth first, including v itself.
	 */
	private static int menus(View v) {
		int count = v instanceof SlidingMenu ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			count += menus(((ViewGroup) v).getChildAt(i));
		}
		return count;
	}
}
