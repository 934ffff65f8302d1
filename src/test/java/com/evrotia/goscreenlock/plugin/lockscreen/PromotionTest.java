/*
 * Covers the promotion notification and the download its tap can start. notifyAfter moves the last
 * upload time back, calls Util.sendNotify and reads back every notification posted so far, so
 * tests cancel all between steps. With a SIM set up by inChina, the tap starts GoDownloadService.
 * The test runs that service against a local StubServer reached through a TLS proxy, waiting for
 * its download thread before checking the notifications.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.evrotia.goscreenlock.plugin.lockscreen.service.GoDownloadService;
import com.evrotia.goscreenlock.plugin.lockscreen.service.PublicDefine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	/**
	 * The served folder is fresh for each test; files put into it are what the stub server can
	 * return.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(Util.SHAREPREFRENCE_NAME, Context.MODE_PRIVATE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private HttpServer server;
	private ServerSocket proxy;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			// server and proxy are set together in tapPromotion, so one null check covers both.
			server.stop(0);
			proxy.close();
		}
	}

	private List<Notification> notifyAfter(long days) {
		// The extra second puts the time just past the whole number of days: for 2 days it is now
		// minus 172,800,000 minus 1000 milliseconds.
		Util.setLastUploadTime(app, System.currentTimeMillis() - days * 24 * 60 * 60 * 1000 - 1000);
		Util.sendNotify(app);
		return shadowOf(notifications).getAllNotifications();
	}

	private String title(Notification notification) {
		return shadowOf(notification).getContentTitle().toString();
	}

	@Test
	public void promotionIsPostedOnceAfterTwoDays() {
		assertEquals(0, notifyAfter(1).size());
		List<Notification> posted = notifyAfter(2);
		assertEquals(1, posted.size());
		assertEquals(app.getString(R.string.show_golocker_title), title(posted.get(0)));
		// outside China, its tap opens the store link
		assertTrue(shadowOf(posted.get(0).contentIntent).isActivityIntent());
		assertTrue(shadowOf(posted.get(0).contentIntent).getSavedIntent().getDataString().startsWith("market://details?id=com.evrotia.goscreenlock&"));
		notifications.cancelAll();
		// A third day posts nothing: the promotion goes out only once unless its first-send flag
		// is set again, as below.
		assertEquals(0, notifyAfter(3).size());

		// with the lock app installed, the touch app is suggested instead; not once both are
		prefs.edit().putBoolean(Util.IS_FIRST_SEND_NOTIFYCATION, true).putBoolean(Util.IS_GLOCKER_INSTALLED, true).commit();
		assertEquals(app.getString(R.string.server_download_to_toucher), title(notifyAfter(3).get(0)));
		notifications.cancelAll();
		prefs.edit().putBoolean(Util.IS_FIRST_SEND_NOTIFYCATION, true).putBoolean(Util.IS_TOUCHER_INSTALLED, true).commit();
		assertEquals(0, notifyAfter(3).size());
	}

	private void inChina() {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		// A ready SIM with this operator code makes the app choose its download branch over the
		// store link.
		shadowOf(phone).setSimOperator("46001");
	}

	// the promotion for a user in China, tapped: Android starts the service that its intent names
	private GoDownloadService tapPromotion() throws Exception {
		inChina();
		notifyAfter(2).get(0).contentIntent.send();
		notifications.cancelAll(); // as the tap's auto-cancel does
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(GoDownloadService.class.getName(), start.getComponent().getClassName());
		assertEquals(R.drawable.golocker, start.getIntExtra(Util.DOWN_LOAD_ICON_ID, 0));
		assertEquals(app.getString(R.string.server_download_file_name), start.getStringExtra(PublicDefine.DOWNLOAD_FILENAME_KEY));
		// Only the scheme and the file name are pinned, since the request is routed to the local
		// proxy whatever its host.
		assertTrue(start.getStringExtra(PublicDefine.DOWNLOAD_URL_KEY).matches("https://.*/wKiiB1EGI8uEMM2bAAAAAL3Dxco770\\.apk"));
		server = StubServer.start(0, served.getRoot());
		proxy = StubServer.startTls(0, server);
		// These system properties send every https connection in the JVM through the proxy on the
		// loopback address.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		// The download's HttpsURLConnection takes its sockets from StubServer's TLS context.
		HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tls().getSocketFactory());
		// Snapshot before starting, so joinNewThreads waits for the download thread and whatever
		// else the service started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		GoDownloadService service = Robolectric.buildService(GoDownloadService.class, start).create().startCommand(0, 1).get();
		Start.joinNewThreads(before);
		return service;
	}

	/** Keeps the text of every notification posted, in order, where Android keeps only the latest. */
	@Implements(NotificationManager.class)
	public static class PostedTexts extends ShadowNotificationManager {
		/**
		 * Synchronized because notify is called from the download thread, while the test thread
		 * reads the list afterwards.
		 */
		static final List<String> TEXTS = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void notify(int id, Notification notification) {
			TEXTS.add(shadowOf(notification).getContentText().toString());
			// The parent still records the notification, so getAllNotifications keeps working in
			// the tests using this shadow.
			super.notify(id, notification);
		}
	}

	@Test
	@Config(shadows = PostedTexts.class)
	public void tappedPromotionDownloadsTheAppAndOffersToInstallIt() throws Exception {
		byte[] apk = new byte[100000];
		// Seeded random bytes, so the served file is the same on each run and large enough for
		// many progress steps.
		new java.util.Random(1).nextBytes(apk);
		Files.write(new File(served.getRoot(), "wKiiB1EGI8uEMM2bAAAAAL3Dxco770.apk").toPath(), apk);
		PostedTexts.TEXTS.clear();
		GoDownloadService service = tapPromotion();
		// the start, the percentage up to 100, then the finish
		List<String> texts = PostedTexts.TEXTS;
		assertTrue(texts.contains(app.getString(R.string.server_begin_download)));
		// The latest text, at the end, is the finish; the one before it must be 100 percent, the
		// last progress step.
		assertEquals(app.getString(R.string.server_downloading, 100), texts.get(texts.size() - 2));
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.server_download_finish), shadowOf(done).getContentText());
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's file URI points at the saved copy, whose bytes must equal the
		// served ones.
		assertArrayEquals(apk, Files.readAllBytes(new File(Uri.parse(install.getDataString()).getPath()).toPath()));
		// The download count fell back to zero, so the service stopped itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void missingFileEndsInTheFailNotification() throws Exception {
		// Nothing was written into the served folder, so the request for the APK cannot succeed.
		tapPromotion();
		Notification failed = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.server_download_fail), shadowOf(failed).getContentText());
	}

	@Test
	public void touchAppIsDownloadedOverTlsToo() throws Exception {
		inChina();
		prefs.edit().putBoolean(Util.IS_GLOCKER_INSTALLED, true).commit();
		notifyAfter(2).get(0).contentIntent.send();
		assertTrue(shadowOf(app).getNextStartedService().getStringExtra(PublicDefine.DOWNLOAD_URL_KEY).startsWith("https://"));
	}
}
