package com.alrovan.mobile.basepush;

/**
 * 推送的方式
 *
 */
public enum PushMode {

	/**
	 * d++推送
	 */
	ddpush,
	//华为推送
	huawei,
	//小米推送
	xiaomi
}
