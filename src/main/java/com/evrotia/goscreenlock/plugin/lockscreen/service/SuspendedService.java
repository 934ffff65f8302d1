/*
 * Shows a semi-transparent floating icon in a system alert window anchored at the top-left, with
 * its position restored from shared preferences, and keeps the service in the foreground.
 * MyImageView reports touches as messages to MyHandler: dragging moves the window, releasing snaps
 * it to the nearest screen edge and saves it, a long press posts an ongoing notification and
 * removes the icon, down and up change its alpha, and a configuration change rescales the saved
 * position. Tapping that notification sends the STARTFROMNOTIFICATION action to onStartCommand,
 * which adds the icon back. mWindowManagerParams is the shared state that every handler case
 * changes before calling updateViewLayout.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.evrotia.goscreenlock.plugin.lockscreen.MyImageView;
import com.evrotia.goscreenlock.plugin.lockscreen.R;
import com.evrotia.goscreenlock.plugin.lockscreen.Util;

public class SuspendedService extends Service {

	/**
	 * Action set on the notification's intent; onStartCommand re-adds the icon only when it sees
	 * this exact string.
	 */
	private static final String STARTFROMNOTIFICATION = "this_is_start_from_notification";
	/**
	 * Two different ids keep the foreground notification and the long-press notification from
	 * replacing each other.
	 */
	private static final int NOTIFICATION_FOREGROUND_ID = 2183969;
	private static final int NOTIFICATION_ONGOING_ID = 2183970;

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowManagerParams;
	private Context mContext;
	private MyImageView mImageView;
	/**
	 * Screen size in pixels, refreshed by getPixels; used as snap bounds and as the default
	 * position.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private SharedPreferences mSharedPreferences = null;
	private DisplayMetrics mDm = null;
	/**
	 * Release coordinates taken from the last MOVE_DONE_FLAG message.
	 */
	private int mXDistance = 0;
	private int mYDistance = 0;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Created on first save and reused afterwards.
	 */
	private SharedPreferences.Editor mEditor = null;
	private MyHandler mHandler;

	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		// Must run before the preference reads below, because their defaults use mWidth and
		// mHeight, which would otherwise still be 0.
		getPixels();

		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);

		mWindowManagerParams = new WindowManager.LayoutParams();
		mWindowManagerParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		mWindowManagerParams.format = PixelFormat.RGBA_8888;
		mWindowManagerParams.width = LayoutParams.WRAP_CONTENT;
		mWindowManagerParams.height = LayoutParams.WRAP_CONTENT;
		mWindowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowManagerParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;

		mSharedPreferences = mContext.getSharedPreferences(
				"com.evrotia.goscreenlock.plugin.lockscreen", Context.MODE_PRIVATE);

		// On first run the icon sits on the right edge, a quarter of the way down; on a 480x800
		// screen that gives x=480, y=200.
		mWindowManagerParams.x = mSharedPreferences.getInt(
				"xmargin", mWidth);
		mWindowManagerParams.y = mSharedPreferences.getInt(
				"ymargin", mHeight / 4);
		// Writes the values back at once, so the rescale on ONCONFIGURATIONCHANGED always finds a
		// stored position.
		save();

		mImageView = new MyImageView(mContext);
		mImageView.setImageResource(R.drawable.suspended);
		// 150 is the idle alpha; ACTION_DOWN raises it to 255 while touched and ACTION_UP restores
		// it.
		mImageView.setAlpha(150);
		mHandler = new MyHandler();
		// MyImageView sends its drag, release, long-press and touch events to this handler.
		mImageView.setHandler(mHandler);
		mImageView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Marks the press as long for MyImageView; returning true consumes the event.
				mImageView.setIsLongClick(true);
				return true;
			}
		});
		mWindowManager.addView(mImageView, mWindowManagerParams);

		Notification notification = new Notification();
		notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
		// Makes this a foreground service, which the system is less likely to kill.
		startForeground(NOTIFICATION_FOREGROUND_ID, notification);

		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the notification action re-adds the icon; other starts, or an intent with no
		// action, change nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(STARTFROMNOTIFICATION)) {
				try {
					// addView throws if the view is already attached, so a repeated tap only logs
					// the exception.
					mWindowManager.addView(mImageView, mWindowManagerParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The system does not recreate the service after killing it unless a new start request
		// arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Persists the current window x and y; commit writes synchronously.
	 */
	private void save() {
		if (mEditor == null) {
			mEditor = mSharedPreferences.edit();
		}
		mEditor.putInt("xmargin", mWindowManagerParams.x);
		mEditor.putInt("ymargin", mWindowManagerParams.y);
		mEditor.commit();
	}

	private void getPixels() {
		if (mDm == null) {
			mDm = new DisplayMetrics();
		}
		// The DisplayMetrics allocated above is replaced by the resources' own instance.
		mDm = mContext.getResources().getDisplayMetrics();
		mWidth = mDm.widthPixels;
		mHeight = mDm.heightPixels;
	}

	private void showNotification() {
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.suspended,
				getString(R.string.there_is_lock_screen),
				System.currentTimeMillis());

		// Ongoing keeps the notification from being swiped away; auto-cancel removes it when it is
		// tapped.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = getString(R.string.there_is_lock_screen);
		CharSequence contentText = getString(R.string.long_press_to_desk);
		Intent notificationIntent = new Intent(mContext,
				SuspendedService.class);
		notificationIntent.setAction(STARTFROMNOTIFICATION);
		// Tapping delivers the intent to this service's onStartCommand; FLAG_UPDATE_CURRENT reuses
		// any pending intent that already exists.
		PendingIntent contentIntent = PendingIntent.getService(mContext, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(mContext, contentTitle, contentText,
				contentIntent);

		mNotificationManager.notify(NOTIFICATION_ONGOING_ID, mNotification);
	}

	private void release() {
		mWindowManager = null;
		mWindowManagerParams = null;
		mContext = null;
		mHandler = null;
		mImageView = null;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		// Both fields are set only once showNotification has run.
		if(mNotificationManager != null && mNotification != null) {
			mNotificationManager.cancel(NOTIFICATION_ONGOING_ID);
		}
		// The view may already have been removed by LONG_PRESS_FLAG, so removeView can throw here.
		try {
			mWindowManager.removeView(mImageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called after removeView, so the view is detached before its references are dropped.
		release();
		super.onDestroy();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it, here the thread
	 * running onCreate.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Util.MOVE_FLAG:
				// follow the dragged position
				mWindowManagerParams.x = msg.arg1;
				mWindowManagerParams.y = msg.arg2;
				mWindowManager.updateViewLayout(mImageView,
						mWindowManagerParams);
				break;
			case Util.MOVE_DONE_FLAG:
				// snap to the nearest screen edge and remember the position
				mXDistance = msg.arg1;
				mYDistance = msg.arg2;
				// Takes the smallest of the four distances to the left, right, top and bottom
				// edges. Example on 480x800 with a release at (100, 300): the distances are 100,
				// 380, 300 and 500, so x becomes 0. Ties go left, then right, then top, then
				// bottom. Only one axis is snapped; the other keeps its value from the last
				// MOVE_FLAG.
				int tmpDistance = Math.min(mXDistance, mWidth - mXDistance);
				tmpDistance = Math.min(tmpDistance, mYDistance);
				tmpDistance = Math.min(tmpDistance, mHeight - mYDistance);
				if (mXDistance == tmpDistance) {
					mWindowManagerParams.x = 0;
				} else if ((mWidth - mXDistance) == tmpDistance) {
					mWindowManagerParams.x = mWidth;
				} else if (mYDistance == tmpDistance) {
					mWindowManagerParams.y = 0;
				} else if ((mHeight - mYDistance) == tmpDistance) {
					mWindowManagerParams.y = mHeight;
				}
				mWindowManager.updateViewLayout(mImageView, mWindowManagerParams);
				save();
				break;
			case Util.LONG_PRESS_FLAG:
				// The notification is posted first, because it is the only way shown to bring the
				// icon back after it is removed.
				showNotification();
				mWindowManager.removeView(mImageView);

				break;
			case Util.ACTION_DOWN:
				mImageView.setAlpha(255);
				break;
			case Util.ACTION_UP:
				mImageView.setAlpha(150);
				break;
			case Util.ONCONFIGURATIONCHANGED:
				// screen rotated: rescale the saved edge position to the new size
				// Branches are tried in order, so the corner (0,0) takes the left-edge branch; if no
				// branch matches, the position is kept unchanged. Example: saved x=0, y=200 on
				// 480x800, then on 800x480 y becomes 200*480/800 = 120.
				getPixels();
				if (mSharedPreferences == null) {
					mSharedPreferences = mContext
							.getSharedPreferences(
									"com.evrotia.goscreenlock.plugin.lockscreen",
									Context.MODE_PRIVATE);
				}
				int xmargin = mSharedPreferences.getInt(
						"xmargin", mWidth);
				int ymargin = mSharedPreferences.getInt(
						"ymargin", mHeight / 4);
				// Works from long and short edges so the same comparisons hold in either
				// orientation.
				int long_edge = mHeight > mWidth ? mHeight : mWidth;
				int short_edge = mHeight > mWidth ? mWidth : mHeight;
				if (xmargin == 0) {
					mWindowManagerParams.x = 0;
					if(mHeight > mWidth) {
						mWindowManagerParams.y = (int) (ymargin * (long_edge * 1f) / (short_edge * 1f));
					} else {
						mWindowManagerParams.y = (int) (ymargin * (short_edge * 1f) / (long_edge * 1f));
					}
				} else if (ymargin == 0) {
					mWindowManagerParams.y = 0;
					if (mHeight < mWidth) {
						mWindowManagerParams.x = (int) (xmargin * (long_edge * 1f) / (short_edge * 1f));
					} else {
						mWindowManagerParams.x = (int) (xmargin * (short_edge * 1f) / (long_edge * 1f));
					}
				} else if (xmargin == long_edge && ymargin != 0) {
					mWindowManagerParams.x = short_edge;
					if(mHeight > mWidth) {
						mWindowManagerParams.y = (int) (ymargin * (long_edge * 1f) / (short_edge * 1f));
					} else {
						mWindowManagerParams.y = (int) (ymargin * (short_edge * 1f) / (long_edge * 1f));
					}
				} else if (xmargin == short_edge && ymargin != 0) {
					mWindowManagerParams.x = long_edge;
					if(mHeight > mWidth) {
						mWindowManagerParams.y = (int) (ymargin * (long_edge * 1f) / (short_edge * 1f));
					} else {
						mWindowManagerParams.y = (int) (ymargin * (short_edge * 1f) / (long_edge * 1f));
					}
				} else if (ymargin == long_edge) {
					mWindowManagerParams.y = short_edge;
					if (mHeight < mWidth) {
						mWindowManagerParams.x = (int) (xmargin * (long_edge * 1f) / (short_edge * 1f));
					} else {
						mWindowManagerParams.x = (int) (xmargin * (short_edge * 1f) / (long_edge * 1f));
					}
				} else if (ymargin == short_edge) {
					mWindowManagerParams.y = long_edge;
					if (mHeight < mWidth) {
						mWindowManagerParams.x = (int) (xmargin * (long_edge * 1f) / (short_edge));
					} else {
						mWindowManagerParams.x = (int) (xmargin * (short_edge * 1f) / (long_edge));
					}
				}
				// The rescaled position is saved, so the next rotation starts from it.
				mWindowManager.updateViewLayout(mImageView, mWindowManagerParams);
				save();
				break;
			default:
				break;
			}
			// Handler's default handleMessage does nothing, so this adds no behaviour.
			super.handleMessage(msg);
		}

	}
	
}
