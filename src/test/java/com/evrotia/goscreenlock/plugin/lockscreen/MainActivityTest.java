/*
 * Checks what MainActivity does as soon as it is created, depending on the device admin state set
 * on the shadow policy manager. It either locks and finishes, or requests the admin and finishes.
 * When locking throws, it removes the admin and shows a toast.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ComponentName admin = new ComponentName(app, LockScreenReceiver.class);

	private MainActivity launch() {
		// setup runs create, start, resume and the steps after them, so everything the activity
		// does on opening has happened when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void locksAtOnceWhenAdminIsActive() {
		shadowOf(dpm).setActiveAdmin(admin);
		MainActivity activity = launch();
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void asksForAdminWhenNotActive() {
		MainActivity activity = launch();
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		// The request names LockScreenReceiver and carries the prompt text shown on the system's
		// activation screen.
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(app.getString(R.string.onekey_lock_prompt), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
		assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertTrue(activity.isFinishing());
	}

	/** A device policy service that refuses to lock, as one does when the policy was not granted. */
	@Implements(DevicePolicyManager.class)
	public static class RefusingLock extends ShadowDevicePolicyManager {
		/**
		 * Replaces only lockNow; the other shadow methods, such as setActiveAdmin and
		 * isAdminActive, keep working for the test that uses it.
		 */
		@Implementation
		@Override
		protected void lockNow() {
			throw new SecurityException("force-lock not granted");
		}
	}

	@Test
	@Config(shadows = RefusingLock.class)
	public void refusedLockRemovesAdminAndShowsToast() {
		shadowOf(dpm).setActiveAdmin(admin);
		launch();
		// The SecurityException leaves the admin removed and a toast asking for activation again.
		assertFalse(dpm.isAdminActive(admin));
		assertEquals(app.getString(R.string.onekey_lock_error_active_again), ShadowToast.getTextOfLatestToast());
	}
}
