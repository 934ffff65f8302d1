/*
 * Groups static helpers for a lock-screen plugin: device-admin checks and immediate locking
 * through DevicePolicyManager, app version lookup, a launcher shortcut broadcast, and a single
 * notification that offers a download of another app. sendNotify decides whether to notify, using
 * a timestamp kept in the "upload" preferences file and flags kept in the SHAREPREFRENCE_NAME
 * file, then calls sendNotifycation. sendNotifycation builds its target through getLockerIntent or
 * getToucherIntent. These pick either a direct download service or a market view based on
 * isCnUser, and record that choice in the static sIsStartService. The intent must therefore be
 * built before the PendingIntent type is chosen.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evrotia.goscreenlock.plugin.lockscreen.service.GoDownloadService;

import java.util.List;
import java.util.Locale;

public class Util {
	
	public static final String SHAREPREFRENCE_NAME = "com.evrotia.goscreenlock.plugin.lockscreen";	
	// 判断一键锁屏是否激活接口
	@SuppressLint("NewApi")
	public static boolean isOneKeyLockActive(Context context) {
		// Device-admin APIs are only used on API level 8 or higher (MINSDK_CANUSE_ONEKEYLOCK);
		// older releases always report inactive. Activity is judged by whether LockScreenReceiver
		// is an active device admin.
		if (Build.VERSION.SDK_INT >= MINSDK_CANUSE_ONEKEYLOCK) {
			DevicePolicyManager policyManager = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName componentName = new ComponentName(context,
					LockScreenReceiver.class);
			return policyManager.isAdminActive(componentName);
		}
		return false;
	}
	
	// 立即锁屏接口
	@SuppressLint("NewApi")
	public static void lockNow(Context context) {
		// Does nothing below API 8. The framework rejects lockNow with a SecurityException when
		// LockScreenReceiver is not an active admin, so callers should check isOneKeyLockActive
		// first.
		if (Build.VERSION.SDK_INT >= MINSDK_CANUSE_ONEKEYLOCK) {
			DevicePolicyManager policyManager = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			policyManager.lockNow();
		}
	}
	
	// 关闭一键锁屏
	@SuppressLint("NewApi")
	public static boolean unActiveOneKeyLock(Context context) {
		// Returns true whenever the API level allows the call, whether or not LockScreenReceiver
		// was an active admin beforehand; false only means the release is too old.
		if (Build.VERSION.SDK_INT >= MINSDK_CANUSE_ONEKEYLOCK) {
			DevicePolicyManager mDPM = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			mDPM.removeActiveAdmin(new ComponentName(context,
					LockScreenReceiver.class));
			return true;
		}
		return false;
	}
	
	public static final String ACTION_AUTO_UPLOAD = "com.evrotia.goscreenlock.plugin.lockscreen.stop";
	
	public static final String IS_FIRST_SEND_NOTIFYCATION = "is_first_send_notifycation";
	public final static String IS_TOUCHER_INSTALLED = "is_toucher_installed";
	public final static String IS_GLOCKER_INSTALLED = "is_golocker_installed";
	public final static String IS_ICON_ON_STATUS = "is_icon_on_status";
	
	private static final String GO_LOCKER_GA_LINK = "market://details?id=com.evrotia.goscreenlock&referrer=utm_source%3DLockScreen%26utm_medium%3Dbanner%26utm_campaign%3DGOAPP";
	
	private static final String TOUCHER_GA_LINK = "market://details?id=com.gau.go.toucherpro&referrer=utm_source%3Dgolocker%26utm_medium%3Dad%26utm_campaign%3Donekey_lock";
	
	public static final String GOLOCKER_PACKAGE_NAME = "com.evrotia.goscreenlock";
	public static final String TOUCHER_PACKAGE_NAME = "com.gau.go.toucherpro";

	/**
	 * Shared between the intent builders and sendNotifycation: true when the last built download
	 * intent targets GoDownloadService, false when it targets an activity. Every build rewrites
	 * it, so it only describes the most recent intent.
	 */
	private static boolean sIsStartService = false;
	
	public static final String DOWN_LOAD_ICON_ID = "down_load_icon_id";
	private static final int MINSDK_CANUSE_ONEKEYLOCK = 8;

	public static final int ONCONFIGURATIONCHANGED = 265;

	// 悬浮图标信息
	public static final String IS_FIRST_START = "isfirststart";

	public static final String XMARGIN = "xmargin";
	public static final String YMARGIN = "ymargin";

	public static final int LONG_PRESS_FLAG = 262;

	public static final int ACTION_DOWN = 263;
	public static final int ACTION_UP = 264;
	// 一键锁屏
	public static final int MOVE_DONE_FLAG = 257;
	public static final int MOVE_FLAG = 256;
	
	public static final String IS_BOOT_START = "isbootstart";
	public static final String IS_BOOT_START_ON = "isbootstarton";
	public static final String LOCK_SCREEN_STATE = "lockscreenstate";
	public static final String IS_UPDATE_TOUCHER_VERSION = "is_update_toucher_version";
	public static final String IS_USE_SUSPEND_ICON = "isusesuspendicon";
	public static final boolean ISBOOTSTARTONDEFAULTSTATE = false;
	public static final boolean LOCKSCREENSTARTSTATE = false;

	public static final boolean ISUSESUSPENDICONDEFAULTSTATE = false;

	public static String getVersionName(Context context) {
		String versionName = "unknown";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pinfo != null) {
				// Concatenating with an empty string turns a null versionName into the text "null"
				// rather than leaving it null; any lookup failure is swallowed and yields
				// "unknown".
				versionName = pinfo.versionName + "";
			}
		} catch (Exception e) {

		}
		return versionName;
	}

	public static String getVersionCode(Context context) {
		String versionCode = "unknown";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pinfo != null) {
				// The int code becomes text, e.g. 12 becomes "12"; failures also yield "unknown".
				versionCode = pinfo.versionCode + "";
			}
		} catch (Exception e) {

		}
		return versionCode;
	}
	
	public static void sendShortcut(Context context) {
		// Asks a listening launcher to add a home-screen shortcut named by R.string.shortcut_name
		// that starts MainActivity with ACTION_MAIN and shows R.drawable.icon.
		Intent shortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.shortcut_name));
		
		// Package and class are written out literally, so they must be kept in step with the real
		// package and activity if either is renamed.
		ComponentName comp = new ComponentName("com.evrotia.goscreenlock.plugin.lockscreen",
				"com.evrotia.goscreenlock.plugin.lockscreen.MainActivity");
		
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));

		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context,
				R.drawable.icon);
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		context.sendBroadcast(shortCutIntent);
	}

	/**
	 * The timestamp lives in its own preferences file, separate from SHAREPREFRENCE_NAME, which
	 * holds the install and notification flags.
	 */
	private static final String SHAREDPREFERENCES_UPLOAD = "upload";
	private static final String SHAREDPREFERENCES_UPLOAD_TIME = "upload_time";
	private static final int NOTIFICATION_ONGOING_ID = 2184080;
	/**
	 * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, which still fits in an int; the comparisons in
	 * sendNotify widen it to long.
	 */
	public static final int UPDATE_INTERVAL = 2 * 24 * 60 * 60 * 1000; // 两天
																		// 毫秒

	
	public static long getLastUploadTime(Context context) {
		// A null context or missing preferences yields 0, which sendNotify treats as no timestamp
		// recorded yet.
		if (context == null) {
			return 0L;
		} else {
			SharedPreferences prefrences = context.getSharedPreferences(
					SHAREDPREFERENCES_UPLOAD, Context.MODE_PRIVATE);
			if (prefrences != null) {
				return prefrences.getLong(SHAREDPREFERENCES_UPLOAD_TIME, 0L);
			}
		}
		return 0L;
	}
	
	public static void setLastUploadTime(Context context, long checkedTime) {
		if (context != null) {
			SharedPreferences prefrences = context.getSharedPreferences(
					SHAREDPREFERENCES_UPLOAD, Context.MODE_PRIVATE);
			if (prefrences != null) {
				// commit writes synchronously, so a following getLastUploadTime sees the new
				// value; a null context silently skips the write.
				prefrences.edit()
						.putLong(SHAREDPREFERENCES_UPLOAD_TIME, checkedTime)
						.commit();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void sendNotify(Context context) {
		long nowTime = System.currentTimeMillis();
		long lastTime = getLastUploadTime(context);
		SharedPreferences prefrences = context.getSharedPreferences(
				SHAREPREFRENCE_NAME, Context.MODE_PRIVATE);
		if (prefrences != null) {
			boolean isFirstSendNotify = prefrences.getBoolean(IS_FIRST_SEND_NOTIFYCATION, true);
			// A zero timestamp means the clock has not started: the current time is stored and
			// nothing is sent, so the earliest notice comes more than UPDATE_INTERVAL after the
			// first call. Example: stored at T, a call at T plus one day does nothing, while a
			// call at T plus two days and 1 ms may notify.
			if (lastTime == 0L) {
				setLastUploadTime(context, nowTime);
			} else if ((nowTime - lastTime) > UPDATE_INTERVAL	&& !prefrences.getBoolean(IS_GLOCKER_INSTALLED, false)) {
				if (isFirstSendNotify) {
					sendNotifycation(context, true);
					// Clearing the flag after either notification stops both branches from sending
					// again unless something else resets IS_FIRST_SEND_NOTIFYCATION; the stored
					// timestamp is not updated here.
					prefrences.edit().putBoolean(IS_FIRST_SEND_NOTIFYCATION, false).commit();
				}
			} else if ((nowTime - lastTime) > UPDATE_INTERVAL	&& prefrences.getBoolean(IS_GLOCKER_INSTALLED, false) && !prefrences.getBoolean(IS_TOUCHER_INSTALLED, false)) {
				if (isFirstSendNotify) {
					sendNotifycation(context, false);
					prefrences.edit().putBoolean(IS_FIRST_SEND_NOTIFYCATION, false).commit();
				}
			}
		}
	}
	// 发通知栏
		public static void sendNotifycation(Context context, boolean mark) {
			// get icon
			int icon = R.drawable.golocker;
			// get string
			String title = context.getString(R.string.show_golocker_title);
			String content = context.getString(R.string.show_golocker_content);
			// mark true keeps the locker icon and texts; false swaps in the toucher icon and
			// texts.
			if (!mark) {
				icon = R.drawable.toucher_icon;
				title = context.getString(R.string.server_download_to_toucher);
				content = context.getString(R.string.show_toucher_content);
			}
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification mNotification = new Notification(icon, title,
					System.currentTimeMillis());
			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = null;
			// Building the intent also sets sIsStartService, which the next step reads, so this
			// must run before the PendingIntent is created.
			if (mark) {
				notificationIntent = getLockerIntent(context);
			} else {
				notificationIntent = getToucherIntent(context);
			}
			PendingIntent contentItent = null;
			// A service-targeted intent has to be wrapped with getService and an activity-targeted
			// one with getActivity; otherwise the tap would not reach its target.
			if (sIsStartService) {
				contentItent = PendingIntent.getService(context, 0,
						notificationIntent, 0);
			} else {
				contentItent = PendingIntent.getActivity(context, 0,
						notificationIntent, 0);
			}
			// The fixed NOTIFICATION_ONGOING_ID means a later notification replaces an earlier one
			// instead of stacking.
			mNotification.setLatestEventInfo(context, title, content,
					contentItent);
			// 把Notification传递给NotificationManager
			mNotificationManager.notify(NOTIFICATION_ONGOING_ID, mNotification);
		}

	private static Intent getToucherIntent(Context context) {
		Intent downIntent;
		// When isCnUser is true, the intent starts GoDownloadService with the icon resource, file
		// name and download URL as extras; otherwise it opens a market details link.
		if (isCnUser(context)) {
			sIsStartService = true;
			downIntent = new Intent();
			downIntent.setClass(context, GoDownloadService.class);
			downIntent.putExtra(DOWN_LOAD_ICON_ID, R.drawable.toucher_icon);
			String downloadUrl = "https://files.example/dynamic/resdown/201304011823/GOTouch_release.apk";
			String fileName = "Toucher";
			try {
				// If the string resource cannot be read, the literal default file name is kept.
				fileName = context.getResources().getString(R.string.server_download_to_toucher);
			} catch (Exception e) {
				e.printStackTrace();
			}
			downIntent.putExtra("downloadFileName", fileName);
			downIntent.putExtra("downloadUrl", downloadUrl);
		} else {
			sIsStartService = false;
			String url = TOUCHER_GA_LINK;
			// When the market app package is installed, the view is pinned to it; otherwise any
			// handler of the link may open it. FLAG_ACTIVITY_NEW_TASK is set in both cases, since
			// the intent is launched from a notification rather than from an activity.
			boolean isMarketInstalled = isAppInstalled(context, "com.android.vending");
			if (isMarketInstalled) {
				Uri uri = Uri.parse(url);
				downIntent = new Intent(Intent.ACTION_VIEW, uri);
				downIntent.setPackage("com.android.vending");
				downIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				Uri uri = Uri.parse(url);
				downIntent = new Intent(Intent.ACTION_VIEW, uri);
				downIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		return downIntent;
	}
	
	private static Intent getLockerIntent(Context context) {
		Intent downIntent;
		// Mirrors getToucherIntent with the locker icon, URL, file-name resource and market link,
		// and likewise rewrites sIsStartService.
		if (isCnUser(context)) {
			sIsStartService = true;
			downIntent = new Intent();
			downIntent.setClass(context, GoDownloadService.class);
			downIntent.putExtra(DOWN_LOAD_ICON_ID, R.drawable.golocker);
			String downloadUrl = "https://files.example/group2/M00/04/1F/wKiiB1EGI8uEMM2bAAAAAL3Dxco770.apk";
			String fileName = "GO Locker";
			try {
				fileName = context.getResources().getString(
						R.string.server_download_file_name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			downIntent.putExtra("downloadFileName", fileName);
			downIntent.putExtra("downloadUrl", downloadUrl);
		} else {
			sIsStartService = false;
			String url = GO_LOCKER_GA_LINK;
			boolean isMarketInstalled = isAppInstalled(context, "com.android.vending");
			if (isMarketInstalled) {
				Uri uri = Uri.parse(url);
				downIntent = new Intent(Intent.ACTION_VIEW, uri);
				downIntent.setPackage("com.android.vending");
				downIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				Uri uri = Uri.parse(url);
				downIntent = new Intent(Intent.ACTION_VIEW, uri);
				downIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		return downIntent;
	}


	
	public static boolean isCnUser(Context context) {
		// A null context returns false.
		if (context != null) {
			TelephonyManager phone = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			int simStatus = phone.getSimState();
			// When the SIM is not ready or reports no operator, the decision falls back to whether
			// the default locale's country contains "CN"; e.g. a device with no SIM and locale
			// zh_CN returns true.
			boolean isNoSimCard = (simStatus != TelephonyManager.SIM_STATE_READY);
			String simOperator = phone.getSimOperator();
			if (simOperator == null || simOperator.equals("") || isNoSimCard) {
				String simCountry = Locale.getDefault().getCountry();
				if (simCountry != null && simCountry.contains("CN")) {
					return true;
				} else {
					return false;
				}
			} else {
				// Otherwise the first three characters of the operator string decide: "46001"
				// gives true, "12345" gives false, and a string shorter than three characters
				// falls through to false.
				if (simOperator.length() >= 3
						&& simOperator.substring(0, 3).equals("460")) {
					return true;
				}
			}
		}
		return false;
	}	
	
	public static boolean isAppInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		// 获取系统中安装的所有软件信息
		List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
		if (installedPackages != null)  {
			for (int i = 0; i < installedPackages.size(); i++){
				String tempName = installedPackages.get(i).packageName;
				if (tempName != null && tempName.equals(packagename)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

}
