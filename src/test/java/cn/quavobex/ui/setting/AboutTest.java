/*
 * Tests the About screen in both apps. The guide's test opens the two web pages and checks their
 * URLs, then checks the share intent. The tourist's tests send feedback, after first being refused
 * for empty text, and check for updates. The update test first makes the server offer version 2
 * backed by an uploaded file and checks that the download happens. It then resets the version and
 * checks the up-to-date toast. The @After hook resets the version again whatever the outcome.
 */
package cn.quavobex.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.ui.FeedbackFragment;
import cn.quavobex.ui.WebFragment;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.QuavobexServer;

/** The About screen: its pages, share, feedback and the update check. */
public class AboutTest extends AppTestCase {

	/**
	 * Runs after every test, so a failure part-way through the update test can't leave version 2
	 * on offer for the next test.
	 */
	@After
	public void resetVersion() {
		QuavobexServer.resetAppVersion();
	}

	@Test
	public void guideOpensTheServicePagesAndShares() throws Exception {
		start(false);
		signIn(newAccount());
		click(R.id.setting_layout_about);
		waitForTop(AboutFragment.class);
		click(R.id.about_layout_call_center);
		// Each entry opens the web screen; its last loaded URL must end with the page's path, and
		// back must return to About.
		assertTrue(loadedUrl().endsWith("/quavobex/index/call_center.do"));
		click(R.id.btn_title_layout_back);
		waitForTop(AboutFragment.class);
		click(R.id.about_layout_service_info);
		assertTrue(loadedUrl().endsWith("/quavobex/index/service_info.do"));
		click(R.id.btn_title_layout_back);
		waitForTop(AboutFragment.class);
		click(R.id.about_layout_share);
		// Share starts a chooser through the application; the chooser wraps a SEND intent in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}

	@Test
	public void touristSendsFeedback() throws Exception {
		start(true);
		openAbout();
		click(R.id.about_layout_feedback);
		waitForTop(FeedbackFragment.class);
		// An empty submit is refused at once with the prompt toast, and the screen stays open.
		click(R.id.title_layout_submit);
		assertEquals("请输入意见或建议！", ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.feedback_layout_description)).setText("希望增加更多城市");
		click(R.id.title_layout_submit);
		waitForToast("感谢您的宝贵意见和建议！");
		waitForTop(AboutFragment.class);
	}

	@Test
	public void touristDownloadsANewerVersion() throws Exception {
		// putFile returns the code that downloads() counts against.
		final String code = QuavobexServer.putFile("quavobex-2.apk", new byte[] { 'P', 'K', 3, 4 });
		// The server now offers version 2, named "2.0", with release notes that the dialog message
		// must contain.
		QuavobexServer.setAppVersion(2, "2.0", "修复问题", code);
		start(true);
		openAbout();
		click(R.id.about_layout_check_update);
		// The check answers asynchronously, so the test waits for a dialog that is showing.
		waitUntil("update dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		// built on the activity: on a device a dialog needs the activity's window to show
		assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
		String message = ((TextView) dialog.findViewById(R.id.standard_alertdialog_message)).getText().toString();
		assertTrue(message, message.contains("v2.0版本") && message.contains("修复问题"));
		// Confirming must fetch the uploaded file exactly once.
		dialog.findViewById(R.id.standard_alertdialog_positiveButton).performClick();
		waitUntil("download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return QuavobexServer.downloads(code) == 1;
			}
		});

		// With the offer removed, the same check must report that the app is up to date.
		QuavobexServer.resetAppVersion();
		click(R.id.about_layout_check_update);
		waitForToast("已经是最新版本！");
	}

	/**
	 * The tourist reaches About through the "me" tab.
	 */
	private void openAbout() {
		click(R.id.tourist_tab_me);
		click(R.id.radio_yueyou_me_about);
		waitForTop(AboutFragment.class);
	}

	/**
	 * Waits for the web screen and returns the URL its WebView last loaded.
	 */
	private String loadedUrl() {
		waitForTop(WebFragment.class);
		return shadowOf((WebView) view(R.id.web_layout_webview)).getLastLoadedUrl();
	}

}
