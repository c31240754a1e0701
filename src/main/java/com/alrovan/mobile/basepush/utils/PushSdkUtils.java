/*
 * Helpers for talking to the push server. getDeviceId reads ANDROID_ID as the device key.
 * requestServiceServer POSTs the params as a URL-encoded form to serviceUrl/method and returns the
 * response body decoded as UTF-8. On any failure it logs under the tag properpush and returns
 * null.
 */
package com.alrovan.mobile.basepush.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 推送SDK的工具类
 */
public class PushSdkUtils {

	/**
	 * 获取设备的唯一标识(ANDROID_ID)
	 */
	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 以POST表单方式请求推送服务端的方法,返回响应内容,出错时返回null
	 */
	public static String requestServiceServer(String serviceUrl, String method, LinkedHashMap<String, Object> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Entries keep the map's insertion order, and null values are sent as empty strings,
			// so {a=1, b=null} becomes a=1&b=.
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append("&");
				}
				Object value = entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
			// The path is joined with a single slash. An empty serviceUrl gives "/method", which
			// has no protocol, so the URL is rejected and the catch below returns null.
			conn = (HttpURLConnection) new URL(serviceUrl + "/" + method).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			// For a status of 400 or above, getInputStream throws, so an error response returns
			// null and its body is not read.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			// The whole response is buffered in memory before it is decoded.
			return out.toString("UTF-8");
		} catch (Exception ex) {
			Log.e("properpush", "requestServiceServer:" + serviceUrl + "/" + method, ex);
			return null;
		} finally {
			// Runs on both the success and the failure path, releasing the connection after the
			// body has been read or the error logged.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
