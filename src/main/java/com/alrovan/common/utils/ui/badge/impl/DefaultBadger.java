/*
 * Sets the badge by sending a BADGE_COUNT_UPDATE broadcast that carries the count and the launch
 * component's package and class names. It names no launcher packages of its own.
 */
package com.alrovan.common.utils.ui.badge.impl;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alrovan.common.utils.ui.badge.Badger;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认的角标广播
 */
public class DefaultBadger implements Badger {

    @Override
    public void executeBadge(Context context, ComponentName componentName, Notification notification, int badgeCount) {
        // Sent as an implicit broadcast with no target package, so any receiver registered for
        // this action gets it. SamsungHomeBadger reuses this body unchanged.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", componentName.getPackageName());
        intent.putExtra("badge_count_class_name", componentName.getClassName());
        context.sendBroadcast(intent);
    }

    @Override
    public List<String> getSupportLaunchers() {
        // Returns a new empty list on each call.
        return new ArrayList<String>();
    }
}
