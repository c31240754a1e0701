/*
 * Keeps one shared push SDK instance, configured from an app id and a push URL stored in a
 * multi-process SharedPreferences file, and handles the work around push notifications.
 * updateInitConfig writes new config values and then forces getProperPushSdk to reload. The reload
 * rebinds the existing instance only when the stored values differ from its current parameters.
 * When a notification is opened, its custom content is saved in the same file before the launcher
 * activity starts, so the app can read it back later. handleSysCmdPush treats payloads with a
 * "_proper_mpage" field as system commands; for the "badge" page it sets the badge count and can
 * post a notification whose tap goes to MyNotificationClickReceiver.
 */
package com.alrovan.mobile.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import com.alrovan.common.utils.ui.badge.BadgeUtil;
import com.alrovan.mobile.basepush.AndroidPhoneType;
import com.alrovan.mobile.basepush.ProperPushSdk;
import com.alrovan.mobile.basepush.ProperPushSdkInitParams;
import com.alrovan.mobile.basepush.PushMode;
import com.alrovan.pushvendor.MyNotificationClickReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushUtils {
	/**
	 * Created lazily by getProperPushSdk and reused afterwards; every path that assigns it is
	 * synchronized on the class.
	 */
	private static ProperPushSdk properPushSdk = null;
	private static final String STORE_FILE_NAME = "ppsf3_14159_1";
	/**
	 * Cached on the first call to getStoreFile, so the Context of that first call is the one used
	 * from then on.
	 */
	private static SharedPreferences storeFile = null;
	private static final String STORE_KEY_APP_ID = "app_id";
	private static final String STORE_KEY_PUSH_URL = "push_url";
	private static final String STORE_KEY_CURRENT_OPEN_NOFIFICATION_CONTENT = "current_open_notification_content";

	/**
	 * With reload false, any cached instance is returned as is. On first use, or with reload true,
	 * params are built from the stored app id and push URL, each defaulting to "" when absent. An
	 * existing instance is kept and only rebound when its current URL or app id is null or differs
	 * from the stored one. For example, stored "a"/"u1" against current "a"/"u2" triggers
	 * setParams and reBindAllInfo, while identical values leave it untouched.
	 */
	public synchronized static ProperPushSdk getProperPushSdk(Context ctx, boolean reload) {
		if (properPushSdk == null || reload) {
			ProperPushSdkInitParams params = new ProperPushSdkInitParams();
			SharedPreferences sp = getStoreFile(ctx);
			params.setAppid(sp.getString(STORE_KEY_APP_ID, ""));
			params.setPushUrl(sp.getString(STORE_KEY_PUSH_URL, ""));
			if (properPushSdk == null) {
				properPushSdk = new ProperPushSdk(params);
			} else {
				String currentPushUrl = properPushSdk.getParams().getPushUrl();
				String currentAppid = properPushSdk.getParams().getAppid();
				if (currentPushUrl == null || currentAppid == null || !currentPushUrl.equals(params.getPushUrl())
						|| !currentAppid.equals(params.getAppid())) {
					properPushSdk.setParams(params);
					// getPushMode calls back into the one-argument getProperPushSdk. This works
					// because static synchronized methods are reentrant on the class lock, and
					// properPushSdk is already non-null here.
					properPushSdk.reBindAllInfo(ctx, getPushMode(ctx));
				}
			}
		}
		return properPushSdk;
	}

	public synchronized static ProperPushSdk getProperPushSdk(Context ctx) {
		return MyPushUtils.getProperPushSdk(ctx, false);
	}

	private synchronized static SharedPreferences getStoreFile(Context ctx) {
		if (storeFile == null) {
			// Multi-process mode makes the file be checked for changes even after it is loaded, so
			// values written by another process of the app can be seen.
			storeFile = ctx.getSharedPreferences(STORE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		}
		return storeFile;
	}

	/**
	 * Both "appId" and "pushUrl" are required. If either is missing, JSONObject.getString throws,
	 * the exception is only printed, and nothing is stored or reloaded. The SDK reloads only when
	 * at least one value differs from the stored one.
	 */
	public static void updateInitConfig(Context ctx, JSONObject kvs) {
		try {
			String appId = kvs.getString("appId");
			String pushUrl = kvs.getString("pushUrl");
			SharedPreferences sp = getStoreFile(ctx);
			String storedAppId = sp.getString(STORE_KEY_APP_ID, "");
			String storedPushUrl = sp.getString(STORE_KEY_PUSH_URL, "");
			if (!storedAppId.equals(appId) || !storedPushUrl.equals(pushUrl)) {
				// apply() updates the in-memory values at once and writes to disk later, so the
				// reload on the next line already reads the new values.
				sp.edit().putString(STORE_KEY_APP_ID, appId).putString(STORE_KEY_PUSH_URL, pushUrl).apply();
				getProperPushSdk(ctx, true);// 建立新实例
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Overwrites the previously stored content. Passing null removes the key, after which the
	 * getter returns "".
	 */
	public static void setCurrentOpenNotificationContent(Context ctx, String customContent) {
		SharedPreferences sp = getStoreFile(ctx);
		sp.edit().putString(STORE_KEY_CURRENT_OPEN_NOFIFICATION_CONTENT, customContent).apply(); // 保存当前打开的这个通知的内容
	}

	public static String getCurrentOpenNotificationContent(Context ctx) {
		return getStoreFile(ctx).getString(STORE_KEY_CURRENT_OPEN_NOFIFICATION_CONTENT, "");
	}

	/**
	 * Only the Huawei phone type maps to the Huawei mode; every other value, including null, falls
	 * back to Xiaomi.
	 */
	public static PushMode getPushMode(Context ctx) {
		AndroidPhoneType phoneType = getProperPushSdk(ctx).getAndroidPhoneType();
		PushMode pushMode;
		// 华为用huawei,其它的全xiaomi
		if (phoneType == AndroidPhoneType.huawei) {
			pushMode = PushMode.huawei;
		} else {
			pushMode = PushMode.xiaomi;
		}
		return pushMode;
	}

	/**
	 * 打开应用的正确方式
	 */
	public static void onOpenNotification(Context context, String customContent) {

		MyPushUtils.setCurrentOpenNotificationContent(context, customContent);// 记录打开的是哪条

		// FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as a
		// receiver. SINGLE_TOP delivers to an instance already on top instead of stacking another.
		// Saving the content first lets the launched activity learn which notification was tapped.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(launch);
	}

	/**
	 * 对系统指令推送的处理 返回true代表是处理过的
	 * @param jsonCustom
	 */
	public static boolean handleSysCmdPush(Context context, JSONObject jsonCustom) {
		// A missing or blank "_proper_mpage" returns false. Any page other than "badge" also
		// returns false, so only badge commands count as handled.
		String mpage = MyJsonUtils.getString(jsonCustom, "_proper_mpage");
		if (MyStringUtils.isEmpty(mpage)) {
			return false;
		}

		// 处理徽章
		if (MyStringUtils.equals(mpage, "badge")) {
			// A missing or unconvertible badge value becomes 0.
			int badge = MyJsonUtils.getInt(jsonCustom, "_proper_badge", 0);
			String badge_type = MyJsonUtils.getString(jsonCustom, "_proper_badge_type");
			Notification notification = null;
			// Math.random() is in [0,1), so the id falls in 8000..37999. The same id is the
			// PendingIntent request code and the notification id, which keeps separate badge
			// notifications from sharing either.
			int notifyId = (int) (Math.random() * 30000 + 8000);
			if (MyStringUtils.equals("notification", badge_type)) {
				String title = MyJsonUtils.getString(jsonCustom, "_proper_title");
				String content = MyJsonUtils.getString(jsonCustom, "_proper_content");
				Context appContext = context.getApplicationContext();
				Notification.Builder mBuilder = new Notification.Builder(appContext)
						.setSmallIcon(appContext.getApplicationInfo().icon).setWhen(System.currentTimeMillis())
						.setAutoCancel(true); // 设置点击通知消息框之后自动消失
				// The field assignments after build() replace what the builder set, so auto-cancel
				// is repeated in flags. defaults is set to 0 so the explicit sound and vibration
				// below apply.
				int notifyDefaults = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
				Uri notifySound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
				// Vibration pattern: wait 0 ms, vibrate 180 ms, pause 80 ms, vibrate 120 ms.
				long[] vibrateval = new long[] { 0, 180, 80, 120 };
				Intent intent = new Intent(context, MyNotificationClickReceiver.class);// 给Notification设置点击事件的Intent
				// The whole payload is passed as a string for the receiver to parse again.
				intent.putExtra("customContent", jsonCustom.toString());

				// 点击通知的Intent
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent,
						PendingIntent.FLAG_ONE_SHOT);

				mBuilder.setContentTitle(title);
				mBuilder.setTicker(content);
				mBuilder.setContentText(content);
				mBuilder.setContentIntent(pendingIntent);
				notification = mBuilder.build();
				notification.sound = notifySound;
				notification.vibrate = vibrateval;
				notification.when = System.currentTimeMillis();
				notification.flags = notifyDefaults;
				notification.defaults = 0;
				notification.tickerText = title;
			}
			// Runs for every badge type. For a type other than "notification", the notification
			// passed here is still null.
			BadgeUtil.sendBadgeNotification(notification, context.getApplicationContext(), badge);
			if (MyStringUtils.equals("notification", badge_type)) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posted only in notification mode, after the badge call, using the same id as the
				// PendingIntent.
				notificationManager.notify(notifyId, notification);
			}
			return true;
		}
		return false;
	}

	// Json工具类[防止没有key时报异常的]
	public static class MyJsonUtils {

		public static String getString(JSONObject jo, String key) {
			return getString(jo, key, "");
		}

		/**
		 * Returns the string form of any JSON type, so a number 5 becomes "5". A null object or a
		 * missing key yields defaultstr.
		 */
		public static String getString(JSONObject jo, String key, String defaultstr) {
			String rs = defaultstr;
			if (jo != null && jo.has(key)) {
				try {
					rs = jo.get(key).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return rs;
		}

		/**
		 * JSONObject.getInt also converts numeric strings, so "7" gives 7. A value that cannot be
		 * converted throws, is caught, and leaves defaultnum.
		 */
		public static int getInt(JSONObject jo, String key, int defaultnum) {
			int rs = defaultnum;
			if (jo != null && jo.has(key)) {
				try {
					rs = jo.getInt(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return rs;
		}

	}

	// string工具类
	public static class MyStringUtils {

		/**
		 * Both sides are trimmed first, so " badge " equals "badge". Two nulls are equal, but a
		 * single null is not equal to anything.
		 */
		public static boolean equals(String str1, String str2) {
			if (str1 == str2)
				return true;
			if (str1 == null || str2 == null)
				return false;
			return str1.trim().equals(str2.trim());
		}

		// 是否以str开头
		public static boolean startWith(String str, String startStr) {
			if (str == null)
				return false;
			return str.startsWith(startStr);
		}

		/**
		 * 判断字符串是否非空 如果为null或者是长度为0或者字串为空格，则为空
		 * 
		 * @param str
		 *            要检测的字串
		 * @return true表示非空 false表示为空
		 */
		public static boolean isNotEmpty(String str) {
			return !isEmpty(str);
		}

		/**
		 * 判断字符串是否空 如果为null或者是长度为0或者字串为空格，则为空
		 * 
		 * @param str
		 *            要检测的字串
		 * @return ture表示为空 false表示非空
		 */
		public static boolean isEmpty(String str) {
			// Whitespace-only input counts as empty, so "   " returns true.
			if (str == null || str.length() == 0) {
				return true;
			}
			if ("".equals(str.trim())) {
				return true;
			}
			return false;
		}

	}

}
