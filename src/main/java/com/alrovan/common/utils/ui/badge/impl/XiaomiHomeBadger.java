/*
 * Sets the badge in one of two ways. With a notification, it uses reflection to read the
 * notification's extraNotification field and call setMessageCount on it, so the count travels with
 * that notification. Without one, it sends an APPLICATION_MESSAGE_UPDATE broadcast.
 */
package com.alrovan.common.utils.ui.badge.impl;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alrovan.common.utils.ui.badge.Badger;

import java.util.Arrays;
import java.util.List;

/**
 * 小米桌面:有通知时把数量设置在通知上,没有时发广播
 */
public class XiaomiHomeBadger implements Badger {

    @Override
    public void executeBadge(Context context, ComponentName componentName, Notification notification, int badgeCount) throws Exception {
        if (notification != null) {
            // getDeclaredField looks only at fields declared on the notification's runtime class.
            // If that class has no such field, NoSuchFieldException leaves through the throws
            // clause.
            Object extraNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(extraNotification, badgeCount);
        } else {
            Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            // The component goes as one string, package then a slash then class. The count goes as
            // text, so a count of 8 is sent as "8".
            intent.putExtra("android.intent.extra.update_application_component_name",
                    componentName.getPackageName() + "/" + componentName.getClassName());
            intent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(badgeCount));
            context.sendBroadcast(intent);
        }
    }

    @Override
    public List<String> getSupportLaunchers() {
        return Arrays.asList("com.miui.home");
    }
}
