/*
 * String keys for recording whether golocker is installed and for storing the recommended golocker
 * download's URL and file name.
 */
package com.evrotia.goscreenlock.plugin.lockscreen.service;

public class PublicDefine {
	/**
	 * 记录是否安装golocker的key
	 */
	public static final String INSTALL_GOLOCKER = "INSTALL_GOLOCKER";

	/**
	 * 推荐下载golocker参数对应文件下载地址的存储key
	 */
	public static final String DOWNLOAD_URL_KEY = "downloadUrl";
	/**
	 * 推荐下载golocker参数对应文件名的存储key
	 */
	public static final String DOWNLOAD_FILENAME_KEY = "downloadFileName";
}
