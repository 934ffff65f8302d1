/*
 * Tests the stats upload under Robolectric. Before each test, StubServer runs on a free local
 * port, and the JVM's HTTP proxy properties point at it, so the app's own URLs reach it and every
 * decrypted record lands in StubServer.RECORDS. Each test then opens SettingActivity, calls
 * Upload.upLoadInfo directly, or fires the alarm the activity schedules. It waits for the upload
 * threads to end, then checks the record count and the stored upload_time.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.evrotia.goscreenlock.plugin.lockscreen.analytic.Upload;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file Upload is expected to write, read here for its upload_time key.
	 */
	private final SharedPreferences upload = app.getSharedPreferences("upload", Context.MODE_PRIVATE);
	private HttpServer server;

	/**
	 * Every server swap must go through here: the field tells stopServer which server to stop, and
	 * clearing RECORDS restarts the count at zero for each server.
	 */
	private void serve(HttpServer stats) {
		server = stats;
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port comes from the bound address because port 0 lets the system pick a free one.
		System.setProperty("http.proxyPort", String.valueOf(stats.getAddress().getPort()));
		StubServer.RECORDS.clear();
	}

	@Before
	public void startStatsServer() throws Exception {
		serve(StubServer.start(0, new File(".")));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private ActivityController<SettingActivity> openSettings() throws InterruptedException {
		// Snapshot of the live threads, taken before the activity starts, so threads started by
		// its setup can be told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		Start.joinNewThreads(before);
		return controller;
	}

	@Test
	public void firstOpenSendsOneRecordAndASecondOpenWithinEightHoursNone() throws Exception {
		openSettings().pause().stop().destroy();
		assertEquals(1, StubServer.RECORDS.size());
		Locale locale = Locale.getDefault();
		// Fields are joined by "||": virtual IMEI, 200, language-country (for example en-US), then
		// 0.
		assertEquals(Upload.getVirtualIMEI(app) + "||200||" + locale.getLanguage() + "-" + locale.getCountry() + "||0",
				StubServer.RECORDS.get(0));
		// Opened right after the first upload, so no new record may arrive.
		openSettings();
		assertEquals(1, StubServer.RECORDS.size());
	}

	@Test
	public void forcedUploadTriesThreeTimesAndStoresTheTimeOnlyOnSuccess() throws Exception {
		server.stop(0);
		final AtomicInteger posts = new AtomicInteger();
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers 500 with no body (length -1) to every path and counts each request.
		refusing.createContext("/", exchange -> {
			posts.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		refusing.start();
		serve(refusing);
		Upload.upLoadInfo(app, true);
		assertEquals(3, posts.get());
		// A result of 0 is the default, so a failed upload must leave upload_time unset.
		assertEquals(0, upload.getLong("upload_time", 0));

		server.stop(0);
		serve(StubServer.start(0, new File(".")));
		// Taken before the upload, so the stored time must be at or after it.
		long before = System.currentTimeMillis();
		Upload.upLoadInfo(app, true);
		assertEquals(1, StubServer.RECORDS.size());
		assertTrue(upload.getLong("upload_time", 0) >= before);
	}

	// eight hours after the last upload
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// Nine hours back, so more than the eight-hour interval has passed since the last upload.
		upload.edit().putLong("upload_time", System.currentTimeMillis() - 9 * 60 * 60 * 1000).commit();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		alarm.operation.send();
		// Lets the main looper run what the alarm's PendingIntent posted before the new threads
		// are awaited.
		shadowOf(Looper.getMainLooper()).idle();
		Start.joinNewThreads(before);
	}

	@Test
	public void eightHourAlarmUploadsWhileTheScreenIsOpenOnly() throws Exception {
		ActivityController<SettingActivity> controller = openSettings();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// 8 × 60 × 60 × 1000 = 28,800,000 ms.
		assertEquals(8 * 60 * 60 * 1000, alarm.interval);
		// Drops the record sent when the activity opened, so only the alarm's upload is counted.
		StubServer.RECORDS.clear();
		fire(alarm);
		assertEquals(1, StubServer.RECORDS.size());
		controller.pause().stop().destroy();
		// Fired after destroy: the count must stay at 1.
		fire(alarm);
		assertEquals(1, StubServer.RECORDS.size());
	}
}
