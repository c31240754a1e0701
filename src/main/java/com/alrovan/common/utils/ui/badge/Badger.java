package com.alrovan.common.utils.ui.badge;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * 桌面启动器的角标设置
 */
public interface Badger {

    /**
     * 设置角标,有通知时在发送通知之前调用
     */
    void executeBadge(Context context, ComponentName componentName, Notification notification, int badgeCount) throws Exception;

    /**
     * 支持的启动器包名
     */
    List<String> getSupportLaunchers();
}
