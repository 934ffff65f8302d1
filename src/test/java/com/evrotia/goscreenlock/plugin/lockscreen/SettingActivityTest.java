/*
 * Checks each row of SettingActivity by clicking it and reading the queues the shadows keep:
 * started and stopped services, started activities, broadcasts, and the stored preferences. Device
 * admin is granted or withdrawn on the shadow policy manager. The activity is then paused and
 * resumed through the kept controller so that onResume rereads that state. Row helpers find a
 * child inside a row view by id: the title, the summary or the checkbox image.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrotia.goscreenlock.plugin.lockscreen.crashreport.ErrorReporter;
import com.evrotia.goscreenlock.plugin.lockscreen.service.SuspendedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ComponentName admin = new ComponentName(app, LockScreenReceiver.class);
	private final SharedPreferences prefs = app.getSharedPreferences(Util.SHAREPREFRENCE_NAME, Context.MODE_PRIVATE);
	private ActivityController<SettingActivity> controller;
	private SettingActivity activity;

	private void open() {
		// The controller is kept so tests can pause and resume the same activity later.
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
		activity = controller.get();
	}

	private void click(int row) {
		activity.findViewById(row).performClick();
	}

	private String text(int row, int id) {
		TextView view = (TextView) activity.findViewById(row).findViewById(id);
		// Hidden text reads as null, so a row without a summary compares equal to null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private boolean checked(int row) {
		ImageView box = (ImageView) activity.findViewById(row).findViewById(R.id.checkbox_img);
		// The box's state is read from the resource its drawable was created from, with
		// checkbox_on meaning checked.
		return shadowOf(box.getDrawable()).getCreatedFromResId() == R.drawable.checkbox_on;
	}

	// enabled: clickable with the title in title_color; greyed: not clickable, grey title
	private boolean enabled(int row) {
		View view = activity.findViewById(row);
		int color = ((TextView) view.findViewById(R.id.preference_title)).getCurrentTextColor();
		// Also fails the test if clickability and the grey title ever disagree.
		assertEquals(view.isClickable(), color != Color.GRAY);
		return view.isClickable();
	}

	private void store(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	private Intent nextService(boolean started) {
		// Takes the next entry from the started queue or from the stopped one; each call consumes
		// it.
		return started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
	}

	@Test
	public void settingsScreenShowsEveryRowWithStoredStates() {
		shadowOf(dpm).setActiveAdmin(admin);
		store(Util.IS_USE_SUSPEND_ICON, true);
		open();
		// The two section headers use title_name rather than preference_title.
		assertEquals(app.getString(R.string.locker_setting_routine), text(R.id.locker_setting_general, R.id.title_name));
		assertEquals(app.getString(R.string.about), text(R.id.about, R.id.title_name));
		int[] rows = { R.id.start_lock_screen, R.id.use_suspend_icon, R.id.boot_start, R.id.send_shortcut, R.id.for_help,
				R.id.unstall, R.id.feedback_key };
		int[] titles = { R.string.start_lock_screen, R.string.use_suspend_icon, R.string.boot_start, R.string.send_shortcut,
				R.string.for_help, R.string.unstall, R.string.feedback };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(app.getString(titles[i]), text(rows[i], R.id.preference_title));
			// Only the help row shows a summary; every other row hides it.
			assertEquals(rows[i] == R.id.for_help ? app.getString(R.string.for_help_detail) : null,
					text(rows[i], R.id.preference_summary));
		}
		assertTrue(checked(R.id.start_lock_screen));
		assertTrue(checked(R.id.use_suspend_icon));
		// Lock is checked from the active admin and the icon from the stored flag; boot start is
		// unchecked since its flag was never stored.
		assertFalse(checked(R.id.boot_start));
	}

	@Test
	public void oneKeyLockRowAsksForAdminThenRemovesIt() {
		open();
		click(R.id.start_lock_screen);
		// Without an active admin the click asks the system to activate LockScreenReceiver.
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// the request was denied: onResume turns the box off again
		controller.pause().resume();
		assertFalse(checked(R.id.start_lock_screen));
		assertFalse(prefs.getBoolean(Util.LOCK_SCREEN_STATE, true));

		shadowOf(dpm).setActiveAdmin(admin);
		controller.pause().resume();
		assertTrue(checked(R.id.start_lock_screen));
		click(R.id.start_lock_screen);
		// With the admin active, the click removes it and also stops SuspendedService.
		assertFalse(dpm.isAdminActive(admin));
		assertEquals(SuspendedService.class.getName(), nextService(false).getComponent().getClassName());
		assertFalse(checked(R.id.start_lock_screen));
	}

	@Test
	public void floatingIconRowStartsAndStopsTheServiceAndBootStartFollows() {
		shadowOf(dpm).setActiveAdmin(admin);
		open();
		// Boot start stays greyed while the floating icon is off.
		assertFalse(enabled(R.id.boot_start));
		click(R.id.use_suspend_icon);
		// Turning the icon on starts SuspendedService and makes boot start available.
		assertEquals(SuspendedService.class.getName(), nextService(true).getComponent().getClassName());
		assertTrue(checked(R.id.use_suspend_icon));
		assertTrue(enabled(R.id.boot_start));
		click(R.id.use_suspend_icon);
		assertEquals(SuspendedService.class.getName(), nextService(false).getComponent().getClassName());
		assertFalse(prefs.getBoolean(Util.IS_USE_SUSPEND_ICON, true));
		assertFalse(enabled(R.id.boot_start));
	}

	@Test
	public void bootStartRowStoresItsState() {
		open();
		// The boot-start row needs no admin; each click flips and stores IS_BOOT_START_ON.
		click(R.id.boot_start);
		assertTrue(prefs.getBoolean(Util.IS_BOOT_START_ON, false));
		assertTrue(checked(R.id.boot_start));
		click(R.id.boot_start);
		assertFalse(prefs.getBoolean(Util.IS_BOOT_START_ON, true));
	}

	@Test
	public void shortcutRowBroadcastsInstallShortcutForMainActivity() {
		open();
		click(R.id.send_shortcut);
		// The shortcut is a launcher broadcast, not an activity start; its icon travels as a
		// resource name.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(app.getString(R.string.shortcut_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(new ComponentName(app, MainActivity.class), target.getComponent());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.icon), icon.resourceName);
	}

	@Test
	public void uninstallRowRemovesAdminThenAsksToDelete() {
		shadowOf(dpm).setActiveAdmin(admin);
		open();
		click(R.id.unstall);
		// The admin is removed before the delete screen opens, since Android does not uninstall a
		// package whose device admin is active.
		assertFalse(dpm.isAdminActive(admin));
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), delete.getData());
	}

	@Test
	public void feedbackRowSendsMailWithDeviceDetailsOrOpensTheWebPage() {
		open();
		click(R.id.feedback_key);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body gives sizes in whole megabytes by integer division: 12,884,901,888 bytes / 1024
		// / 1024 = 12288MB.
		assertTrue(body, body.contains("\nTotalMemSize=" + ErrorReporter.getTotalInternalMemorySize() / 1024 / 1024 + "MB"));
		assertTrue(body, body.contains("\nFreeMemSize=" + ErrorReporter.getAvailableInternalMemorySize() / 1024 / 1024 + "MB"));
		// Available space can never exceed total space on the same partition.
		assertTrue(ErrorReporter.getTotalInternalMemorySize() >= ErrorReporter.getAvailableInternalMemorySize());

		// no mail app: only a browser answers
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With activity checking on, starting an intent that nothing resolves throws. The mail
		// intent then fails, and the activity falls back to the web page, which the fake browser
		// answers.
		shadowOf(app).checkActivities(true);
		click(R.id.feedback_key);
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void rowsFollowLockAndIconStates() {
		// lock off: shortcut, icon and boot start greyed
		open();
		assertFalse(enabled(R.id.send_shortcut) || enabled(R.id.use_suspend_icon) || enabled(R.id.boot_start));
		// lock on, icon off: boot start stays greyed
		shadowOf(dpm).setActiveAdmin(admin);
		// The resume makes the activity reread the admin state granted just before.
		controller.pause().resume();
		assertTrue(enabled(R.id.send_shortcut) && enabled(R.id.use_suspend_icon));
		assertFalse(enabled(R.id.boot_start));
		// turning the lock off from its row greys them at once
		click(R.id.start_lock_screen);
		assertFalse(enabled(R.id.send_shortcut) || enabled(R.id.use_suspend_icon) || enabled(R.id.boot_start));
	}

	@Test
	public void installedTouchAppHidesItsRowsAndKeepsTheIconOff() {
		PackageInfo toucher = new PackageInfo();
		toucher.packageName = Util.TOUCHER_PACKAGE_NAME;
		// Installing the touch app package changes the layout even with the admin active and the
		// icon flag stored as on.
		shadowOf(app.getPackageManager()).installPackage(toucher);
		shadowOf(dpm).setActiveAdmin(admin);
		store(Util.IS_USE_SUSPEND_ICON, true);
		open();
		for (int id : new int[] { R.id.use_suspend_icon, R.id.after_short_cut, R.id.after_suspend_icon, R.id.boot_start,
				R.id.for_help }) {
			// These rows and the separators after the shortcut and icon rows are all removed from
			// the layout, not just hidden.
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.send_shortcut).getVisibility());
		// The stored icon flag alone does not start SuspendedService while the touch app is
		// present.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
