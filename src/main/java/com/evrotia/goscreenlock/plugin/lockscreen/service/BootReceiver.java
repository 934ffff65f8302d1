/*
 * Starts SuspendedService after boot or after the first unlock, but only when flags in the app's
 * private preferences allow it. The boot path also records isbootstart, and the unlock path clears
 * isfirststart so that it runs once.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Returning early on a null intent or action keeps the equals calls below from throwing.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences preferences = context.getSharedPreferences("com.evrotia.goscreenlock.plugin.lockscreen", Context.MODE_PRIVATE);
			if (preferences != null) {
				// All three flags must be true, and missing keys count as false, so nothing starts
				// until each flag has been saved as true.
				if (preferences.getBoolean("isbootstarton", false)
						&& preferences.getBoolean("isusesuspendicon", false)
						&& preferences.getBoolean("lockscreenstate", false)) {
					SharedPreferences.Editor editor = preferences.edit();
					// commit writes synchronously, so isbootstart is stored before startService is
					// called.
					editor.putBoolean("isbootstart", true);
					editor.commit();
					Intent startIntent = new Intent(context, SuspendedService.class);
					context.startService(startIntent);
				}
			}
		}

		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			SharedPreferences preferences = context.getSharedPreferences("com.evrotia.goscreenlock.plugin.lockscreen", Context.MODE_PRIVATE);
			if (preferences != null) {
				// Runs only while isfirststart is true, which is its default, and then clears it
				// so the service starts here only once. Unlike the boot path, a missing
				// lockscreenstate counts as true.
				if (preferences.getBoolean("isfirststart", true)
						&& preferences.getBoolean("isbootstarton", false)
						&& preferences.getBoolean("isusesuspendicon", false)
						&& preferences.getBoolean("lockscreenstate", true)) {
					Intent startIntent = new Intent(context, SuspendedService.class);
					context.startService(startIntent);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("isfirststart", false);
					editor.commit();
				}
			}
		}
	}
}
