/*
 * Sets the badge through a content provider call instead of a broadcast. It invokes the method
 * change_badge on the launcher settings authority, with the package, the activity class and the
 * count in a Bundle.
 */
package com.alrovan.common.utils.ui.badge.impl;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.alrovan.common.utils.ui.badge.Badger;

import java.util.Arrays;
import java.util.List;

/**
 * 华为桌面
 */
public class HuaweiHomeBadger implements Badger {

    @Override
    public void executeBadge(Context context, ComponentName componentName, Notification notification, int badgeCount) {
        Bundle extra = new Bundle();
        // The package comes from context, while the class comes from componentName.
        extra.putString("package", context.getPackageName());
        extra.putString("class", componentName.getClassName());
        extra.putInt("badgenumber", badgeCount);
        // If no provider is registered for this authority, the resolver throws, and the exception
        // goes to the caller.
        context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge", null, extra);
    }

    @Override
    public List<String> getSupportLaunchers() {
        return Arrays.asList("com.huawei.android.launcher");
    }
}
