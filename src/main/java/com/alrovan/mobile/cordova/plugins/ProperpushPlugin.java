/*
 * Bridges JavaScript calls from a Cordova web view to push setup. execute accepts four action
 * names. It runs the public method of the same name by reflection on the Cordova thread pool, so
 * each handler needs the signature (JSONArray, CallbackContext). init saves the config and
 * registers with Huawei or Xiaomi push according to the chosen mode. bindUserid passes the user to
 * ProperPushSdk. Results go back through the callback on the UI thread. On start and on resume,
 * stored notification-open content is forwarded once to a JavaScript callback.
 */
package com.alrovan.mobile.cordova.plugins;

import android.content.Context;

import com.huawei.android.pushagent.api.PushManager;
import com.alrovan.mobile.basepush.ProperPushSdk;
import com.alrovan.mobile.basepush.PushMode;
import com.alrovan.mobile.utils.MyPushUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProperpushPlugin extends CordovaPlugin {

	/**
	 * A new handler needs its name here and a public method in this class with a matching name and
	 * signature.
	 */
	private static final List<String> methodList = Arrays.asList("init","bindUserid","getDeviceInfo","handleSysCmdPush");


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);


        checkNotificationOpenEvent();
    }



    @Override
    public boolean execute(final String action, final JSONArray data,final CallbackContext callbackContext) {
    	// Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
    	if( methodList.contains(action) ){
    		cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {

						// getDeclaredMethod finds only methods declared in this class, not
						// inherited ones.
						Method method = ProperpushPlugin.class.getDeclaredMethod(action, JSONArray.class, CallbackContext.class);

						method.invoke(ProperpushPlugin.this,data,callbackContext);

					} catch (Exception e) {
						e.printStackTrace();
						// invoke wraps a handler's exception, so the cause carries the handler's
						// own message, such as a missing "userid" key.
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						callbackContext.error(cause.getMessage());
					}
				}
			});

			return true;
		}
		
		return false;
    }

    public Context getAppContext(){
    	return cordova.getActivity().getApplication();
	}
	
	public void init(JSONArray data,final CallbackContext callbackContext) throws Exception{
		JSONObject kvs = data.getJSONObject(0);
		//2.1小米推送的AppId和AppKey
		JSONObject xiaomi = kvs.getJSONObject("xiaomi");
		// The xiaomi object with theAppid and theAppkey is required on every call, whatever mode
		// is chosen later.
		String xiaomiPushAppid = xiaomi.getString("theAppid");
		String xiaomiPushAppKey = xiaomi.getString("theAppkey");

        Context ctx = getAppContext();

		//1.更新配置
		MyPushUtils.updateInitConfig(ctx, kvs);


		
		//3 选择推送方式
		PushMode pushMode = MyPushUtils.getPushMode(ctx);
		
		// Any other mode, such as ddpush, throws, and execute turns that into an error callback.
		if( pushMode == PushMode.huawei ){
			//华为推送
			PushManager.requestToken(ctx);
			
		}else if( pushMode == PushMode.xiaomi ){
			//小米推送
			MiPushClient.registerPush(ctx, xiaomiPushAppid, xiaomiPushAppKey);
		}else{
			throw new Exception("未知的推送类型:"+pushMode);
		}


        // Success only means the registration call returned without throwing.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.success();
            }
        });
	}
	
	//绑定userid和推送信息
	public void bindUserid(JSONArray data,final CallbackContext callbackContext) throws Exception{
		JSONObject kvs = data.getJSONObject(0);
		Context ctx = getAppContext();
		String userid = kvs.getString("userid");
		String otherInfo = kvs.getString("otherInfo");
        // unbindOtherDevice is optional and defaults to false; getString throws if userid or
        // otherInfo is missing.
        boolean unbindOtherDevice = false;
        if( kvs.has("unbindOtherDevice") ){
            unbindOtherDevice = kvs.getBoolean("unbindOtherDevice");
        }


		ProperPushSdk ppPushSdk = MyPushUtils.getProperPushSdk(ctx);
		// bindUserId returns after starting its own thread, so success does not wait for the
		// server request.
		ppPushSdk.bindUserId(ctx,MyPushUtils.getPushMode(ctx),userid, otherInfo, unbindOtherDevice);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.success();
            }
        });
	}
	
	public void getDeviceInfo(JSONArray data,final CallbackContext callbackContext) throws Exception {
		JSONObject rtn = new JSONObject();
		Context ctx = getAppContext();
		
		rtn.put("type", "android");
		rtn.put("jsonStr", ProperPushSdk.getDeviceInfoJsonStr());
		// The result is {type, jsonStr, uniqueId}, with the device details nested as a string
		// rather than an object.
		rtn.put("uniqueId", ProperPushSdk.getDeviceUniqueId(ctx));
		
		cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.success(rtn);
            }
        });
	}

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        checkNotificationOpenEvent();
    }

    private void checkNotificationOpenEvent(){

        //检查是否存在通知被打开的事件
        String customContent = MyPushUtils.getCurrentOpenNotificationContent(getAppContext());
        // The content is cleared before parsing, so each opened notification is delivered at most
        // once, even when it is not valid JSON.
        if( customContent != null && customContent.length() > 0 ){
            MyPushUtils.setCurrentOpenNotificationContent(getAppContext(), "");
            try{
                JSONObject jo = new JSONObject(customContent);
                transmitNotificationOpen(jo);
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
    }

    void transmitNotificationOpen(JSONObject jo) throws JSONException {

        // The JavaScript call becomes openNotificationInAndroidCallback({"properCustoms":
        // content}).
        String format = "window.plugins.properpush.openNotificationInAndroidCallback(%s);";
        JSONObject jo1 = new JSONObject();
        jo1.put("properCustoms", jo);

        final String js = String.format(format,jo1.toString());
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView calls must run on the UI thread, hence runOnUiThread.
                webView.loadUrl("javascript:"+js);
            }
        });
    }
	
	public void handleSysCmdPush(JSONArray data,final CallbackContext callbackContext) throws Exception{
		JSONObject kvs = data.getJSONObject(0);
		final Context ctx = getAppContext();
		
		cordova.getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                	JSONObject joRtn = new JSONObject();

                        // The reply is {"handled": true} or {"handled": false}.
                        boolean handled = MyPushUtils.handleSysCmdPush(ctx, kvs);
	                	joRtn.put("handled", handled);
	                	callbackContext.success(joRtn);
					} catch (JSONException e) {
						e.printStackTrace();
						
						callbackContext.error(e.getMessage());
					}
	                
	            }
	        });
	}
}
