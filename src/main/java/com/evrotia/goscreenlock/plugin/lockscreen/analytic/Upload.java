/*
 * Builds a one-line statistics record, URL-encodes it, passes it through CryptTool.encrypt with
 * the fixed key and POSTs it to UPLOAD_URL. The record holds a persisted random device id, a fixed
 * field, the default locale's language and country, and a flag for whether a home-screen activity
 * from the target package is installed. upLoadInfo drives the flow: it checks connectivity,
 * decides from the stored last-upload time whether a send is due, and stores the new time only
 * after an HTTP 200. scheduleNextUpload registers a repeating wake-up alarm that broadcasts
 * ACTION_AUTO_UPLOAD every eight hours. The device id and the upload time live in two separate
 * private preference files.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.analytic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Upload {

	/**
	 * Every POST in postString goes here; if the URL is malformed, postString returns false
	 * without trying.
	 */
	private final static String UPLOAD_URL = "http://stats.example:37778/goLogger/installLock";

	// 加密密匙
	private final static String STATISTICS_DATA_ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";

	/**
	 * 30 000 ms, used as both the connect timeout and the read timeout of each attempt.
	 */
	private static final int HTTP_REQUEST_TIMEOUT = 30 * 1000;

	// 换行符
	private static final String STATISTICS_DATA_LINEFEED = "\r\n";

	// 数据分割符
	private static final String STATISTICS_DATA_SEPARATE_STRING = "||";

	// 是否安装令牌
	private static final String STATISTICS_TOKEN_LANUCHER_INSTALLED = "1";

	// 上传间隔为8小时
	private static final int UPDATE_INTERVAL = 8 * 60 * 60 * 1000;
	
	// 在8小时后自动上传的Intent
	public static final String ACTION_AUTO_UPLOAD = "golock.intent.action.AUTO_UPLOAD";

	/**
	 * Charset name that URLEncoder.encode uses on the record before encryption.
	 */
	private static final String STATISTICS_DATA_CODE = "UTF-8";
	
	/**
	 * Preference file that holds only the time of the last successful upload.
	 */
	private static final String SHAREDPREFERENCES_UPLOAD = "upload";
	
	private static final String SHAREDPREFERENCES_UPLOAD_TIME = "upload_time";
	
	/**
	 * Preference file for the device id, kept apart from the upload-time file.
	 */
	private static final String SHAREDPREFERENCES_DEVICE_ID = "device_id";

	private static final String SHAREDPREFERENCES_RANDOM_ID = "random_id";
	
	/**
	 * Default for a missing key; getVirtualIMEI treats a stored value equal to this the same as no
	 * value and generates a new id.
	 */
	private static final String DEFAULT_RANDOM_DEVICE_ID = "0000000000000000";
	
	/**
	 * Set by isExistGO to the first matching package name; a later call that finds no match does
	 * not clear it.
	 */
	public static String sPackageName = null;

	/**
	 * 获取虚拟IMEI号 获取存放在shared preference里面的随机生成的DeviceId，若无则生成一个并存放到shared preference里面。
	 * 
	 * @param context
	 *            上下文
	 * @return 设备ID号
	 */
	public static String getVirtualIMEI(Context context) {
		// This is null only when context is null; otherwise it is the stored id or the default
		// sentinel.
		String deviceidString = getDeviceIdFromSharedpreference(context);

		if (deviceidString == null
				|| deviceidString.equals(DEFAULT_RANDOM_DEVICE_ID)) {
			// 如果为空则获取虚拟IMEI（并保存在sharedpreference里面）
			long randomDeviceid = SystemClock.elapsedRealtime();
			// The new id is the elapsed time since boot plus a non-negative random long; for
			// example, 5 000 ms plus 123 456 gives 128 456.
			try {
				Random rand = new Random();
				long randomCount = rand.nextLong();
				// Math.abs(Long.MIN_VALUE) is still negative, so that single value is redrawn.
				while (randomCount == Long.MIN_VALUE) {
					randomCount = rand.nextLong();
				}
				randomDeviceid = randomDeviceid + Math.abs(randomCount);
				// The id is saved before it is returned, so later calls read it back instead of
				// generating a new one.
				saveDeviceIdToSharedpreference(context, randomDeviceid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With a null context nothing is saved, so each such call returns a different id.
			deviceidString = String.valueOf(randomDeviceid);

			Log.d("UPLOAD", "Virtual IMEI = " + deviceidString);
		}
		Log.d("UPLOAD", "IMEI = " + deviceidString);
		return deviceidString;
	}
	
	/**
	 * 从SharedPreferences中获取设备ID
	 * 
	 * @param context
	 * @return
	 */
	private static String getDeviceIdFromSharedpreference(Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences preferences = context
				.getSharedPreferences(SHAREDPREFERENCES_DEVICE_ID,
						Context.MODE_PRIVATE);
		// A missing key yields the sentinel default, which the caller treats as absent.
		String deviceid = preferences.getString(SHAREDPREFERENCES_RANDOM_ID, DEFAULT_RANDOM_DEVICE_ID);
		return deviceid;
	}

	/**
	 * 保存设备ID至SharedPreferences
	 * 
	 * @param context
	 * @param deviceid
	 */
	private static void saveDeviceIdToSharedpreference(Context context,
			long deviceid) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = context
				.getSharedPreferences(SHAREDPREFERENCES_DEVICE_ID,
						Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		String text = String.valueOf(deviceid);
		editor.putString(SHAREDPREFERENCES_RANDOM_ID, text);
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * 从SharePreferences中读取上次上传的时间
	 * 
	 * @return 上次统计时间（单位为毫秒）
	 */
	private static long getLastUploadTime(Context context) {
		if (context == null) {
			return 0;
		}

		// Zero means "never uploaded", and upLoadInfo treats that as due.
		long timeSinceEpoch = 0;

		SharedPreferences preferences = context
				.getSharedPreferences(SHAREDPREFERENCES_UPLOAD,
						Context.MODE_PRIVATE);

		if (preferences != null) {
			timeSinceEpoch = preferences.getLong(SHAREDPREFERENCES_UPLOAD_TIME,
					0);
		}

		return timeSinceEpoch;
	}

	/**
	 * 保存最后一次上传时间至SharedPreferences
	 * 
	 * @param context
	 *            上下文对象
	 * @param checkedTime
	 *            最后上传的时间
	 */
	private static void setLastUploadTime(Context context, long checkedTime) {
		if (context == null) {
			return;
		}

		SharedPreferences preferences = context
				.getSharedPreferences(SHAREDPREFERENCES_UPLOAD,
						Context.MODE_PRIVATE);

		if (preferences != null) {
			Editor editor = preferences.edit();
			// The stored value is the moment upLoadInfo decided to send, not the moment the POST
			// finished.
			editor.putLong(SHAREDPREFERENCES_UPLOAD_TIME, checkedTime);
			editor.commit();
		}
	}

	/**
	 * 上传收集的数据
	 * 
	 * @param context 上下文
	 * @param force 是否强制上传数据
	 */
	public static void upLoadInfo(Context context, boolean force) {
		// With no connected active network, nothing is collected or sent and the stored time stays
		// unchanged.
		if (context == null || !isNetworkOK(context)) {
			return;
		}
		long nowTime = System.currentTimeMillis();
		long lastTime = getLastUploadTime(context);

		// A send is due when forced, when nothing was ever sent, when at least 28 800 000 ms have
		// passed, or when the stored time is not earlier than now (for example after the clock is
		// set back). With a last send at 10:00, a call at 17:59 is skipped and a call at 18:00
		// sends.
		if (force || lastTime == 0
				|| (nowTime - lastTime) >= UPDATE_INTERVAL
				|| (nowTime - lastTime) <= 0) {

			String data = getStatistics(context);
			try {
				// If encoding throws, data keeps the unencoded record and still goes on to
				// encryption.
				data = URLEncoder.encode(data, STATISTICS_DATA_CODE);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			if (data != null) {
				data = CryptTool.encrypt(data, STATISTICS_DATA_ENCRYPT_KEY);
			}
			
			// Because the time is stored only on success, a failed POST leaves the old time in
			// place and the next call tries again.
			if (postString(data)) {//上传成功
				setLastUploadTime(context, nowTime);
			}
		}
		
	}
	
	/**
	 * 设置定时上传
	 * 
	 * @param context
	 *            上下文对象
	 */
	public static void scheduleNextUpload(Context context) {
		if (context == null) {
			return;
		}
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires one interval from now in wall-clock time and then repeats every
		// UPDATE_INTERVAL, waking the device.
		long tiggertTime = System.currentTimeMillis() + UPDATE_INTERVAL;
		Intent updateIntent = new Intent(ACTION_AUTO_UPLOAD);
		// Each call builds the same PendingIntent (same action, request code 0, flags 0), so
		// scheduling again replaces the existing alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, updateIntent, 0);

		am.setRepeating(AlarmManager.RTC_WAKEUP, tiggertTime,
				UPDATE_INTERVAL, pendingIntent);
	}

	/**
	 * 判断网络状态
	 * 
	 * @param context
	 *            上下文
	 * @return 网络是否正常
	 */
	private static boolean isNetworkOK(Context context) {
		boolean isNetworkOK = false;

		if (context == null) {
			return isNetworkOK;
		}

		// 以下判断网络状态
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			// getActiveNetworkInfo returns null when there is no default network.
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {
				isNetworkOK = true;
			}
		}

		return isNetworkOK;
	}

	/**
	 * 收集数据
	 * 
	 * @param context
	 *            上下文
	 */
	private static String getStatistics(Context context) {

		if (context == null) {
			return null;
		}

		// The fields are joined by "||" in a fixed order and end with CRLF, for example
		// "128456||200||en-US||0\r\n".
		StringBuffer statisticsDataStringBuffer = new StringBuffer();
		//设备虚拟IMEI
		statisticsDataStringBuffer.append(getVirtualIMEI(context));
		statisticsDataStringBuffer.append(STATISTICS_DATA_SEPARATE_STRING);
		statisticsDataStringBuffer.append("200");
		statisticsDataStringBuffer.append(STATISTICS_DATA_SEPARATE_STRING);
		//当前语言
		statisticsDataStringBuffer.append(getLanguage());
		statisticsDataStringBuffer.append(STATISTICS_DATA_SEPARATE_STRING);
		//是否安装GO桌面
		statisticsDataStringBuffer.append(isLanucherInstalled(context));
		statisticsDataStringBuffer.append(STATISTICS_DATA_LINEFEED);
		Log.d("UPLOAD", statisticsDataStringBuffer.toString());
		return statisticsDataStringBuffer.toString();
	}

	/**
	 * 以post请求发送数据，最多尝试3次
	 * 
	 * @param info
	 *            需要发送的数据
	 * @return 是否发送成功
	 */
	private static boolean postString(String info) {
		boolean sended = false;
		// Null or empty input counts as a failure and no request is made.
		if (info == null || "".equals(info)) {
			return sended;
		}
		URL url = null;
		try {
			url = new URL(UPLOAD_URL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url == null) {
			return sended;
		}
		// Up to three attempts: a non-200 reply or a timeout moves on to the next try, and any
		// other exception stops retrying.
		for (int i = 0; i < 3; i++) {
			HttpURLConnection urlConn = null;
			try {
				urlConn = (HttpURLConnection) url
						.openConnection();
				// 设置连接输出流为true,默认false (post 请求是以流的方式隐式的传递参数)
				urlConn.setDoOutput(true);
				// 设置连接输入流为true
				urlConn.setDoInput(true);
				// 设置请求方式为post
				urlConn.setRequestMethod("POST");
				// post请求缓存设为false
				urlConn.setUseCaches(false);
				// 设置该HttpURLConnection实例是否自动执行重定向
				urlConn.setInstanceFollowRedirects(true);
				// 设置连接超时时间
				urlConn.setConnectTimeout(HTTP_REQUEST_TIMEOUT);
				// 设置读取超时时间
				urlConn.setReadTimeout(HTTP_REQUEST_TIMEOUT);
				// 设置请求头
				urlConn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				// 连接
				urlConn.connect();

				// writeBytes keeps only the low eight bits of each char in the body.
				DataOutputStream out = new DataOutputStream(
						urlConn.getOutputStream());
				out.writeBytes(info);
				out.flush();
				out.close();

				// getResponseCode completes the exchange; only exactly 200 counts as sent.
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 服务器应答成功即表示提交成功
					sended = true;
					break;
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// Failures other than timeouts, such as a refused connection, end the loop at
				// once.
				break;
			} finally {
				// 断开连接, 出错时也释放
				if (urlConn != null) {
					// This runs for every attempt, including after a success or a break.
					urlConn.disconnect();
				}
			}
		}
		return sended;
	}

	/**
	 * Returns the flag as text: "1" when isExistGO finds a match, otherwise "0".
	 */
	private static String isLanucherInstalled(Context context) {
		String ret = "0";
		if (isExistGO(context)) {
			ret = STATISTICS_TOKEN_LANUCHER_INSTALLED;
		}
		return ret;
	}
	
	/**
	 * Scans every activity that answers MAIN with the HOME and DEFAULT categories and stops at the
	 * first one whose package name contains targetPackage; it also records that name in
	 * sPackageName.
	 */
	public static boolean isExistGO(Context context) {
		boolean isExistLancher = false;
		// GO桌面的包名
		String targetPackage = "com.gau.go.launcherex";
		PackageManager manager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		List<ResolveInfo> resolveinfo = manager.queryIntentActivities(intent, 0);
		int launcherSz = resolveinfo.size();
		// ResolveInfo支持的activity
		for (int i = 0; i < launcherSz; i++) {
		    ResolveInfo info = resolveinfo.get(i);
		    // package name
		    if (info != null && info.activityInfo != null && info.activityInfo.packageName != null) {
		    	String packageName = info.activityInfo.packageName;
		        // This uses contains rather than equals, so any package name that includes the
		        // target string also matches.
		        if (packageName.contains(targetPackage)) {
		        	sPackageName = packageName;
		            isExistLancher = true;
		            break;
		        }
		     }
		}
			 
		return isExistLancher;
	}
	
	/**
	 * Formats the result as language-country from the default locale, for example "en-US"; "error"
	 * is returned if formatting throws.
	 */
	private static Object getLanguage() {   
		String ret = null;
		try {
			ret = String.format("%s-%s",
						Locale.getDefault().getLanguage(),
						Locale.getDefault().getCountry());
		} catch (Throwable e) {
		}
		if (ret == null)
			ret = "error";
		return ret;
	}
}
