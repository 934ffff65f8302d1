/*
 * Reports usage through Upload on background threads. startAnalysation registers a receiver for
 * Upload.ACTION_AUTO_UPLOAD and asks Upload to schedule the next alarm, and each broadcast then
 * runs a normal upload. stopAnalysation must later unregister that same receiver through the same
 * context. uploadReferrerInfo instead runs a single forced upload, guarded by a flag in the
 * "upload" preferences.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.analytic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

/**
 * 统计：设置界面存活期间接收定时上传广播，并在首次启动时上报安装信息
 */
public class Analyst {

	private static final String SHAREDPREFERENCES_UPLOAD = "upload";

	// 是否已上报过安装信息
	private static final String SHAREDPREFERENCES_REFERRER_UPLOADED = "referrer_uploaded";

	private Context mContext;
	private BroadcastReceiver mAutoUploadReceiver = null;

	public Analyst(Context context) {
		mContext = context;
	}

	/**
	 * Listens for the repeating alarm that Upload.scheduleNextUpload sets, and sets it.
	 */
	public void startAnalysation() {
		mAutoUploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				upload(false);
			}
		};
		mContext.registerReceiver(mAutoUploadReceiver, new IntentFilter(Upload.ACTION_AUTO_UPLOAD));
		Upload.scheduleNextUpload(mContext);
	}

	/**
	 * The first start stamps the upload time, so the install is reported once by a forced upload.
	 */
	public void uploadReferrerInfo() {
		SharedPreferences preferences = mContext.getSharedPreferences(SHAREDPREFERENCES_UPLOAD, Context.MODE_PRIVATE);
		if (!preferences.getBoolean(SHAREDPREFERENCES_REFERRER_UPLOADED, false)) {
			// The flag is committed before the upload starts, so a failed or slow upload is never
			// repeated by a later call.
			preferences.edit().putBoolean(SHAREDPREFERENCES_REFERRER_UPLOADED, true).commit();
			upload(true);
		}
	}

	public void stopAnalysation() {
		if (mAutoUploadReceiver != null) {
			mContext.unregisterReceiver(mAutoUploadReceiver);
			mAutoUploadReceiver = null;
		}
	}

	// 网络请求不能在UI线程
	private void upload(final boolean force) {
		// The application context lets the thread outlive the screen that created this object
		// without holding on to it.
		final Context context = mContext.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Upload.upLoadInfo(context, force);
			}
		}).start();
	}
}
