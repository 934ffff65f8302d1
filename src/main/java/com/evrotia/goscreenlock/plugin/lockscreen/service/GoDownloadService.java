/*
 * Downloads an APK for each start request, each on its own thread, and reports progress through a
 * notification keyed by the URL's hash. onStartCommand counts the request before its thread
 * starts, and the thread uncounts it after download returns, both under the service's lock. The
 * service therefore stops itself only when the last running download ends. download always ends in
 * either the finish notification, whose tap opens the installer on the saved file, or the fail
 * notification.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.evrotia.goscreenlock.plugin.lockscreen.R;
import com.evrotia.goscreenlock.plugin.lockscreen.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载推荐的应用，通知栏显示进度，下载完成后点击通知安装
 */
public class GoDownloadService extends Service {

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	private static final int HTTP_REQUEST_TIMEOUT = 30 * 1000;

	private NotificationManager mNotificationManager;
	// 正在进行的下载数，为0时停止服务
	private int mDownloadCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String downloadUrl = intent.getStringExtra(PublicDefine.DOWNLOAD_URL_KEY);
		final String fileName = intent.getStringExtra(PublicDefine.DOWNLOAD_FILENAME_KEY);
		final int icon = intent.getIntExtra(Util.DOWN_LOAD_ICON_ID, R.drawable.icon);
		synchronized (this) {
			// Counted here on the main thread, not in the worker, so an earlier download finishing
			// in between cannot see zero and stop the service while this one is pending.
			mDownloadCount++;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(downloadUrl, fileName, icon);
				synchronized (GoDownloadService.this) {
					if (--mDownloadCount == 0) {
						stopSelf();
					}
				}
			}
		}).start();
		// The service is not restarted after its process is killed; an unfinished download is
		// dropped.
		return START_NOT_STICKY;
	}

	private void download(String downloadUrl, String fileName, int icon) {
		// One notification per download, so two downloads do not overwrite each other.
		int id = downloadUrl.hashCode();
		showNotification(id, icon, fileName, getString(R.string.server_begin_download), null,
				Notification.FLAG_ONGOING_EVENT);
		// The file sits at the external storage root, named after the given file name; an existing
		// file there is overwritten.
		File file = new File(Environment.getExternalStorageDirectory(), fileName + ".apk");
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			urlConn.setConnectTimeout(HTTP_REQUEST_TIMEOUT);
			urlConn.setReadTimeout(HTTP_REQUEST_TIMEOUT);
			if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 goes to the catch below and ends in the fail
				// notification.
				throw new IOException("HTTP " + urlConn.getResponseCode());
			}
			int total = urlConn.getContentLength();
			InputStream in = urlConn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int lastPercent = -1;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// Without a length from the server, only the start and end are shown.
					int percent = total > 0 ? (int) (done * 100 / total) : lastPercent;
					// done is a long, so done * 100 cannot overflow. If the first read returns
					// 8192 of 100000 bytes, percent is 8, and the notification is reposted only
					// when the whole percent changes, at most 101 times.
					if (percent != lastPercent) {
						lastPercent = percent;
						showNotification(id, icon, fileName, getString(R.string.server_downloading, percent), null,
								Notification.FLAG_ONGOING_EVENT);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// 点击通知安装
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The request code is the notification id, so each download's install intent stays a
			// separate PendingIntent.
			showNotification(id, icon, fileName, getString(R.string.server_download_finish),
					PendingIntent.getActivity(this, id, installIntent, 0), Notification.FLAG_AUTO_CANCEL);
		} catch (Exception e) {
			e.printStackTrace();
			showNotification(id, icon, fileName, getString(R.string.server_download_fail), null,
					Notification.FLAG_AUTO_CANCEL);
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification(int id, int icon, String title, String text, PendingIntent contentIntent, int flags) {
		// A new Notification replaces the earlier one under the same id, so the finish or fail
		// flags drop the ongoing flag of the progress ones.
		Notification notification = new Notification(icon, text, System.currentTimeMillis());
		notification.flags |= flags;
		// Old systems require a content intent; an empty one does nothing when tapped.
		if (contentIntent == null) {
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		}
		notification.setLatestEventInfo(this, title, text, contentIntent);
		mNotificationManager.notify(id, notification);
	}
}
