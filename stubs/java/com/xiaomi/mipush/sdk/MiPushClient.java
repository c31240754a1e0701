/*
 * Stand-in for the Xiaomi push SDK's MiPushClient (not served by any registry here).
 * Only the member the app calls; it logs the call. The real SDK registers the app with
 * the Xiaomi push service and hands the regId to the app's push receiver later.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
	public static void registerPush(Context context, String appId, String appKey) {
		// No regId ever reaches the receiver here.
		Log.i("MiPushStub", "registerPush " + appId + " " + appKey);
	}
}
