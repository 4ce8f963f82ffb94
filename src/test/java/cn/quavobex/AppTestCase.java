/*
 * Drives the whole app under Robolectric against the server that QuavobexServer starts. start
 * chooses the app side, creates and binds the service, and launches MainActivity. Every other
 * helper reads service and activity, so start must come first, either directly or through
 * newGuide, openGuidePage or openAsTourist. Helpers find the top screen, type and click, then wait
 * with waitUntil, which runs the main looper between checks while the service's worker threads run
 * for real. The test's own server calls go through onWorker on the app's queue, and finishAppWork
 * drains every started service after each test.
 */
package cn.quavobex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.quavobex.model.Locator;
import cn.quavobex.model.PicAttach;
import cn.quavobex.model.Tourist;
import cn.quavobex.model.User;
import cn.quavobex.ui.account.LoginFragment;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.locatorinfo.LocatorListFragment;

import com.dorladex.base.utils.NDConfigure;
import com.dorladex.base.view.AbPullListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.QuavobexServer;

/**
 * Runs the app as Android would: the application from the manifest, QuavobexService created,
 * started and bound, MainActivity launched, against the server stand-in on this machine. One
 * graphics mode for every test keeps them in one sandbox, and so with one server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

	/**
	 * Every account that newAccount registers gets this password, and signIn types it.
	 */
	protected static final String PASSWORD = "123456";

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	/**
	 * The service of the latest start; services from earlier starts stay in services until the
	 * test ends.
	 */
	protected QuavobexService service;
	/**
	 * The side of the latest start; newAccount registers a Tourist when it is true and a Locator
	 * otherwise.
	 */
	protected boolean tourist;
	/** Every service that this test started, so that their work ends within the test. */
	private final List<QuavobexService> services = new ArrayList<QuavobexService>();

	@BeforeClass
	public static void startServer() {
		// Runs once per test class, before any test starts the app.
		QuavobexServer.start();
	}

	/** Starts the tourist app (true) or the guide app (false) from its launcher activity. */
	protected MainActivity start(boolean tourist) {
		this.tourist = tourist;
		// Set before the service and activity are built, so all of their creation sees the chosen
		// side.
		NDConfigure.getProperties().setProperty("ISTOURIST", String.valueOf(tourist));
		Application app = RuntimeEnvironment.getApplication();
		// Calls create, then startCommand with flags 0 and start id 1, as for a started service;
		// this same instance is the one bound below.
		service = Robolectric.buildService(QuavobexService.class).create().startCommand(0, 1).get();
		services.add(service);
		// Registered before the activity is set up, so a bindService for this component hands back
		// this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, QuavobexService.class), service.onBind(null));
		// setup takes the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs what setup posted before the caller inspects any screen.
		idle();
		return activity;
	}

	/**
	 * Registers a fresh account of the running app's side at the stand-in through the app's own
	 * QuavobexNao, and returns its phone number; the password is PASSWORD.
	 */
	protected String newAccount() throws Exception {
		// On the app's worker, so that it never shares the app's one connection with its own work.
		return onWorker(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// Uses the last 8 digits of nanoTime, zero-padded: a nanoTime of 12345678901234
				// gives 13978901234, so each call very likely gets a number no earlier test used.
				String phone = String.format("139%08d", System.nanoTime() % 100000000L);
				QuavobexNao nao = service.getQuavobexNao();
				nao.sendValidCode("3", "2", phone, "86");
				User user = tourist ? new Tourist() : new Locator();
				user.setUsername(phone);
				user.setPassword(PASSWORD);
				user.setAreaCode("86");
				// Reads back the code the server issued for this number in the send above, so
				// these two calls must stay in this order.
				user.setCheckPhoneCode(QuavobexServer.lastValidCode(phone));
				JSONObject reply = new JSONObject(nao.regist(user));
				// A non-zero status fails the test; the AssertionError comes out of onWorker
				// wrapped in an ExecutionException.
				if (reply.getInt("status") != 0) {
					fail(reply.optString("message"));
				}
				return phone;
			}
		});
	}

	/** Signs in through the login screen: the guide app's root, or pushed over the tourist app's. */
	protected void signIn(String phone) {
		// Pushes a login screen only when one is not already on top.
		if (!(top() instanceof LoginFragment)) {
			((BaseFragment) top()).addFragment(new LoginFragment());
		}
		waitForTop(LoginFragment.class);
		((EditText) view(R.id.login_user_code)).setText(phone);
		((EditText) view(R.id.login_pass)).setText(PASSWORD);
		click(R.id.btn_login);
		waitUntil("login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Done only when the service reports a login and the login screen has left the
				// top.
				return service.isLogin() && !(top() instanceof LoginFragment);
			}
		});
	}

	/** Runs what is queued on the main thread, giving background work a moment. */
	protected void idle() {
		// Runs only tasks due at the scheduler's current time; work still running on other threads
		// is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 20 s for the app's background work and main thread to reach the condition. */
	protected void waitUntil(String what, Callable<Boolean> condition) {
		// Polls about every 20 ms for 20 s, so it makes at most about 1000 checks.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** The screen on top: the last one pushed, or else the root. */
	protected Fragment top() {
		FragmentManager fm = activity.getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		// The top entry's name is looked up as a fragment tag, so a pushed screen is found only if
		// its back-stack name equals its tag; with an empty back stack the root is found by the
		// tag MainFragment.
		String tag = count == 0 ? "MainFragment" : fm.getBackStackEntryAt(count - 1).getName();
		return fm.findFragmentByTag(tag);
	}

	/** Waits for a screen of the class to be on top. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T waitForTop(final Class<T> type) {
		waitUntil(type.getSimpleName() + " on top", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment top = top();
				// Also waits for the screen's view to exist, so view() and click work on the
				// returned screen.
				return type.isInstance(top) && top.getView() != null;
			}
		});
		return (T) top();
	}

	protected View view(int id) {
		// The top screen's views are searched first, so the same id elsewhere in the activity is
		// not picked by mistake; then the whole activity is searched.
		View view = top().getView().findViewById(id);
		if (view == null) {
			view = activity.findViewById(id);
		}
		return view;
	}

	protected void click(int id) {
		// performClick runs the listener at once; idle then runs whatever the listener posted.
		view(id).performClick();
		idle();
	}

	/**
	 * Sets up a guide in the guide app, as a new guide would: registers and signs in, sets the
	 * nickname, sends the ID card (the stand-in approves it, so the guide is listed) and the
	 * description, all through the app's own QuavobexNao; then signs out. Returns the user code.
	 */
	protected String newGuide(final String nickname, final String description) throws Exception {
		// Replaces any earlier start's activity and service for this test; the old service stays
		// in services.
		start(false);
		signIn(newAccount());
		// Read on the test thread after sign-in, before the worker call uses them.
		final QuavobexNao nao = service.getQuavobexNao();
		final Locator me = (Locator) service.getCurrentUser();
		onWorker(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				me.setNickname(nickname);
				checkReply(nao.editUserInfo(me));
				List<PicAttach> card = new ArrayList<PicAttach>();
				for (int i = 0; i < 3; i++) {
					PicAttach attach = new PicAttach();
					// Stores three bytes at the server under this name and uses the returned
					// address; the pictures get orders 0, 1 and 2.
					attach.setPicAddr(QuavobexServer.putFile("card" + i + ".png", new byte[] { 1, 2, 3 }));
					attach.setPicOrder(i);
					card.add(attach);
				}
				checkReply(nao.updateIdentifyInfo(card, 1));
				checkReply(nao.editGuideDesc(description));
				// Signs out on the worker after the three requests; me still holds the user code
				// that is read below.
				service.logout();
				return null;
			}
		});
		return me.getUserCode();
	}

	/**
	 * Runs the call on the app's service worker, after the app's own queued work, so that it
	 * never shares the app's one HTTP connection with it; returns the call's answer.
	 */
	protected <T> T onWorker(Callable<T> call) throws Exception {
		// A FutureTask lets the test poll for completion and then read the result or the failure.
		final FutureTask<T> task = new FutureTask<T>(call);
		// Queued behind any work the app already put on this worker.
		service.execute(task);
		waitUntil("service worker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.isDone();
			}
		});
		// Returns the call's result; a failure inside the call, including fail(), comes back
		// wrapped in an ExecutionException.
		return task.get();
	}

	private static void checkReply(String reply) throws Exception {
		JSONObject json = new JSONObject(reply);
		// Uses the same success rule as newAccount: status 0.
		if (json.getInt("status") != 0) {
			fail(json.optString("message"));
		}
	}

	/** Holds the app's worker until the returned latch counts down, so work queued meanwhile waits. */
	protected CountDownLatch holdWorker() {
		// The caller must count the latch down, or the worker stays blocked and waitForTasks and
		// finishAppWork time out.
		final CountDownLatch busy = new CountDownLatch(1);
		service.execute(new Runnable() {
			@Override
			public void run() {
				try {
					busy.await();
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set for the worker thread.
					Thread.currentThread().interrupt();
				}
			}
		});
		return busy;
	}

	/** Waits for the latest toast to read the text. */
	protected void waitForToast(final String text) {
		waitUntil("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast counts: a matching toast followed by another never
				// satisfies this.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Picks a small red picture through the picker view as a user would: its dialog's album
	 * entry, then the picker's answer handed back to the activity as Android does.
	 */
	protected void pickPicture(View picker) throws Exception {
		picker.performClick();
		idle();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		// The intent the app started for a result; delivering the result with this intent lets the
		// activity match its request code.
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity)
				.getNextStartedActivityForResult();
		java.io.File file = new java.io.File(activity.getCacheDir(), "picked.png");
		// A 40 x 20 bitmap filled red, written as a PNG into the app's cache directory.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 20,
				android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.RED);
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Returns RESULT_OK with the file's URI as data, the form a picker's answer takes.
		shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.fromFile(file)));
		idle();
	}

	/** Signs a fresh guide in and opens the guide's own page from the side menu; returns the guide. */
	protected Locator openGuidePage() throws Exception {
		start(false);
		signIn(newAccount());
		// These two taps, in this order, lead to the guide's own page.
		click(R.id.radio_locator_headPortrait);
		click(R.id.setting_layout_main);
		waitForTop(cn.quavobex.ui.locatorinfo.LocatorInfoFragment.class);
		return (Locator) service.getCurrentUser();
	}

	/** Starts the tourist app and opens the guide's page as a tourist sees it. */
	protected cn.quavobex.ui.locatorinfo.LocatorInfoFragment openAsTourist(String guideCode) {
		start(true);
		Locator guide = new Locator();
		// Only the user code is set; the page is handed this bare Locator.
		guide.setUserCode(guideCode);
		cn.quavobex.ui.locatorinfo.LocatorInfoFragment page = new cn.quavobex.ui.locatorinfo.LocatorInfoFragment();
		page.setLocator(guide);
		((BaseFragment) top()).addFragment(page);
		return waitForTop(cn.quavobex.ui.locatorinfo.LocatorInfoFragment.class);
	}

	/**
	 * Searches the tourist home tab for the guide by name; returns the result list once it shows
	 * the guide.
	 */
	protected ListView searchGuide(String nickname) {
		waitForTop(MainFragment.class);
		((EditText) view(R.id.radio_yueyou_main_search_keyword)).setText(nickname);
		click(R.id.radio_yueyou_main_search_btn);
		waitForTop(LocatorListFragment.class);
		ListView list = (ListView) view(R.id.locator_listview);
		// Called only to wait until the guide shows; openFoundGuide looks the position up again.
		rowOf(list, nickname);
		return list;
	}

	/** Searches for the guide by name and opens the guide's page from its row. */
	protected void openFoundGuide(String nickname) {
		ListView list = searchGuide(nickname);
		int position = rowOf(list, nickname);
		// The position counts the header row, as list positions do; the id argument is the same
		// number.
		list.performItemClick(null, position, position);
		waitForTop(cn.quavobex.ui.locatorinfo.LocatorInfoFragment.class);
	}

	/** The list position of the guide's row, loading further pages until it shows. */
	protected int rowOf(final ListView list, final String nickname) {
		// An array, so the inner Callable can write the result.
		final int[] position = { -1 };
		waitUntil(nickname + " listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The header and footer rows were added with null data, so only data rows can
				// match.
				for (int i = 0; i < list.getCount(); i++) {
					Object item = list.getItemAtPosition(i);
					if (item instanceof Locator && nickname.equals(((Locator) item).getNickname())) {
						position[0] = i;
						return true;
					}
				}
				((AbPullListView) list).getFooterView().performClick();
				// The footer click above asks for the next page, and returning false lets
				// waitUntil run the looper so the page can arrive; AbPullListView ignores the
				// click while a load runs, so repeated polls do not stack requests.
				return false;
			}
		});
		return position[0];
	}

	/** Waits until the service has run every task and upload queued so far (each queue runs in order). */
	protected void waitForTasks() {
		waitForTasks(service);
	}

	private void waitForTasks(QuavobexService service) {
		// One count per queue, because the same marker goes to both queues.
		final CountDownLatch done = new CountDownLatch(2);
		Runnable marker = new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		};
		try {
			service.execute(marker);
			// Each queue runs in order, so the marker running there means everything queued before
			// it has run.
			service.executeUpload(marker);
		} catch (RejectedExecutionException e) {
			// A destroyed service: its queues take no more work and end by themselves.
			return;
		}
		// Nested inside finishAppWork's own wait, this wait can take up to its own 20 s.
		waitUntil("queued tasks", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.getCount() == 0;
			}
		});
	}

	/**
	 * Ends the test's app work within the test: the queued tasks of every service it started run,
	 * then what they posted to the main thread, until two rounds in a row find the main thread with
	 * nothing to run. Work left over would run in the next test, against its fresh preferences.
	 */
	@After
	public void finishAppWork() {
		// An array, so the inner Callable can keep the count between rounds.
		final int[] quietRounds = new int[1];
		waitUntil("the app's work to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (QuavobexService started : services) {
					waitForTasks(started);
				}
				// A busy round resets the count: idle, busy, idle, idle finishes on the fourth
				// round. isIdle is read after the drains, so it reflects anything they posted.
				quietRounds[0] = shadowOf(Looper.getMainLooper()).isIdle() ? quietRounds[0] + 1 : 0;
				return quietRounds[0] == 2;
			}
		});
	}

}
