/*
 * Holds the crash-report constants: a numeric id, a one-element array of mail receivers and an
 * application name label.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.crashreport;

/**
 * 崩溃报告相关的常量定义
 */
public class CrashReportDef {

	public static final int CRASH_ID = 10088;

	public static final String[] MAIL_RECEIVER = {"crashreport@mail.example"};

	public static final String APP_NAME = "ScreenLock";

}
