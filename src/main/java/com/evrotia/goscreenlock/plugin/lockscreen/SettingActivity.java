/*
 * A settings screen that keeps its switches as boolean flags in one private SharedPreferences file
 * named after PAKAGENAME. onCreate runs the one-time and upgrade setup, reads the flags, fills
 * each shared row layout through the initMy* helpers, and wires the rows to onClick. onResume then
 * resyncs the lock switch with the real device-admin state and starts or stops SuspendedService to
 * match. The lock switch gates the other rows: changeColorState greys them out and makes them
 * unclickable when it is off. The shortcut, floating-icon, boot-start and uninstall actions, plus
 * analytics upload and feedback mail, are delegated to Util, Analyst, Upload and intents.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.evrotia.goscreenlock.plugin.lockscreen.analytic.Analyst;
import com.evrotia.goscreenlock.plugin.lockscreen.analytic.Upload;
import com.evrotia.goscreenlock.plugin.lockscreen.crashreport.ErrorReporter;
import com.evrotia.goscreenlock.plugin.lockscreen.service.SuspendedService;

/**
 * 设置界面
 */
public class SettingActivity extends Activity implements OnClickListener {
	
	private RelativeLayout mStartLockScreen = null;
	private RelativeLayout mBootStart = null;
	private LinearLayout mForHelp = null;
	private LinearLayout mUnstall = null;
	private Context mContext = null;
	/**
	 * Mirrors the "lockscreenstate" preference; onResume overwrites it from
	 * Util.isOneKeyLockActive, so the stored value is only a hint until then.
	 */
	private boolean mIsLockScreenStart = true;
	/**
	 * Mirrors "isbootstarton" and flips on each boot-start click; it drives only the checkbox
	 * image.
	 */
	private boolean mIsBootStartOn = false;
	/**
	 * Value of the one-shot "isbootstart" flag as read in onCreate; the stored flag is cleared at
	 * once, but this field keeps the read value for onResume.
	 */
	private boolean mIsBootStart = false;
	private boolean mIsUseSuspendIcon = false;
	/**
	 * Serves both as the SharedPreferences file name and as the package handed to the uninstall
	 * intent.
	 */
	private static final String PAKAGENAME = "com.evrotia.goscreenlock.plugin.lockscreen";
	private Analyst mAnalyst = null;
	private LinearLayout mSendShortCut = null;
	private RelativeLayout mUseSuspendIcon = null;
	private LinearLayout mFeedBack = null;
	private boolean mIsFirstStart = false;
	//是否已经安装了出门锁主程序
	private boolean mIsToucherInstalled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = getApplicationContext();
		RelativeLayout generalTitleLayout = (RelativeLayout) findViewById(R.id.locker_setting_general);
		TextView titleName = (TextView) generalTitleLayout.findViewById(R.id.title_name);
		titleName.setText(R.string.locker_setting_routine);
		
		RelativeLayout aboutTitleLayout = (RelativeLayout) findViewById(R.id.about);
		titleName = (TextView) aboutTitleLayout.findViewById(R.id.title_name);
		titleName.setText(R.string.about);

		// Every read and write in this class goes to this one preferences file, which saveState
		// and getState open again by the same name.
		SharedPreferences sp = mContext.getSharedPreferences(PAKAGENAME,
				Context.MODE_PRIVATE);
		// The default of true makes this block run only on the first launch; saveState then stores
		// false. The two installed-package checks are stored only here, so packages added or
		// removed later are not reflected in them.
		mIsFirstStart = sp.getBoolean("isfirststart", true);
		if(mIsFirstStart){
		    //第一次启动时设置用户上次上传时间
		    Util.setLastUploadTime(this.getApplicationContext(), System.currentTimeMillis());
			saveState("isfirststart", false);
			saveState("is_golocker_installed", Util.isAppInstalled(mContext, "com.evrotia.goscreenlock"));
			saveState("is_toucher_installed", Util.isAppInstalled(this.getApplicationContext(), "com.gau.go.toucherpro"));
		}
		//判断是否升级到新版本
		if(sp.getBoolean("is_update_toucher_version", true)){
			Util.setLastUploadTime(this.getApplicationContext(), System.currentTimeMillis());
			saveState("is_update_toucher_version", false);
			saveState("is_first_send_notifycation", true);
		}
		mIsLockScreenStart = sp.getBoolean("lockscreenstate", false);
		mIsUseSuspendIcon = sp.getBoolean("isusesuspendicon", false);
		mIsBootStartOn = sp.getBoolean("isbootstarton", false);
		mIsBootStart = sp.getBoolean("isbootstart", false);
		// When the flag was set, it is written back as false so it applies to this launch only.
		if(mIsBootStart){
			saveState("isbootstart", !mIsBootStart);
		}
		mStartLockScreen = (RelativeLayout) findViewById(R.id.start_lock_screen);
		initMycheckBox(mStartLockScreen, mContext.getString(R.string.start_lock_screen), null, mIsLockScreenStart);
		mStartLockScreen.setOnClickListener(this);
		
