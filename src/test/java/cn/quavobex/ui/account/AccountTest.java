/*
 * Drives the login, registration, password reset, password change and quit flows through the real
 * fragments against the stub server. Fields are filled with type, read back with text, and buttons
 * are clicked by id. Checks that fail before any request read the latest toast at once, while
 * server answers are awaited with waitForToast or waitUntil. Registration and reset fetch the
 * texted code from the stub server with lastValidCode. Phone numbers are made unique from
 * System.nanoTime.
 */
package cn.quavobex.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.model.Country;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.WebFragment;
import cn.quavobex.ui.account.reset.ResetPassCodeFragment;
import cn.quavobex.ui.account.reset.ResetPassFragment;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.locatorinfo.CountrySelectFragment;
import cn.quavobex.ui.setting.CommonFragment;

import com.dorladex.base.utils.SharedPreferencesManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.QuavobexServer;

/** Sign in, register, reset and change the password, quit. */
public class AccountTest extends AppTestCase {

	@Test
	public void touristSignsInAndOnlyThePhoneIsKept() throws Exception {
		start(true);
		String phone = newAccount();
		signIn(phone);
		assertTrue(service.getCurrentUser() instanceof Tourist);
		// The password must not be stored for automatic login; only the phone carries over into
		// the login form below.
		assertTrue(TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString("AUTOLOGINPASS")));
		((BaseFragment) top()).addFragment(new LoginFragment());
		waitForTop(LoginFragment.class);
		assertEquals(phone, text(R.id.login_user_code));
		assertEquals("", text(R.id.login_pass));
	}

	@Test
	public void touristRegistersWithTheTextedCodeAndIsSignedIn() throws Exception {
		start(true);
		((BaseFragment) top()).addFragment(new LoginFragment());
		waitForTop(LoginFragment.class);
		click(R.id.btn_regist);
		waitForTop(RegistFragment.class);
		// A fixed prefix plus the last eight digits of nanoTime, zero-padded: a nanoTime ending in
		// 00012345 gives 13700012345.
		final String phone = String.format("137%08d", System.nanoTime() % 100000000L);
		type(R.id.regist_phone_edittext, phone);
		click(R.id.regist_check_phone_code);
		waitUntil("the texted code", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return QuavobexServer.lastValidCode(phone) != null;
			}
		});
		// Read only after the wait, because the code exists only once the request has reached the
		// server.
		type(R.id.regist_phone_code, QuavobexServer.lastValidCode(phone));
		type(R.id.regist_pass, PASSWORD);
		type(R.id.regist_pass_confer, PASSWORD);
		click(R.id.btn_regist_toregist);
		waitUntil("signed in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Signed in and off both account screens, so the app has moved on to its main
				// screens.
				return service.isLogin() && !(top() instanceof LoginFragment) && !(top() instanceof RegistFragment);
			}
		});
		assertTrue(service.getCurrentUser() instanceof Tourist);
		assertEquals(phone, service.getCurrentUser().getUsername());
	}

	@Test
	public void guideSignsInToTheGuideScreens() throws Exception {
		start(false);
		signIn(newAccount());
		// Started as the guide app, the same sign-in yields a Locator.
		assertTrue(service.getCurrentUser() instanceof Locator);
		waitForTop(LocatorMainFragment.class);
	}

	@Test
	public void signInRefusalsShowTheirMessages() throws Exception {
		start(false);
		String phone = newAccount();
		waitForTop(LoginFragment.class);
		type(R.id.login_user_code, "");
		click(R.id.btn_login);
		// Empty fields are refused before any request is made, so the toast is already there.
		assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
		type(R.id.login_user_code, phone);
		type(R.id.login_pass, "");
		click(R.id.btn_login);
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		type(R.id.login_pass, "wrong");
		click(R.id.btn_login);
		// A wrong password needs the server's answer, so this toast has to be awaited.
		waitForToast("用户名或密码错误");
		assertFalse(service.isLogin());
	}

	@Test
	public void guideRegistersWithCountryCodeAndSignsIn() throws Exception {
		start(false);
		waitForTop(LoginFragment.class);
		click(R.id.btn_regist);
		waitForTop(RegistFragment.class);
		click(R.id.about_layout_service_info);
		waitForTop(WebFragment.class);
		WebView web = (WebView) view(R.id.web_layout_webview);
		// Only the end of the path is checked, which leaves the host to the app's configuration.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/quavobex/index/service_info.do"));
		click(R.id.btn_title_layout_back);
		waitForTop(RegistFragment.class);

		click(R.id.regist_layout_select_country);
		waitForTop(CountrySelectFragment.class);
		ListView list = (ListView) view(R.id.address_contactlist);
		View blade = view(R.id.mLetterListView);
		// Touches the letter bar at 9.5/27 of its height, the middle of the tenth of 27 equal
		// bands; on a 1458 px bar that is 513 px. The list must then scroll so that Jamaica is the
		// first visible row.
		blade.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, blade.getHeight() * 9.5f / 27, 0));
		idle();
		Country top = (Country) list.getItemAtPosition(list.getFirstVisiblePosition());
		assertEquals("Jamaica", top.getNameEn());
		// The loop starts at 1, so position 0 is never checked, and every row whose Chinese name
		// matches is clicked.
		for (int i = 1; i < list.getCount(); i++) {
			if ("日本".equals(((Country) list.getItemAtPosition(i)).getNameZh())) {
				list.performItemClick(null, i, i);
			}
		}
		waitForTop(RegistFragment.class);
		// Picking the country fills its area code and name into the form.
		assertEquals("81", text(R.id.regist_area_edittext));
		assertEquals("日本", text(R.id.regist_layout_select_country_nameZh));

		final String phone = String.format("138%08d", System.nanoTime() % 100000000L);
		type(R.id.regist_phone_edittext, phone);
		click(R.id.btn_regist_toregist);
		// Registering without a code is refused locally, with no request.
		assertEquals("请输入手机验证码！", ShadowToast.getTextOfLatestToast());
		click(R.id.regist_check_phone_code);
		waitUntil("countdown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// While counting down, the button shows the seconds left and is disabled.
				return "120".equals(text(R.id.regist_check_phone_code));
			}
		});
		assertFalse(view(R.id.regist_check_phone_code).isEnabled());
		// 121 seconds on the main looper's clock runs out the 120-second countdown; the button
		// gets its label back and is enabled again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("获取验证码", text(R.id.regist_check_phone_code));
		assertTrue(view(R.id.regist_check_phone_code).isEnabled());

		type(R.id.regist_phone_code, QuavobexServer.lastValidCode(phone));
		type(R.id.regist_pass, PASSWORD);
		type(R.id.regist_pass_confer, PASSWORD);
		click(R.id.btn_regist_toregist);
		waitForTop(LocatorMainFragment.class);
		assertTrue(service.isLogin());
		assertEquals(phone, service.getCurrentUser().getUsername());
	}

	@Test
	public void guideResetsAForgottenPassword() throws Exception {
		start(false);
		String phone = newAccount();
		waitForTop(LoginFragment.class);
		click(R.id.btn_find_pass);
		waitForTop(ResetPassCodeFragment.class);
		click(R.id.find_pass_phone_next);
		// Neither a phone nor a code has been entered yet.
		assertEquals("手机或验证码不能为空！", ShadowToast.getTextOfLatestToast());
		type(R.id.find_pass_phone_number, phone);
		click(R.id.find_pass_phone_code_get);
		waitUntil("countdown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "120".equals(text(R.id.find_pass_phone_code_get));
			}
		});
		type(R.id.find_pass_phone_code, QuavobexServer.lastValidCode(phone));
		click(R.id.find_pass_phone_next);
		waitForTop(ResetPassFragment.class);
		// The new password replaces PASSWORD; signing in with it below proves the reset reached
		// the server.
		type(R.id.reset_pass_layout_pass, "654321");
		type(R.id.reset_pass_layout_pass_confer, "654321");
		click(R.id.reset_pass_layout_pass_change);
		waitForToast("密码设置成功！");
		waitForTop(LoginFragment.class);
		type(R.id.login_user_code, phone);
		type(R.id.login_pass, "654321");
		click(R.id.btn_login);
		waitForTop(LocatorMainFragment.class);
	}

	@Test
	public void guideChangesThePassword() throws Exception {
		start(false);
		signIn(newAccount());
		click(R.id.setting_layout_common);
		waitForTop(CommonFragment.class);
		click(R.id.common_layout_changepass);
		waitForTop(ChangePassFragment.class);
		click(R.id.changepass_change);
		// An empty old password is refused before any request is made.
		assertEquals("密码为空!", ShadowToast.getTextOfLatestToast());
		type(R.id.changepass_old_pass, "wrong");
		type(R.id.changepass_pass, "654321");
		type(R.id.changepass_pass_confer, "654321");
		click(R.id.changepass_change);
		// With a wrong old password the server refuses the change, so this toast has to be
		// awaited.
		waitForToast("原密码错误");
		type(R.id.changepass_old_pass, PASSWORD);
		click(R.id.changepass_change);
		waitForToast("修改成功！");
		waitForTop(CommonFragment.class);
	}

	@Test
	public void touristQuitsAndIsLoggedOut() throws Exception {
		start(true);
		signIn(newAccount());
		click(R.id.tourist_tab_me);
		click(R.id.radio_yueyou_me_common);
		waitForTop(CommonFragment.class);
		click(R.id.radio_yueyou_me_quit);
		// Quitting finishes the activity at once; the logout is polled because it completes later.
		assertTrue(activity.isFinishing());
		waitUntil("logout", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !service.isLogin();
			}
		});
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

}
