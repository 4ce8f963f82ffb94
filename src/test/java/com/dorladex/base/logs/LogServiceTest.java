/*
 * Follows one log line from the Logger singleton to QuavobexServer under Robolectric. A LogService
 * built by Robolectric is registered as the binder that the application's bind request receives. A
 * logged line must then be in a file named after the package in the files dir, and the next
 * scheduled alarm must repeat hourly. Firing that alarm must bring the line to the server's
 * uploaded logs and leave the file empty.
 */
package com.dorladex.base.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import cn.quavobex.AppTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.QuavobexServer;

public class LogServiceTest extends AppTestCase {

	@Test
	public void aLoggedLineLandsInItsFileAndAtTheServerOnTheHourlyUpload() throws Exception {
		start(true);
		// The application bound Logger as it started; the host now serves the LogService it
		// asked for.
		Application app = RuntimeEnvironment.getApplication();
		LogService logService = Robolectric.buildService(LogService.class).create().get();
		// This is registered before bindService runs, so the bind is answered with this service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LogService.class), logService.onBind(null));
		Logger.getInstance().bindService(app);
		idle();

		// nanoTime keeps the line unique, so an earlier file or upload cannot satisfy the checks.
		final String line = "line " + System.nanoTime();
		Logger.getInstance().i("LogServiceTest", line);
		final File file = new File(app.getFilesDir(), app.getPackageName());
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(line));

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		shadowOf(am).fireAlarm(alarm);
		final String name = file.getName();
		waitUntil("log at the server", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				byte[] log = QuavobexServer.uploadedLogs().get(name);
				return log != null && new String(log, StandardCharsets.UTF_8).contains(line) && file.length() == 0;
			}
		});
	}

}
