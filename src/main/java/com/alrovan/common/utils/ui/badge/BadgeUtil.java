/*
 * Sets the app icon's badge count. sendBadgeNotification takes this app's launch component and the
 * package of the activity that answers the home intent. It gives that package name to BadgerType
 * to get a Badger, then calls that Badger's executeBadge. Any exception on the way, including a
 * missing launch intent, is logged under the tag BadgeUtil and is not rethrown.
 */
package com.alrovan.common.utils.ui.badge;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

/**
 * 应用图标角标工具类
 */
public class BadgeUtil {

    /**
     * 按当前的桌面启动器设置角标
     */
    public static void sendBadgeNotification(Notification notification, Context context, int count) {
        // Every failure stops here, so a caller never learns whether the badge was set. A null
        // launch intent ends as a NullPointerException that is logged below.
        try {
            ComponentName componentName = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName()).getComponent();
            Badger badger = BadgerType.getBadgerByLauncherName(getLauncherPackageName(context));
            badger.executeBadge(context, componentName, notification, count);
        } catch (Exception e) {
            Log.e("BadgeUtil", "sendBadgeNotification", e);
        }
    }

    /**
     * 获取桌面启动器的包名,没有时返回null
     */
    private static String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // If no home activity resolves, the result is null, and that null is passed on to
        // BadgerType unchanged.
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return null;
        }
        return resolveInfo.activityInfo.packageName;
    }
}
