/*
 * Reads the size of the data partition from StatFs, in bytes, for the feedback mail.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.crashreport;

import android.os.Environment;
import android.os.StatFs;

/**
 * 内部存储大小，反馈邮件里写出
 */
public class ErrorReporter {

	/**
	 * Total size of the data partition in bytes.
	 */
	@SuppressWarnings("deprecation")
	public static long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The cast makes the product long: 2,000,000 blocks of 4096 bytes give 8,192,000,000, past
		// the int range.
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}

	/**
	 * Free bytes on the data partition that apps may use.
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
