package com.evrotia.goscreenlock.plugin.lockscreen.crashreport;

/**
 * 异常崩溃默认提交实现方式
 */
enum ReportingInteractionMode {
	// Silent, no dialog, no notification, just send the report.
	SILENT,
	// Display a Notification in the statusbar to allow the user to click to
	// show a dialog.
	NOTIFICATION,
	// Display a Toast for a short message to the user (typically to say
	// Thanks before terminating the application).
	TOAST;
}
