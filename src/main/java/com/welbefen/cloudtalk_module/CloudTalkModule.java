/*
 * Exposes two Weex methods to JavaScript for the door-bell intercom. init sets up the AjbDoorBell
 * library with the page's context and a fixed server URL, then reports success. gotoCalledPage
 * checks a room number from the options and hands it to AjbDoorBell.connectServer.
 */
package com.welbefen.cloudtalk_module;

import android.app.Activity;
import android.content.Context;

import com.welbefen.call.api.AjbDoorBell;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

public class CloudTalkModule extends WXModule {

    /**
     * Key that gotoCalledPage reads from its options object.
     */
    public String NOIN = "noIn";
    public static int REQUEST_CODE = 1000;

    /**
     * 初始化
     *
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void init(JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        WXLogUtils.w("Dismiss the active dialog1");

        AjbDoorBell.init(context, true, "http://203.0.113.10:10003");

        WXLogUtils.w("Dismiss the active dialog");
        JSONObject jo = new JSONObject();
        // Success is reported as soon as AjbDoorBell.init returns, with no check of its outcome,
        // and codes are sent as strings.
        jo.put("errcode", "0");
        jo.put("errmsg", "初始化成功");
        callback.invoke(jo);
    }

    /**
     * 跳转呼叫页面
     *
     * @param options  参数选项
     * @param callback 回调
     */
    @JSMethod(uiThread = true)
    public void gotoCalledPage(JSONObject options, JSCallback callback) {
        // Nothing happens, and the callback is never invoked, unless the Weex instance exists and
        // its context is an Activity.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Context context = mWXSDKInstance.getContext();
            String noIn = options.getString(NOIN);
            // A room number that is missing or shorter than 14 characters gets errcode "1". For
            // example, "101" is rejected, while any string of 14 or more characters passes. Only
            // this failure path invokes the callback.
            if (noIn == null || noIn.length() < 14) {
                JSONObject jo = new JSONObject();
                jo.put("errcode", "1");
                jo.put("errmsg", "开启对讲失败，房号格式错误");
                callback.invoke(jo);
                return;
            }

            WXLogUtils.w("Dismiss the active dialog1");
            AjbDoorBell.connectServer(context, noIn);
            WXLogUtils.w("Dismiss the active dialog");
        }
    }

}