		mUseSuspendIcon = (RelativeLayout) findViewById(R.id.use_suspend_icon);
		initMycheckBox(mUseSuspendIcon, mContext.getString(R.string.use_suspend_icon), null, mIsUseSuspendIcon);
		mUseSuspendIcon.setOnClickListener(this);
		//判断是否已经安装了出门锁主程序
		mIsToucherInstalled = sp.getBoolean("is_toucher_installed", false);
		// When the package checked under "is_toucher_installed" is present, the floating-icon row,
		// its divider images, the boot-start row and the help row are hidden.
		if(mIsToucherInstalled){
			mUseSuspendIcon.setVisibility(View.GONE);
			ImageView afterShortCutImg = (ImageView) findViewById(R.id.after_short_cut);
			afterShortCutImg.setVisibility(View.GONE);
			ImageView afterSuspendIconImg = (ImageView) findViewById(R.id.after_suspend_icon);
			afterSuspendIconImg.setVisibility(View.GONE);
		}

		mBootStart = (RelativeLayout) findViewById(R.id.boot_start);
		initMycheckBox(mBootStart, mContext.getString(R.string.boot_start), null, mIsBootStartOn);
		mBootStart.setOnClickListener(this);
		//判断是否已经安装了出门锁主程序
		if(mIsToucherInstalled){
			mBootStart.setVisibility(View.GONE);
		}
		mSendShortCut = (LinearLayout) findViewById(R.id.send_shortcut);
		initMySummaryPreference(mSendShortCut, mContext.getString(R.string.send_shortcut), null);
		mSendShortCut.setOnClickListener(this);
		
		mForHelp = (LinearLayout) findViewById(R.id.for_help);
		initMySummaryPreference(mForHelp, mContext.getString(R.string.for_help), mContext.getString(R.string.for_help_detail));
		if(mIsToucherInstalled){
			mForHelp.setVisibility(View.GONE);
		}
		mUnstall = (LinearLayout) findViewById(R.id.unstall);
		initMySummaryPreference(mUnstall, mContext.getString(R.string.unstall), null);
		mUnstall.setOnClickListener(this);
		
