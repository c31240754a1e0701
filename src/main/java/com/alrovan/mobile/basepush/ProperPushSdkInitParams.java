/*
 * Holds the app key sent as appkey and the server URL; an empty or null URL stops every
 * ProperPushSdk request.
 */
package com.alrovan.mobile.basepush;

/**
 * 推送SDK初始化参数类，用来说明需要传入的参数
 *
 */
public class ProperPushSdkInitParams {
	
	//APP ID或推送使用的AppKey
	private String appid;
	//推送SDK的服务地址
	private String pushUrl;
		
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	public String getPushUrl() {
		return pushUrl;
	}
	public void setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
	}
}
