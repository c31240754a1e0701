/*
 * Compares a server version record with the installed app's version code and, when the server is
 * newer, offers an update that downloads and installs the new package. checkUpdateInfo parses the
 * record on a background thread, then showNoticeDialog switches to the UI thread for a dialog
 * whose confirm button calls doDownload. doDownload lazily creates one OaDownloadMethod that saves
 * to a fixed file on external storage. On success it passes the file to installApk, which installs
 * only a package matching this app's name and signatures. isClose finishes the activity when no
 * update is needed or the user declines.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateManager {
	Activity activity;
	JSONObject mJsonServerVersionInfo;
	AlertDialog noticeDialog = null;
	OaDownloadMethod mDownloadMethod;

	public UpdateManager(Activity activity) {
		super();
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	// -----------销毁资源
	public void onDestory() {

	}

	/**
	 * versionInfo needs "ver" as an integer string, plus "note" and "url" when an update is
	 * offered. A missing key or non-numeric ver throws and is only printed, so no dialog appears
	 * and the activity stays open. With installed 12, ver "13" shows the dialog, while ver "12"
	 * finishes the activity if isClose.
	 */
	public void checkUpdateInfo(final JSONObject versionInfo, final boolean isClose) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean forceUpdate = false;// 是否强制更新
					if (versionInfo.has("forceUpdate")) {
						forceUpdate = versionInfo.getBoolean("forceUpdate");
					}
					int currentVersionNo = getCurAppVersionNo(getActivity());
					mJsonServerVersionInfo = versionInfo;
					int serverVersionNo = Integer.parseInt(versionInfo.getString("ver"));
					// A negative server version, or an installed version that could not be read
					// (-1), makes the check do nothing.
					if (serverVersionNo >= 0) {

						Log.d("shentag", "update:currentVersionNo:" + currentVersionNo + "  ,serverVersionNo:"
								+ serverVersionNo);
						if (currentVersionNo != -1) {
							if (serverVersionNo > currentVersionNo) {
								Log.d("shentag", "update:need update");
								String desc = mJsonServerVersionInfo.getString("note");
								// An empty note falls back to the default text.
								if (TextUtils.isEmpty(desc)) {
									desc = "有新版本啦";
								}
								showNoticeDialog(desc, mJsonServerVersionInfo.getString("url"), isClose, forceUpdate);
							} else if (isClose) {
								getActivity().finish();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Busy while either the notice dialog or the download dialog is visible.
	 */
	public boolean isRunning() {
		return (noticeDialog != null && noticeDialog.isShowing())
				|| (mDownloadMethod != null && mDownloadMethod.isDownloading());
	}

	private void showNoticeDialog(final String updateMsg, final String fileId, final boolean isClose,
			final boolean forceUpdate) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is built once, and its listeners capture the first call's URL,
				// isClose and forceUpdate. Later calls reshow it with those same values.
				if (noticeDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("软件更新");
					builder.setMessage(updateMsg);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doDownload(fileId);
						}
					});
					// 如果是强制更新，取消按钮不显示，返回键和点击外部也不能关闭
					builder.setCancelable(!forceUpdate);
					if (!forceUpdate) {
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (isClose) {
									getActivity().finish();
								}
							}
						});
					}
					noticeDialog = builder.create();
				}

				noticeDialog.show();
			}
		});
	}

	/**
	 * Returns -1 when the package lookup fails.
	 */
	public static int getCurAppVersionNo(Context context) {
		int verCode = -1;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			verCode = pi.versionCode;
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return verCode;
	}

	/**
	 * fileId is used as the full download URL. The helper and its target file are created once,
	 * and later calls only replace the URL.
	 */
	public void doDownload(String fileId) {
		if (mDownloadMethod == null) {
			OaDownloadMethodParamAndCallback option = new OaDownloadMethodParamAndCallback() {
				public void callback_onDownloadExption(Exception ex) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), "下载新版本出错啦", Toast.LENGTH_SHORT).show();
						}
					});
				}

				public void callback_onSuccessDownload(File downFile) {
					// OaDownloadMethod posts this callback to the UI thread, so installApk can
					// show a toast and start an activity.
					installApk(downFile);
				}
			};
			// Fixed path, so every download overwrites the same isj.apk.
			File dir = new File(Environment.getExternalStorageDirectory() + "/properisj/apk");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			option.setActivity(getActivity());
			option.setDownloadDir(dir.getAbsoluteFile());
			option.setDownloadFileName("isj.apk");
			option.setDlg_progress_title("软件更新");
			mDownloadMethod = new OaDownloadMethod(option);
		}
		mDownloadMethod.getOption().setUrlbase(fileId);
		mDownloadMethod.startDownlad();
	}

	private void installApk(File apkfile) {
		if (!apkfile.exists()) {
			return;
		}
		// 外部存储中的文件可能被其他应用替换，只安装与本应用包名、签名相同的安装包
		PackageManager pm = getActivity().getPackageManager();
		PackageInfo apkInfo = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
		try {
			PackageInfo appInfo = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			if (apkInfo == null || !appInfo.packageName.equals(apkInfo.packageName)
					|| !Arrays.equals(appInfo.signatures, apkInfo.signatures)) {
				Toast.makeText(getActivity(), "下载新版本出错啦", Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		getActivity().startActivity(intent);

	}
}
