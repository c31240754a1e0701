/*
 * Stand-in for the Huawei push SDK's PushManager (not served by any registry here).
 * Only the member the app calls; it logs the call. The real SDK asks the Huawei push
 * service for a token and hands it to the app's push receiver later.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.util.Log;

public class PushManager {
	public static void requestToken(Context context) {
		// No token ever reaches the receiver here.
		Log.i("HuaweiPushStub", "requestToken " + context.getPackageName());
	}
}
