/*
 * Drives the floating icon end to end. A broadcast lets the app's receiver ask for
 * SuspendedService, the test builds that service from the requested intent, and the icon is then
 * the first view in the shadow window manager. Touches go to the icon directly, and the main
 * looper is idled after each so that posted moves and snaps have run before the asserts. Other
 * tests cover which stored flags let boot or unlock start the service, and the device admin
 * declaration.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.evrotia.goscreenlock.plugin.lockscreen.service.SuspendedService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(Util.SHAREPREFRENCE_NAME, Context.MODE_PRIVATE);
	private SuspendedService service;
	private MyImageView icon;

	/**
	 * Writes the boot-start, floating-icon and lock-screen flags in one commit.
	 */
	private void store(boolean bootOn, boolean iconOn, boolean lockOn) {
		prefs.edit().putBoolean(Util.IS_BOOT_START_ON, bootOn).putBoolean(Util.IS_USE_SUSPEND_ICON, iconOn)
				.putBoolean(Util.LOCK_SCREEN_STATE, lockOn).commit();
	}

	private Intent broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		// Null when no receiver asked for a service, which the flag tests rely on.
		return shadowOf(app).getNextStartedService();
	}

	// as at boot with every flag on: the receiver asks for the service and Android starts it
	private void startIcon() {
		store(true, true, true);
		Intent start = broadcast(Intent.ACTION_BOOT_COMPLETED);
		// create then startCommand mirrors Android starting the service from that intent.
		service = Robolectric.buildService(SuspendedService.class, start).create().startCommand(0, 1).get();
		icon = (MyImageView) shownIcon();
	}

	private Object shownIcon() {
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		shadowOf(Looper.getMainLooper()).idle();
		// Null once the icon has been removed from the window, as after a long press.
		return windows.getViews().isEmpty() ? null : windows.getViews().get(0);
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WindowManager.LayoutParams position() {
		return (WindowManager.LayoutParams) icon.getLayoutParams();
	}

	private int width() {
		return app.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		return app.getResources().getDisplayMetrics().heightPixels;
	}

	@Test
	public void iconIsShownDraggedAndSnappedToTheNearestEdge() {
		startIcon();
		assertTrue(icon.isAttachedToWindow());
		// The icon rests at alpha 150 and turns fully opaque while touched.
		assertEquals(150, icon.getImageAlpha());
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(255, icon.getImageAlpha());
		touch(MotionEvent.ACTION_MOVE, 200, 150);
		// A move centres the icon on the finger, and y also subtracts the status bar height.
		assertEquals(200 - icon.getWidth() / 2, position().x);
		assertEquals(150 - icon.getHeight() / 2 - icon.getStatusBarHeight(app), position().y);
		int y = position().y;
		touch(MotionEvent.ACTION_UP, 200, 150);
		assertEquals(150, icon.getImageAlpha());
		// released nearer the right edge than any other
		assertEquals(width(), position().x);
		assertEquals(width(), prefs.getInt(Util.XMARGIN, -1));
		// The snap keeps y and saves both coordinates for later placement.
		assertEquals(y, prefs.getInt(Util.YMARGIN, -1));
	}

	@Test
	public void releaseSnapsToTheNearestEdgeLeftWinningTies() {
		startIcon();
		int w = width(), h = height();
		int[][] releases = { { 10, h / 2 }, { w - 10, h / 2 }, { w / 2, 10 }, { w / 2, h - 10 }, { 10, 10 } };
		// -1 marks a coordinate the snap must leave at its moved value. The last release, 10 from
		// both left and top, is a tie that snaps to the left.
		int[][] snapped = { { 0, -1 }, { w, -1 }, { -1, 0 }, { -1, h }, { 0, -1 } };
		for (int i = 0; i < releases.length; i++) {
			WindowManager.LayoutParams before = new WindowManager.LayoutParams();
			before.copyFrom(position());
			touch(MotionEvent.ACTION_DOWN, w / 2 + 30, h / 2 + 30);
			touch(MotionEvent.ACTION_MOVE, releases[i][0], releases[i][1]);
			int movedX = position().x, movedY = position().y;
			touch(MotionEvent.ACTION_UP, releases[i][0], releases[i][1]);
			assertEquals("x of release " + i, snapped[i][0] < 0 ? movedX : snapped[i][0], position().x);
			assertEquals("y of release " + i, snapped[i][1] < 0 ? movedY : snapped[i][1], position().y);
		}
	}

	@Test
	public void tapOpensMainActivity() {
		startIcon();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Five pixels of movement between down and up still counts as a tap, not a drag.
		touch(MotionEvent.ACTION_UP, 105, 105);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// NEW_TASK is needed because the activity is started from a service, not from an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void longPressHidesIconUntilItsNotificationIsTapped() throws Exception {
		startIcon();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Holding for one second of looper time, with no up event, counts as a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shownIcon());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification hidden = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.there_is_lock_screen), shadowOf(hidden).getContentTitle());
		assertTrue((hidden.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		hidden.contentIntent.send();
		// Tapping the notification asks for the service again. Feeding that intent to the running
		// service, as Android would, brings back the very same view.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertEquals(icon, shownIcon());
	}

	@Test
	public void rotationRescalesTheSavedEdgePosition() {
		// Saved on the left edge at y 200 in portrait before the icon starts.
		prefs.edit().putInt(Util.XMARGIN, 0).putInt(Util.YMARGIN, 200).commit();
		startIcon();
		int shortEdge = width(), longEdge = height();
		RuntimeEnvironment.setQualifiers("+land");
		icon.dispatchConfigurationChanged(app.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, position().x);
		// y is scaled by the ratio of the short edge to the long edge: with 320 and 480 it becomes
		// 200 * 320 / 480 = 133 in integer arithmetic.
		assertEquals(200 * shortEdge / longEdge, position().y);
		// and on the right edge, back to portrait
		prefs.edit().putInt(Util.XMARGIN, longEdge).commit();
		RuntimeEnvironment.setQualifiers("+port");
		icon.dispatchConfigurationChanged(app.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shortEdge, position().x);
		// A saved x at the old long edge is read as the right edge, moved to the new width and
		// saved again.
		assertEquals(shortEdge, prefs.getInt(Util.XMARGIN, -1));
	}

	@Test
	public void bootAndFirstUnlockStartTheIconOnlyWhenEveryFlagIsOn() {
		// Each missing flag, first lock screen then boot start, leaves the receiver without a
		// service request.
		store(true, true, false);
		assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
		store(false, true, true);
		assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
		store(true, true, true);
		assertEquals(SuspendedService.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
		assertTrue(prefs.getBoolean(Util.IS_BOOT_START, false));

		// first unlock: lockscreenstate counts as on when never stored
		prefs.edit().clear().putBoolean(Util.IS_BOOT_START_ON, true).putBoolean(Util.IS_USE_SUSPEND_ICON, true).commit();
		assertEquals(SuspendedService.class.getName(), broadcast(Intent.ACTION_USER_PRESENT).getComponent().getClassName());
		// The first unlock clears the first-start flag, so the second unlock requests nothing.
		assertFalse(prefs.getBoolean(Util.IS_FIRST_START, true));
		assertNull(broadcast(Intent.ACTION_USER_PRESENT));
	}

	@Test
	public void deviceAdminReceiverAsksForForceLock() throws Exception {
		Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
		assertEquals(LockScreenReceiver.class.getName(), receiver.activityInfo.name);
		// DeviceAdminInfo parses the receiver's device admin meta-data, which must declare the
		// force-lock policy.
		DeviceAdminInfo info = new DeviceAdminInfo(app, receiver);
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
		// The bind permission limits who can send the admin broadcasts to the system.
		assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.activityInfo.permission);
	}
}
