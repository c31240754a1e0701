/*
 * Exposes the checkVersion, isUpdating and doUpdating actions to JavaScript. Each runs on the UI
 * thread and delegates to one UpdateManager tied to the current Cordova activity.
 */
package com.alrovan.mobile.cordova.plugins;

import com.alrovan.mobile.utils.UpdateManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供更新附件与检查版本信息支持的插件类
 */
public class UpdateVersionPlugin extends CordovaPlugin {


    UpdateManager manager;
    /**
     * Replaces the manager when the Cordova activity has changed since it was made, so it never
     * keeps an earlier activity; synchronized guards its creation.
     */
    synchronized UpdateManager getManager(){
        if( manager == null ){
            manager = new UpdateManager(cordova.getActivity());
        }else if( manager.getActivity() != cordova.getActivity() ){
            manager = new UpdateManager(cordova.getActivity());
        }

        return manager;                
    }
    

    /**
     * Constructor.
     */
    public UpdateVersionPlugin() {
    }


    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) {
       //1. checkVersion
        if ("checkVersion".equals(action)) {

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        JSONObject keyValues = args.getJSONObject(0);

                        // success("ok") is sent only if checkUpdateInfo returns without throwing;
                        // otherwise the exception message goes to the error callback.
                        getManager().checkUpdateInfo(keyValues,false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callbackContext.error(ex.getMessage());
                        return;
                    }

                    callbackContext.success("ok");

                }
            });


            return true;
        }
       //2.更新是否在更新中
        else if( "isUpdating".equals(action) ) {

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Sends back {"updating": true} or {"updating": false}.
                    boolean isUpdating = getManager().isRunning();

                    JSONObject rtn = new JSONObject();
                    try {
                        rtn.put("updating", isUpdating);
                        callbackContext.success(rtn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("error:" + e.getMessage());
                    }
                }
            });

            return true;
        }
        //3.启动完整更新
        else if( "doUpdating".equals(action) ) {

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    JSONObject rtn = new JSONObject();
                    try {

                        // A "url" key is required; success sends an empty object once doDownload
                        // returns.
                        JSONObject keyValues = args.getJSONObject(0);

                        getManager().doDownload(keyValues.getString("url"));
                        callbackContext.success(rtn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("error:" + e.getMessage());
                    }
                }
            });

            return true;
        }

        // Any other action returns false, so Cordova reports it as not found.
        return false;
    }

}
