/*
 * Runs QuavobexService under Robolectric against the stub server and checks what it does without a
 * screen. Each test first calls start, with true for the tourist app and false for the guide app,
 * as the account tests show. Most tests then sign in a fresh account from newAccount. Results from
 * background threads are polled with waitUntil. Timed retries are driven by moving the main
 * looper's clock forward with idleFor, not by sleeping.
 */
package cn.quavobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;
import cn.quavobex.exception.NaoException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.QuavobexServer;

/**
 * What QuavobexService does without a screen: location fixes go to the server, the push alias
 * follows the signed-in user, error answers free their connections, and its threads end with it.
 */
public class QuavobexServiceTest extends AppTestCase {

	@Test
	public void aLocationFixReachesTheServerUntilTheServiceStops() throws Exception {
		start(false);
		signIn(newAccount());
		final String userCode = service.getCurrentUser().getUserCode();
		final List<Thread> threads = new ArrayList<Thread>();
		// The worker thread is recorded by having it return itself; onWorker hands back the
		// callable's result.
		threads.add(onWorker(new Callable<Thread>() {
			@Override
			public Thread call() {
				return Thread.currentThread();
			}
		}));
		FutureTask<Thread> upload = new FutureTask<Thread>(new Callable<Thread>() {
			@Override
			public Thread call() {
				return Thread.currentThread();
			}
		});
		// The upload executor's thread is captured the same way. The FutureTask is read with a
		// 20-second limit so that a stalled executor fails the test instead of hanging it.
		service.executeUpload(upload);
		threads.add(upload.get(20, TimeUnit.SECONDS));
		// This snapshot is taken after the worker and upload threads already exist, so only
		// threads started by the location fix count as new in the loop below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(22.5431);
		fix.setLongitude(114.0579);
		// The fix goes to the registered location listeners; the check after onDestroy shows the
		// service is expected to be one of them.
		shadowOf(lm).simulateLocation(fix);
		waitUntil("location at the server", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return QuavobexServer.lastLocation(userCode) != null;
			}
		});
		// Both coordinates must reach the server within 1e-6 of the simulated values.
		assertArrayEquals(new double[] { 22.5431, 114.0579 }, QuavobexServer.lastLocation(userCode), 1e-6);
		// The location upload's thread: the one pool thread that the fix started.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
				threads.add(thread);
			}
		}
		// Two recorded threads plus exactly one new pool thread; finding none or two new ones
		// fails here.
		assertEquals(3, threads.size());

		service.onDestroy();
		// Destroying the service must also remove it from the location manager's listeners.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(service));
		// The worker, upload and location threads end with the service.
		waitUntil("the service's threads to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Thread thread : threads) {
					if (thread.isAlive()) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void errorAnswersLeaveTheSharedClientItsConnections() throws Exception {
		start(true);
		final QuavobexNao nao = service.getQuavobexNao();
		// More error answers than the client keeps connections to one server.
		String reply = onWorker(new Callable<String>() {
			@Override
			public String call() throws Exception {
				for (int i = 0; i < 3; i++) {
					try {
						nao.getDictionary(null, "Nothing");
						fail("answered");
					} catch (NaoException e) {
						assertEquals("404", e.getMessage());
					}
				}
				return nao.getDictionary(null, "Language");
			}
		});
		// The fourth call answers with status 0, which shows the three failed calls handed back
		// their connections; otherwise this call would find none free.
		assertEquals(0, new JSONObject(reply).getInt("status"));
	}

	@Test
	public void aServiceOnlyBoundIsDestroyedWithoutACrash() {
		// The service is only bound, never started or signed in; the test passes if this lifecycle
		// runs without throwing.
		Robolectric.buildService(QuavobexService.class).create().bind().unbind().destroy();
	}

	@Test
	public void theAliasIsTheUserCodeAfterLogin() throws Exception {
		start(true);
		signIn(newAccount());
		waitUntil("alias set", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled because the alias is set in the background after sign-in completes.
				return service.getCurrentUser().getUserCode().equals(JPushInterface.getAlias());
			}
		});
	}

	@Test
	public void aTimedOutAliasIsSetAgainAMinuteLater() throws Exception {
		start(true);
		String phone = newAccount();
		// The push stub answers the next alias request with code 6002, the case this test treats
		// as timed out.
		JPushInterface.answerNext(6002);
		signIn(phone);
		String userCode = service.getCurrentUser().getUserCode();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// At 59 seconds the retry has not run yet; one more second completes the minute, and the
		// alias then matches.
		main.idleFor(Duration.ofSeconds(59));
		assertNotEquals(userCode, JPushInterface.getAlias());
		main.idleFor(Duration.ofSeconds(1));
		assertEquals(userCode, JPushInterface.getAlias());
	}

}