		mFeedBack = (LinearLayout) findViewById(R.id.feedback_key);
		initMySummaryPreference(mFeedBack, mContext.getString(R.string.feedback), null);
		mFeedBack.setOnClickListener(this);
		startUpload();
		//发送通知
		Util.sendNotify(mContext);
	}

	@Override
	protected void onResume() {
		// The real device-admin state wins over the stored flag. If the user cancelled the admin
		// prompt opened from onClick, the checkbox that was set optimistically is turned back off
		// here and the preference is corrected.
		if (Util.isOneKeyLockActive(mContext)) {
			if (mIsUseSuspendIcon && (!mIsToucherInstalled)) {
				mContext.startService(new Intent(this, SuspendedService.class));
			}
			setMyCheckBoxState(mStartLockScreen, true);
			saveState("lockscreenstate", true);
			mIsLockScreenStart = true;
		} else {
			mContext.stopService(new Intent(this, SuspendedService.class));
			saveState("lockscreenstate", false);
			setMyCheckBoxState(mStartLockScreen, false);
			mIsLockScreenStart = false;
		}
		if(mIsLockScreenStart && mIsUseSuspendIcon && !mIsToucherInstalled){
			mContext.startService(new Intent(this, SuspendedService.class));
		}
		
		// Order matters: changeColorState runs after this call and may override it. For example,
		// with the lock inactive, changeColorState(false) greys the boot-start row even when
		// mIsBootStart is true.
		changeBootStartColor(mIsBootStart);
		changeColorState(mIsLockScreenStart);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_lock_screen:
			// Colours are set from the toggled value before the field flips. Turning on does not
			// activate anything itself; it opens the system device-admin prompt for
			// LockScreenReceiver, and onResume later checks whether admin was granted.
			changeColorState(!mIsLockScreenStart);
			if (mIsLockScreenStart) {
				Util.unActiveOneKeyLock(mContext);
				mContext.stopService(new Intent(this, SuspendedService.class));
			} else {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, LockScreenReceiver.class));
				String explanation = getString(R.string.onekey_lock_prompt);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
				startActivity(intent);
			}
			saveState("lockscreenstate", !mIsLockScreenStart);
			setMyCheckBoxState(mStartLockScreen, !mIsLockScreenStart);
			mIsLockScreenStart = !mIsLockScreenStart;
			break;
		case R.id.boot_start:
			// Only the preference and the checkbox image change; no service or receiver is touched
			// here.
			saveState("isbootstarton", !mIsBootStartOn);
			setMyCheckBoxState(mBootStart, !mIsBootStartOn);
			mIsBootStartOn = !mIsBootStartOn;
			break;
		case R.id.unstall:
			try {
				// The uninstall screen opens only when Util.unActiveOneKeyLock reports true. Any
				// exception from either step shows the "uninstall failed" toast instead.
				if(Util.unActiveOneKeyLock(mContext)){
					unstall();
				}
			} catch (Exception e) {
				e.printStackTrace();
			    Toast.makeText(mContext, getString(R.string.unstallfailed), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.send_shortcut:
			try {
                Util.sendShortcut(mContext);
            } catch (Exception e) {
            }
			break;
		case R.id.use_suspend_icon:
			// The service is started only when the other package is absent. The boot-start row is
			// then enabled or greyed to follow the new icon state.
			if(mIsUseSuspendIcon){
				mContext.stopService(new Intent(this,SuspendedService.class));
			}else{
				if(!mIsToucherInstalled){
					mContext.startService(new Intent(this,SuspendedService.class));
				}
			}
			changeBootStartColor(!mIsUseSuspendIcon);
			saveState("isusesuspendicon", !mIsUseSuspendIcon);
			setMyCheckBoxState(mUseSuspendIcon, !mIsUseSuspendIcon);
			mIsUseSuspendIcon = !mIsUseSuspendIcon;
			break;
		case R.id.feedback_key:
			startFeedbackIntent();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * With flag false, the shortcut, floating-icon and boot-start rows are all greyed. With flag
	 * true, the shortcut and floating-icon rows are restored, and boot start is restored only if
	 * "isusesuspendicon" is stored as true. For example, lock on and icon off leaves boot start
	 * grey.
	 */
	private void changeColorState(boolean flag){
		changeShortCutColor(flag);
		//控制”出门锁图标“和”开机启动“跟随“一键锁屏”状态
		if(!flag){
			changeUseSuspendColor(false);
			changeBootStartColor(false);
		}else{
			if(this.getState("isusesuspendicon", false)){
				changeUseSuspendColor(flag);
				changeBootStartColor(flag);
			}else{
				changeUseSuspendColor(flag);
			}
			
		}
	}
	
	/**
	 * Disables clicks as well as greying, so the shortcut row cannot be used while the lock is
	 * off.
	 */
	private void changeShortCutColor(boolean flag){
		mSendShortCut.setClickable(flag);
		setMySummaryPreferenceTitleColor(mSendShortCut, flag);
	}
	
	private void changeUseSuspendColor(boolean flag){
		setMyCheckBoxColor(mUseSuspendIcon, flag);
		mUseSuspendIcon.setClickable(flag);
	}
	
	/**
	 * Makes the boot-start row clickable and restores its colours only when flag is true.
	 */
	private void changeBootStartColor(boolean flag){
		mBootStart.setClickable(flag);
		//设置背景图片的颜色
		setMyCheckBoxColor(mBootStart, flag);
	}
	
	/**
	 * Writes synchronously with commit, so a following getState or SharedPreferences read sees the
	 * value.
	 */
	private void saveState(String name, boolean state){
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(PAKAGENAME, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(name, state);
		editor.commit();
	}
	
	/**
	 * Returns the supplied default when the key has never been written.
	 */
	private boolean getState(String name, boolean state){
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(PAKAGENAME, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(name, state);
	}
	
	/**
	 * Opens the system uninstall screen for PAKAGENAME; whether removal happens is left to the
	 * user.
	 */
	private void unstall() {
		Uri uri = Uri.fromParts("package", PAKAGENAME, null);
		Intent deleteIntent = new Intent(Intent.ACTION_DELETE, uri);
		startActivity(deleteIntent);
	}
	
	/**
	 * The summary is null at every call site, so the summary view of each checkbox row is hidden.
	 */
	private void initMycheckBox(RelativeLayout myCheckBox, String title, String summary, boolean state){
		setMyCheckBoxState(myCheckBox, state);
		setMyCheckBoxSummary(myCheckBox, summary);
		setMyCheckBoxTitle(myCheckBox, title);
	}
	
	//设置对应的checkbox的标题
	private void setMyCheckBoxTitle(RelativeLayout myCheckBox, String title){
		TextView myCheckBoxTitle = (TextView)myCheckBox.findViewById(R.id.preference_title);
		if(myCheckBoxTitle != null){
			myCheckBoxTitle.setText(title);
		}
	}
	
	//设置对应的checkbox的背景状态
	//当flag为true时，背景设置为selected状态；为flase时，应该设置为unselected状态
	private void setMyCheckBoxState(RelativeLayout myCheckBox, boolean flag){
		// A row whose layout lacks checkbox_img is silently left unchanged.
		ImageView img = (ImageView)myCheckBox.findViewById(R.id.checkbox_img);
		if(img != null){
			if(flag){
				img.setImageResource(R.drawable.checkbox_on);
			}else{
				img.setImageResource(R.drawable.checkbox_off);
			}
		}
	}
	
	//设置对应的checkbox的颜色
	//true代表恢复原有的颜色，false表示变成灰色
	private void setMyCheckBoxColor(RelativeLayout myCheckBox, boolean flag){
		ImageView img = (ImageView)myCheckBox.findViewById(R.id.checkbox_img);
		TextView myCheckBoxTitle = (TextView)myCheckBox.findViewById(R.id.preference_title);
		if(img != null){
			if(!flag){
				img.setAlpha(128);
				myCheckBoxTitle.setTextColor(Color.GRAY);
			}else{
				img.setAlpha(255);
				myCheckBoxTitle.setTextColor(getResources().getColor(R.color.title_color));
			}
		}
	}
	
	//设置对应的checkbox的summary
	private void setMyCheckBoxSummary(RelativeLayout myCheckBox, String summary){
		TextView summaryTextView = (TextView)myCheckBox.findViewById(R.id.preference_summary);
		if(summaryTextView != null){
			if(summary == null){
				summaryTextView.setVisibility(View.GONE);
			}else{
				summaryTextView.setText(summary);
				summaryTextView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//初始化查看更多布局
	private void initMySummaryPreference(LinearLayout myPreference, String title, String summary){
		setMySummaryPreferenceSummary(myPreference, summary);
		setMySummaryPreferenceTitle(myPreference, title, summary);
	}
	
	//设置查看更多布局的标题
	private void setMySummaryPreferenceTitle(LinearLayout myPreference, String title, String summary){
		TextView myPreferenceTitle = (TextView)myPreference.findViewById(R.id.preference_title);
		if(myPreferenceTitle != null){
			myPreferenceTitle.setText(title);
		}
		if(summary == null){
			LayoutParams param = (LayoutParams) myPreferenceTitle.getLayoutParams();
			param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			myPreferenceTitle.setLayoutParams(param);
		}
	}
	
	//设置查看更多布局的摘要
	private void setMySummaryPreferenceSummary(LinearLayout myPreference, String summary){
		// On null the summary is hidden but not cleared; a non-null summary is set without
		// changing visibility, so the layout's default visibility applies.
		TextView myPreferenceSummary = (TextView)myPreference.findViewById(R.id.preference_summary);
		if(myPreferenceSummary != null){
			if(summary == null){
				myPreferenceSummary.setVisibility(View.GONE);
			}else{
				myPreferenceSummary.setText(summary);
			}
		}
	}
	
	//设置查看更多布局的标题颜色
	private void setMySummaryPreferenceTitleColor(LinearLayout myPreference, boolean flag){
		// Only the text colour changes; clickability is set separately by changeShortCutColor.
		TextView titleTextView = (TextView) myPreference.findViewById(R.id.preference_title);
		if(!flag){
			titleTextView.setTextColor(Color.GRAY);
		}else{
			titleTextView.setTextColor(getResources().getColor(R.color.title_color));
		}
	}
	
	/**
	 * Analytics and the referrer upload start on the UI thread, and Upload.upLoadInfo runs on a
	 * new background thread. Catching Throwable keeps any failure while starting them from
	 * aborting onCreate; exceptions thrown inside the thread are not caught here.
	 */
	private void startUpload(){
		try {
			mAnalyst = new Analyst(this);
			if(mAnalyst != null){
				mAnalyst.startAnalysation();
				mAnalyst.uploadReferrerInfo();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					Upload.upLoadInfo(getApplicationContext(), false);
				}
			}).start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
	    try {
            // mAnalyst is set in startUpload, which may have thrown first, hence the null check.
            if(mAnalyst != null){
            	mAnalyst.stopAnalysation();
            }
            
        } catch (Throwable e) {
            e.printStackTrace();
        }
		//回收内存
		if(mStartLockScreen != null){
			mStartLockScreen = null;
		}
		
		if(mBootStart != null){
			mBootStart = null;
		}
		
		if(mForHelp != null){
			mForHelp = null;
		}
		
		if(mUnstall != null){
			mUnstall = null;
		}
		if(mFeedBack != null){
			mFeedBack = null;
		}
		mContext = null;
		
		super.onDestroy();
	}
	
	//发送邮件
	 private void startFeedbackIntent() {
		 // Builds a plain-text mail with device details for the feedback address.
		 // FLAG_ACTIVITY_NEW_TASK lets the chosen mail app start in its own task.
		 Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
		 feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 
		 String[] tos = {"feedback@vendor.example"};
		 feedbackIntent.putExtra(Intent.EXTRA_EMAIL, tos);
		 // getVersionName may return an empty string, giving "(v) Feedback" in the subject.
		 String subject = "LockScreen" + "(v" + getVersionName() + ") Feedback";
		 feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		 String body = "\n\n";
		 body += "\nVersionCode=" + getVersionCode();
		 body += "\nProduct="+android.os.Build.PRODUCT;
		 body += "\nPhoneModel=" + android.os.Build.MODEL;
		 body += "\nROM=" + android.os.Build.DISPLAY;
		 body += "\nBoard=" + android.os.Build.BOARD;
		 body += "\nDevice=" + android.os.Build.DEVICE;
		 body += "\nDensity=" + getResources().getDisplayMetrics().density;
		 body += "\nPackageName=" + getPackageName();
		 body += "\nAndroidVersion=" + Build.VERSION.RELEASE;
		 // Byte counts become whole megabytes by two integer divisions; for example, 2147483648
		 // bytes gives 2048 MB, and any remainder is dropped.
		 body += "\nTotalMemSize=" + ErrorReporter.getTotalInternalMemorySize() / 1024 / 1024 + "MB";
		 body += "\nFreeMemSize=" + ErrorReporter.getAvailableInternalMemorySize() / 1024 / 1024 + "MB";
		 body += "\nRom App Heap Size=" + Integer.toString((int)(Runtime.getRuntime().maxMemory()/1024/1024)) + "MB";
		 feedbackIntent.putExtra(Intent.EXTRA_TEXT, body);
		 Log.v("LockScreen", "body is :" + body);
		 feedbackIntent.setType("plain/text");
		 
		 // If no activity can handle the mail intent, the fallback opens a web page instead; if
		 // that also fails, the stack trace is only printed.
		 try {
			 startActivity(feedbackIntent);
		 } catch (Exception e1) {
			 Intent intent = new Intent(Intent.ACTION_VIEW);
			 intent.setData(Uri.parse("http://www.vendor.example"));
			 try {
				startActivity(intent);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		 }
	 }
	 
	 /**
	  * Returns an empty string when the package lookup fails.
	  */
	 private String getVersionName() {
	        String versionName = "";
	        try {
	            PackageManager manager = this.getPackageManager();
	            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	            versionName = info.versionName;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return versionName;
	    }
	 
	 /**
	  * Returns 0 when the package lookup fails, so the feedback body then shows VersionCode=0.
	  */
	 private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
