/*
 * Locks the screen in one step when launched, once the app holds device admin rights. Without
 * those rights it opens the system screen for granting them, with an explanation, and closes. With
 * them it calls Util.lockNow, lifting the keyguard around that call on Ice Cream Sandwich and
 * later. If a SecurityException is thrown, it calls Util.unActiveOneKeyLock and asks the user to
 * activate again, opening the Device Admin settings screen instead when that call also throws.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class MainActivity extends Activity {
	
	private static final String UNACTIVEONELOCKSCREEN = "unactiveonelockscreen";
	
	private Context mContext;
	
	private KeyguardManager mKeyguardManager;
	private KeyguardLock mKeyguardLock;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();
        Util.sendNotify(mContext);
		// The request names LockScreenReceiver as the admin component; the activity finishes
		// without waiting for the result, so the user must launch it again after granting.
		if(! Util.isOneKeyLockActive(mContext)) {
			Intent i = new Intent("android.app.action.ADD_DEVICE_ADMIN");
			i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
			new ComponentName(this, LockScreenReceiver.class));
			String text = getString(R.string.onekey_lock_prompt);
			i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, text);
			startActivity(i);
			finish();
		} else {
			try {
				mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				mKeyguardLock = mKeyguardManager.newKeyguardLock(getPackageName());
				// On API 14 and above the keyguard lock is disabled before the lock call and
				// re-enabled right after; the null checks skip both steps if no keyguard lock was
				// obtained.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (mKeyguardLock != null) {
						mKeyguardLock.disableKeyguard();
					}  
					Util.lockNow(this);
				
						if (mKeyguardLock != null) {
							mKeyguardLock.reenableKeyguard();
						} 

				} else {
					Util.lockNow(this);
				}
				finish();
			}catch (SecurityException e) {
				e.printStackTrace();
				boolean isRemoveSucceeds = false;
				try {
					Util.unActiveOneKeyLock(MainActivity.this);
					isRemoveSucceeds = true;
				} catch (SecurityException se) {
					se.printStackTrace();
				}
				
				if(!isRemoveSucceeds) {
					try {
						Intent intent = new Intent();
						// Fallback when that call threw: open the system Device Admin settings by
						// explicit class name so the user can manage admin rights there; if no
						// such activity exists, the user is only told to activate again.
						intent.setClassName("com.android.settings", "com.android.settings.DeviceAdminSettings");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						Toast.makeText(MainActivity.this, getString(R.string.onekey_lock_error_shut_off), Toast.LENGTH_SHORT).show();
					} catch (ActivityNotFoundException e1) {
						e1.printStackTrace();
						Toast.makeText(MainActivity.this, getString(R.string.onekey_lock_error_active_again), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(MainActivity.this, getString(R.string.onekey_lock_error_active_again), Toast.LENGTH_SHORT).show();
				}
			}
		}
    }


	/**
	 * The lifecycle overrides below only delegate to the superclass.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
