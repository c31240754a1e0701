/*
 * Holds the settings for one file download and the callbacks a downloader reports through. The
 * settings are the activity, the progress dialog title, the base URL and its parameters, the
 * target directory and the file name. Subclasses must implement the failure and success callbacks;
 * the cancellation callback does nothing unless overridden.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;

import java.io.File;
import java.util.Map;

/**
 * 下载文件的参数与回调
 */
public abstract class OaDownloadMethodParamAndCallback {
	/**
	 * Plain mutable fields with no checks: each stays null until its setter is called, and the
	 * setters keep the given references as they are.
	 */
	private Activity activity;
	// 下载对话框的标题
	private String dlg_progress_title;
	// 下载地址
	private String urlbase;
	// 下载地址的参数
	private Map<String, Object> params;
	private File downloadDir;
	private String downloadFileName;

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getDlg_progress_title() {
		return dlg_progress_title;
	}

	public void setDlg_progress_title(String dlg_progress_title) {
		this.dlg_progress_title = dlg_progress_title;
	}

	public String getUrlbase() {
		return urlbase;
	}

	public void setUrlbase(String urlbase) {
		this.urlbase = urlbase;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public File getDownloadDir() {
		return downloadDir;
	}

	public void setDownloadDir(File downloadDir) {
		this.downloadDir = downloadDir;
	}

	public String getDownloadFileName() {
		return downloadFileName;
	}

	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	/**
	 * Receives the exception from a failed download.
	 */
	public abstract void callback_onDownloadExption(Exception ex);

	/**
	 * Receives the file that was downloaded.
	 */
	public abstract void callback_onSuccessDownload(File downFile);

	// 下载被取消
	public void callback_onInterceptDownload() {
	}
}
