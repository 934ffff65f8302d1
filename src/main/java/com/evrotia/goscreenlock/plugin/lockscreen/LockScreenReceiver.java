/*
 * Device admin receiver that MainActivity names when requesting admin rights.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import android.app.admin.DeviceAdminReceiver;

public class LockScreenReceiver extends DeviceAdminReceiver{

}
