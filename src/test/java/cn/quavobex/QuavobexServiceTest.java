package cn.quavobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.QuavobexServer;

/**
 * What QuavobexService does without a screen: location fixes go to the server, and the push alias
 * follows the signed-in user.
 */
public class QuavobexServiceTest extends AppTestCase {

	@Test
	public void aLocationFixReachesTheServerUntilTheServiceStops() throws Exception {
		start(false);
		signIn(newAccount());
		final String userCode = service.getUser_2().getUserCode();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(22.5431);
		fix.setLongitude(114.0579);
		shadowOf(lm).simulateLocation(fix);
		waitUntil("location at the server", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return QuavobexServer.lastLocation(userCode) != null;
			}
		});
		assertArrayEquals(new double[] { 22.5431, 114.0579 }, QuavobexServer.lastLocation(userCode), 1e-6);

		service.onDestroy();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(service));
	}

	@Test
	public void theAliasIsTheUserCodeAfterLogin() throws Exception {
		start(true);
		signIn(newAccount());
		waitUntil("alias set", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.getUser_2().getUserCode().equals(JPushInterface.getAlias());
			}
		});
	}

	@Test
	public void aTimedOutAliasIsSetAgainAMinuteLater() throws Exception {
		start(true);
		String phone = newAccount();
		JPushInterface.answerNext(6002);
		signIn(phone);
		String userCode = service.getUser_2().getUserCode();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idleFor(Duration.ofSeconds(59));
		assertNotEquals(userCode, JPushInterface.getAlias());
		main.idleFor(Duration.ofSeconds(1));
		assertEquals(userCode, JPushInterface.getAlias());
	}

}
