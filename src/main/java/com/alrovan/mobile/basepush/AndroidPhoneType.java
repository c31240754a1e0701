/*
 * Lists the values returned by ProperPushSdk.getAndroidPhoneType.
 */
package com.alrovan.mobile.basepush;

/**
 * 当前设备的手机的推送类型：小米，华为或其它
 * 
 */
public enum AndroidPhoneType {
	xiaomi, huawei, other
}
