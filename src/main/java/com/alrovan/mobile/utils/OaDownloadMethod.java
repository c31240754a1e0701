/*
 * Downloads a file from a URL built from a base address plus query parameters, shows a progress
 * dialog, and reports the outcome through the option object's callbacks. startDownlad builds or
 * reuses the dialog on the UI thread, then starts a worker thread. The worker streams the response
 * into downloadDir/downloadFileName and posts progress to a Handler that updates the bar. The
 * dialog's cancel button and onDestory both set interceptFlag, which the read loop checks after
 * each chunk. A cancel deletes the partial file and reports interception, a failure reports the
 * exception on the UI thread, and a finished download reports the file on the UI thread.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class OaDownloadMethod {
	/**
	 * Supplies the activity, base URL, parameters, target directory and name, and the callbacks;
	 * setOption can swap it between downloads.
	 */
	OaDownloadMethodParamAndCallback option;
	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	/**
	 * Written by the worker thread and read by mHandler when it updates the bar; a percentage of
	 * the content length.
	 */
	private int progress;
	/**
	 * Set by cancel, by onDestory and after a failure. Reset when a worker starts and after a
	 * cancelled download's file is deleted.
	 */
	private boolean interceptFlag = false;
	File downFile = null;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;

	/**
	 * A Handler built without a Looper binds to the constructing thread's looper. An instance must
	 * therefore be created on the main thread for these dialog updates to run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;

			case DOWN_OVER:
				downloadDialog.dismiss();
				break;
			default:
				break;
			}
		};
	};

	public OaDownloadMethod(OaDownloadMethodParamAndCallback option) {
		super();
		this.option = option;
	}

	public OaDownloadMethodParamAndCallback getOption() {
		return option;
	}

	public void setOption(OaDownloadMethodParamAndCallback option) {
		this.option = option;
	}

	public Activity getActivity() {
		return option.getActivity();
	}

	public void startDownlad() {
		option.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The dialog is built once per instance and reused, so later downloads keep the
				// first title.
				if (downloadDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(option.getActivity());
					if (!TextUtils.isEmpty(option.getDlg_progress_title())) {
						builder.setTitle(option.getDlg_progress_title());
					} else {
						builder.setTitle("下载文件");
					}
					// -----获取view
					LayoutInflater inflater = LayoutInflater.from(option.getActivity());
					String packageName = getActivity().getPackageName();
					Resources res = getActivity().getResources();
					// The app must contain a layout named update_version_progress with a view id
					// progressBar1; getIdentifier returns 0 when a name is not found.
					int layout_id_update_progress = res.getIdentifier("update_version_progress", "layout", packageName);
					int id_progressBar1 = res.getIdentifier("progressBar1", "id", packageName);
					View view = inflater.inflate(layout_id_update_progress, null);

					mProgress = view.findViewById(id_progressBar1);
					builder.setView(view);
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							interceptFlag = true;
						}
					});

					downloadDialog = builder.create();
					// Back presses cannot close it. Only Cancel, completion, failure or onDestory
					// dismiss it.
					downloadDialog.setCancelable(false);	
				}

				if (!downloadDialog.isShowing()) {
					downloadDialog.show();
				}

				downFile = null;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Reset here, so a cancel that happened before this worker began has
							// no effect on it.
							interceptFlag = false;
							// 1.构造完整URL
							// @Description 连接服务器地址
							StringBuffer sb = new StringBuffer(option.getUrlbase());
							// A null map is replaced by an empty one, leaving the URL equal to the
							// base.
							if (option.getParams() == null) option.setParams(new HashMap<String, Object>());
							Map<String, Object> params = option.getParams();
							for (Map.Entry<String, Object> entry : params.entrySet()) {
								if (sb.indexOf("?") < 0) {
									sb.append("?");
								} else {
									sb.append("&");
								}
								sb.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
							}
							URL url = new URL(sb.toString());
							Log.d("shentag", sb.toString());
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.connect();
							// -1 when the server sends no content length.
							int length = conn.getContentLength();
							InputStream is = conn.getInputStream();
							// @Description 保存路径
							downFile = new File(option.getDownloadDir(), option.getDownloadFileName());
							FileOutputStream fos = null;

							try {
								fos = new FileOutputStream(downFile);
								int count = 0;
								byte[] buf = new byte[1024];
								do {
									int numRead = is.read(buf);
									count += numRead;
									// Float division before scaling: 512 bytes of 2048 gives 25.
									progress = (int) (((float) count / length) * 100);
									// 更新进度
									mHandler.sendEmptyMessage(DOWN_UPDATE);
									// read() returns -1 at end of stream. That is detected after
									// the progress post, and DOWN_OVER then dismisses the dialog.
									if (numRead <= 0) {
										// 下载完成
										mHandler.sendEmptyMessage(DOWN_OVER);
										break;
									}
									fos.write(buf, 0, numRead);
								} while (!interceptFlag);// 点击取消就停止下载.
							} finally {
								// Both streams close even when a write throws; that exception then
								// reaches the outer catch.
								if (fos != null) {
									fos.close();
								}
								is.close();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							// Failure handling runs on the UI thread, closing the dialog before
							// calling callback_onDownloadExption.
							option.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									// 当前下载线程退出时,关闭dialog
									if (downloadDialog.isShowing()) {
										downloadDialog.dismiss();
									}
									interceptFlag = true;
									option.callback_onDownloadExption(ex);
								}
							});
							// Returning here skips the interception and success handling below.
							return;// 【结束线程】
						}
						// The interception callback runs on this worker thread, while the success
						// callback is posted to the UI thread.
						if (interceptFlag) {
							// 删除不完整的文件
							if (downFile != null && downFile.exists()) {
								downFile.delete();
								downFile = null;
								interceptFlag = false;
								option.callback_onInterceptDownload();
							}
						} else {
							option.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									option.callback_onSuccessDownload(downFile);
								}
							});
						}
					}

				}).start();
			}
		});
	}

	// -----------销毁资源
	public void onDestory() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
		// The worker stops after its current chunk and then deletes the partial file.
		interceptFlag = true;// 停止下载线程
	}

	public boolean isDownloading() {
		return (downloadDialog != null && downloadDialog.isShowing());
	}
}
