/*
 * Keeps the user id, extra user info and device push token in a preferences file and reports them
 * to a push server. Each bind method starts a new thread. On that thread it loads the values it
 * was not given from the store, saves the ones it was given, and calls doRequestStartPush.
 * doRequestStartPush sends them with the device id and model details under the "startpush" action.
 * The server address and app key come from the held ProperPushSdkInitParams.
 */
package com.alrovan.mobile.basepush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.alrovan.mobile.basepush.utils.PushSdkUtils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 推送的基本SDK类，用来实现对userid和deviceid的记录，以及提供可以直接调用的方法
 */
public class ProperPushSdk {


	/**
	 * Name of the file holding the three keys below; changing it leaves values saved under the old
	 * name unread.
	 */
	private final static String STORE_FILE_NAME = "ppsf3_14159";
	private final static String STORE_KEY_USER_ID = "userid";
	private final static String STORE_KEY_USER_OTHER_INFO = "user_other_info";
	private final static String STORE_KEY_DEVICE_PUSH_TOKEN = "device_push_token";
	/**
	 * Opened by getStoreFile from the first Context it receives, then reused by every instance.
	 */
	private static SharedPreferences storeFile = null;

	ProperPushSdkInitParams params;

	public ProperPushSdkInitParams getParams() {
		return params;
	}

	public void setParams(ProperPushSdkInitParams params) {
		this.params = params;
	}

	/**
	 * 构造提供SDK支持
	 * @param params
	 */
	public ProperPushSdk(ProperPushSdkInitParams params) {
		super();
		this.params = params;
	}

	/**
	 * 获取设备的唯一标识
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getDeviceUniqueId(Context mContext) {
		return PushSdkUtils.getDeviceId(mContext);
	}

	/**
	 * 获取当前设备的信息,并返回json字符串
	 * 
	 * @return
	 */
	public static String getDeviceInfoJsonStr() {
		JSONObject jo = new JSONObject();
		// A failing put is only printed, so the result is still a JSON object string.
		try {
			jo.put("model", Build.MODEL);
			jo.put("manufacturer", Build.MANUFACTURER);
			jo.put("brand", Build.BRAND);
			jo.put("sdk_int", Build.VERSION.SDK_INT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jo.toString();
	}

	/**
	 * 绑定userid
	 * 
	 * @param userid
	 * @param userOtherInfo
	 * @param unbindOtherDevice
	 *            是否解绑定其它设备
	 */
	public void bindUserId(final Context ctx, final PushMode pushMode, final String userid, final String userOtherInfo,
			final boolean unbindOtherDevice) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sf = getStoreFile(ctx);
				String devicePushToken = sf.getString(
						STORE_KEY_DEVICE_PUSH_TOKEN, "");
				// Becomes the text "true" or "false", the same form the other bind methods pass as
				// a literal.
				String strUnbindOtherDevice = "" + unbindOtherDevice;
				// commit writes synchronously before the request, so a later reBindAllInfo sees
				// this user id even if the request fails.
				sf.edit().putString(STORE_KEY_USER_ID, userid)
						.putString(STORE_KEY_USER_OTHER_INFO, userOtherInfo)
						.commit();
				doRequestStartPush(ctx,pushMode, userid, userOtherInfo,
						devicePushToken, strUnbindOtherDevice);
			}
		}).start();

	}

	/**
	 * 绑定devicePushToken
	 * 
	 * @param devicePushToken
	 *            string
	 */
	public void bindDevicePushToken(final Context ctx,final PushMode pushMode,
			final String devicePushToken) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sf = getStoreFile(ctx);
				// Empty strings are sent when no user has been bound yet.
				String userid = sf.getString(STORE_KEY_USER_ID, "");
				String userOtherInfo = sf.getString(STORE_KEY_USER_OTHER_INFO,
						"");
				sf.edit().putString(STORE_KEY_DEVICE_PUSH_TOKEN, devicePushToken)
						.commit();
				doRequestStartPush(ctx,pushMode, userid, userOtherInfo,
						devicePushToken, "false");
			}
		}).start();

	}

	/**
	 * 重新绑定推送的信息
	 * 
	 * @param ctx
	 */
	public void reBindAllInfo(final Context ctx,final PushMode pushMode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sf = getStoreFile(ctx);
				String userid = sf.getString(STORE_KEY_USER_ID, "");
				String userOtherInfo = sf.getString(STORE_KEY_USER_OTHER_INFO,
						"");
				String devicePushToken = sf.getString(
						STORE_KEY_DEVICE_PUSH_TOKEN, "");
				// Re-sending never asks the server to unbind other devices, whatever bindUserId
				// last requested.
				String unbindOtherDevice = "false";
				doRequestStartPush(ctx,pushMode, userid, userOtherInfo,
						devicePushToken, unbindOtherDevice);
			}
		}).start();
	}

	/**
	 * 通知服务端绑定推送信息
	 * 
	 * @param ctx
	 * @param userid
	 * @param userOtherInfo
	 * @param devicePushToken
	 * @param strUnbindOtherDevice
	 */
	private void doRequestStartPush(final Context ctx,final PushMode pushMode, final String userid,
			final String userOtherInfo, final String devicePushToken,
			final String strUnbindOtherDevice) {

		// Checked on every call, so setParams can supply the URL after construction; without it
		// the values are still stored but nothing is sent.
		if (this.params == null
				|| this.params.getPushUrl() == null
				|| this.params.getPushUrl().length() <= 0) {
			Log.e("properpush", "doRequestStartPush:the pushUrl is empty!!");
			return;
		}
		// This local map shadows the params field, which is why the configuration is read through
		// this.params.
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("appkey", this.params.getAppid());
		params.put("userid", userid);
		params.put("deviceid", getDeviceUniqueId(ctx));
		params.put("push_token", devicePushToken);
		params.put("device_type", "android");
		params.put("push_mode", pushMode.toString());
		params.put("device_other_info", getDeviceInfoJsonStr());
		params.put("user_other_info", userOtherInfo);
		params.put("unbind_other_device", strUnbindOtherDevice);
		// The reply is only logged; callers receive no success or failure result.
		String str = PushSdkUtils.requestServiceServer(
				this.params.getPushUrl(), "startpush", params);
		Log.i("properpush", "doRequestStartPush:"+str);
	}

	/**
	 * 使用共享获取共享文件
	 * 
	 * @param ctx
	 * @return
	 */
	private static synchronized SharedPreferences getStoreFile(Context ctx) {
		// synchronized keeps concurrent bind threads from opening the file twice.
		if (storeFile == null) {
			storeFile = ctx.getSharedPreferences(STORE_FILE_NAME,
					Context.MODE_MULTI_PROCESS);
		}
		return storeFile;
	}


	
	
	/**
	 * 获取当前手机的推送方式类型
	 * 
	 * @return xiaomi、huawei 或 other
	 */
	public AndroidPhoneType getAndroidPhoneType() {
		// Matching ignores case, so "xiaomi" or "XIAOMI" both give xiaomi; any other maker gives
		// other.
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			return AndroidPhoneType.xiaomi;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
			return AndroidPhoneType.huawei;
		}

		return AndroidPhoneType.other;
	}
}
