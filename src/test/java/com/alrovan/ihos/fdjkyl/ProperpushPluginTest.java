/*
 * Drives the ProperpushPlugin actions through CordovaApp against a local Server and checks both
 * the plugin's answers and the startpush forms posted to the server. Each test starts a fresh app
 * with ANDROID_ID set to device-1 and a server that answers {"ok":true}. The manufacturer is set
 * through ShadowBuild, and registration is observed only through the MiPushStub and HuaweiPushStub
 * log tags.
 */
package com.alrovan.ihos.fdjkyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.alrovan.mobile.basepush.PushMode;
import com.alrovan.mobile.utils.MyPushUtils;

import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProperpushPluginTest {
	private CordovaApp app;
	private CordovaApp.Server server;

	@Before
	public void setUp() throws Exception {
		app = CordovaApp.start();
		// Set after start but before any action, so the device id read for each form and for
		// getDeviceInfo is device-1.
		Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		server = new CordovaApp.Server("{\"ok\":true}".getBytes());
	}

	@After
	public void tearDown() {
		// Each test opens its own server, so closing it here frees the port and ends the
		// recording.
		server.close();
	}

	private PluginResult push(String action, String jsonArgs) throws Exception {
		return app.exec("ProperpushPlugin", action, jsonArgs);
	}

	private String init(String appId, String pushUrl) throws Exception {
		// appId and pushUrl are pasted into the JSON text without escaping. The xiaomi keys are
		// always included, because an init without them is rejected.
		return push("init", "[{\"appId\":\"" + appId + "\",\"pushUrl\":\"" + pushUrl
				+ "\",\"xiaomi\":{\"theAppid\":\"mi-id\",\"theAppkey\":\"mi-key\"}}]").getMessage();
	}

	private boolean logged(String tag, String text) {
		// Matches a substring against every message logged under the tag, so any earlier matching
		// line also counts.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	/**
	 * Waits until at least count forms have arrived, then checks that the count-th request went to
	 * /startpush. count starts at 1, so awaitStartpush(2) reads the second post.
	 */
	private Map<String, String> awaitStartpush(int count) throws Exception {
		CordovaApp.waitFor(() -> server.forms.size() >= count);
		assertEquals("/startpush", server.paths.get(count - 1));
		return server.forms.get(count - 1);
	}

	@Test
	public void initRegistersWithXiaomiPush() throws Exception {
		ShadowBuild.setManufacturer("Xiaomi");
		// Compared through ordinal because getStatus returns the status as an int.
		assertEquals(PluginResult.Status.OK.ordinal(), push("init", "[{\"appId\":\"app-1\",\"pushUrl\":\"" + server.url()
				+ "\",\"xiaomi\":{\"theAppid\":\"mi-id\",\"theAppkey\":\"mi-key\"}}]").getStatus());
		assertTrue(logged("MiPushStub", "registerPush mi-id mi-key"));
	}

	@Test
	public void initWithoutXiaomiKeysAnswersTheError() throws Exception {
		PluginResult result = push("init", "[{\"appId\":\"app-1\",\"pushUrl\":\"\"}]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		// The message is the org.json text for the missing key, so the error from reading the
		// arguments reaches the caller unchanged.
		assertEquals("No value for xiaomi", result.getStrMessage());
	}

	@Test
	public void initOnHuaweiRequestsHuaweiToken() throws Exception {
		ShadowBuild.setManufacturer("HUAWEI");
		init("app-1", server.url());
		assertTrue(logged("HuaweiPushStub", "requestToken"));
		// The empty MiPushStub log shows that the other client never registered.
		assertTrue(ShadowLog.getLogsForTag("MiPushStub").isEmpty());
	}

	@Test
	public void bindUseridPostsStartpush() throws Exception {
		init("app-1", server.url());
		push("bindUserid", "[{\"userid\":\"u1\",\"otherInfo\":\"info\",\"unbindOtherDevice\":true}]");
		Map<String, String> form = awaitStartpush(1);
		assertEquals("app-1", form.get("appkey"));
		assertEquals("u1", form.get("userid"));
		assertEquals("device-1", form.get("deviceid"));
		// push_token is empty because no token has been bound yet. With no manufacturer set by
		// this test, push_mode comes out as xiaomi.
		assertEquals("", form.get("push_token"));
		assertEquals("android", form.get("device_type"));
		assertEquals("xiaomi", form.get("push_mode"));
		assertEquals("info", form.get("user_other_info"));
		assertEquals("true", form.get("unbind_other_device"));
		// device_other_info is itself a JSON string, and its model is Robolectric's Build.MODEL.
		assertEquals("robolectric", new JSONObject(form.get("device_other_info")).getString("model"));
	}

	@Test
	public void bindUseridWithoutPushUrlSendsNothing() throws Exception {
		init("app-1", "");
		push("bindUserid", "[{\"userid\":\"u1\",\"otherInfo\":\"\"}]");
		// Waits for the log line rather than for the server, since nothing is sent. The emptiness
		// check only means something after the plugin has given up.
		CordovaApp.waitFor(() -> logged("properpush", "the pushUrl is empty"));
		assertTrue(server.forms.isEmpty());
	}

	@Test
	public void changedPushUrlSendsTheStoredBindingAgain() throws Exception {
		init("app-1", "");
		push("bindUserid", "[{\"userid\":\"u1\",\"otherInfo\":\"info\"}]");
		CordovaApp.waitFor(() -> logged("properpush", "the pushUrl is empty"));
		// The binding made while pushUrl was empty is posted by this second init, with the new
		// appId. unbind_other_device comes out false because the bind left it out.
		init("app-2", server.url());
		Map<String, String> form = awaitStartpush(1);
		assertEquals("app-2", form.get("appkey"));
		assertEquals("u1", form.get("userid"));
		assertEquals("false", form.get("unbind_other_device"));
	}

	@Test
	public void getDeviceInfoAnswersTypeInfoAndId() throws Exception {
		// Runs without any init. jsonStr is a nested JSON string that holds the model.
		JSONObject info = new JSONObject(push("getDeviceInfo", "[]").getMessage());
		assertEquals("android", info.getString("type"));
		assertEquals("device-1", info.getString("uniqueId"));
		assertEquals("robolectric", new JSONObject(info.getString("jsonStr")).getString("model"));
	}

	@Test
	public void bindDevicePushTokenPostsTheTokenWithTheBoundUser() throws Exception {
		init("app-1", server.url());
		push("bindUserid", "[{\"userid\":\"u1\",\"otherInfo\":\"info\"}]");
		awaitStartpush(1);
		// Binds a token directly on the SDK, outside the plugin. The second post reuses the bound
		// user u1 and takes push_mode from the token's mode.
		MyPushUtils.getProperPushSdk(app.activity).bindDevicePushToken(app.activity, PushMode.huawei, "token-1");
		Map<String, String> form = awaitStartpush(2);
		assertEquals("token-1", form.get("push_token"));
		assertEquals("u1", form.get("userid"));
		assertEquals("huawei", form.get("push_mode"));
	}
}
