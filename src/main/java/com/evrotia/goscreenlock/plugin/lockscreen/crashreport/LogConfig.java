/*
 * Decides whether a log entry of a given android.util.Log priority should be written. The
 * constructor calls read, which always sets the threshold to Log.INFO, so isWrite is true for INFO
 * and above. isD always reports debug output as off, and isT always reports time printing as on.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.crashreport;

import android.util.Log;

/**
 * This is a local log config.
 *
 */
class LogConfig {
	private final int mLOGCLOSE = 100;
	private final boolean mDEBUG = false;
	private final boolean mPRINTTIME = true;
	/**
	 * Starts at 100, above every Log priority, and is lowered to INFO by read in the constructor.
	 */
	private int mLogLevel = mLOGCLOSE;

	LogConfig() {
		read();
	}
	
	/**
	 * 是否打印日志
	 * 
	 * @return
	 */
	final boolean isD() {
		return mDEBUG;
	}

	final boolean isWrite(int priority) {
		if (priority >= mLogLevel && mPRINTTIME) {
			return true;
		}
		return false;
	}

	private synchronized void read() {
		String level = "INFO";
		if (level != null) {
			if (level.equals("ASSERT")) {
				mLogLevel = Log.ASSERT;
			} else if (level.equals("ERROR")) {
				mLogLevel = Log.ERROR;
			} else if (level.equals("WARN")) {
				mLogLevel = Log.WARN;
			} else if (level.equals("INFO")) {
				mLogLevel = Log.INFO;
			} else if (level.equals("DEBUG")) {
				mLogLevel = Log.DEBUG;
			} else if (level.equals("VERBOSE")) {
				mLogLevel = Log.VERBOSE;
			}
		}
	}

	/**
	 * 是否打印时间
	 * 
	 * @return
	 */
	final boolean isT() {
		return mPRINTTIME;
	}
}
