/*
 * Handles a tapped notification by passing its customContent string extra, which is null if
 * absent, to MyPushUtils.onOpenNotification.
 */
package com.alrovan.pushvendor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrovan.mobile.utils.MyPushUtils;

/**
 * 点击通知的广播接收器,记录通知内容并打开应用
 */
public class MyNotificationClickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MyPushUtils.onOpenNotification(context, intent.getStringExtra("customContent"));
	}
}
