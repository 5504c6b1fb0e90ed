/*
 * Exposes the same Bluetooth LE unlock flow to Weex JavaScript: init() creates an UnlockHelper on
 * the host Activity and starts scanning, onUnlock() sends a code, and the onUnlockResult()
 * listener stores the numeric result in the "sdk" preferences. JavaScript then calls
 * getUnlockResult() to turn the stored code into errcode and errmsg. sp and unlockHelper are set
 * only by init(), so it must succeed before onUnlock(), onDestroy() or a result callback.
 */
package com.welbefen.bleopendoor_module;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welbefen.opendoor.UnLockCallBack;
import com.welbefen.opendoor.UnlockHelper;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class BleOpenDoorModule extends WXModule implements UnLockCallBack {

    /**
     * Key read from the JavaScript object passed to onUnlock().
     */
    public String BLECODE = "bleCode";

    UnlockHelper unlockHelper;
    private SharedPreferences sp;


    public static int REQUEST_CODE = 1000;

    /**
     * 初始化
     */
    @JSMethod(uiThread = true)
    public void init(JSCallback callback) {
        // When the Weex context is not an Activity nothing is set up and the callback is never
        // invoked.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Context context = mWXSDKInstance.getContext();
            sp = context.getSharedPreferences("sdk", Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            // 参数代表activity
            unlockHelper = new UnlockHelper((Activity) context);
            unlockHelper.setOnUnlockListener(BleOpenDoorModule.this);
            unlockHelper.init();
            // 开始扫描
            unlockHelper.startBleScan();
            jsonObject.put("errcode", 0);
            jsonObject.put("errmsg", "初始化成功");
            callback.invoke(jsonObject);
        }
    }


    @JSMethod(uiThread = true)
    public void getUnlockResult(JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        JSONObject jsonObject = new JSONObject();
        sp = context.getSharedPreferences("sdk", Context.MODE_PRIVATE);
        String unlockResult = sp.getString("unlockResult", "");

        // "1" is the only success code; an empty string, meaning no result since the last
        // onUnlock(), or any unlisted code falls to default and yields an empty object.
        switch (unlockResult) {
            case "0":
                jsonObject.put("errcode", 1);
                jsonObject.put("errmsg", "蓝牙开门码错误");
                break;
            case "3":
                jsonObject.put("errcode", 1);
                jsonObject.put("errmsg", "无蓝牙开门码");
                break;
            case "5":
                jsonObject.put("errcode", 1);
                jsonObject.put("errmsg", "未扫描到门禁蓝牙");
                break;
            case "2":
                jsonObject.put("errcode", 1);
                jsonObject.put("errmsg", "蓝牙开门码过期");
                break;
            case "8":
                jsonObject.put("errcode", 1);
                jsonObject.put("errmsg", "未找到指定门禁蓝牙");
                break;
            case "1":
                jsonObject.put("errcode", 0);
                jsonObject.put("errmsg", "开门成功");
                break;
            case "7":
                jsonObject.put("errcode", 1);
                jsonObject.put("errmsg", "数据发送成功，未收到门禁蓝牙回应但蓝牙连接已断开");
                break;
            case "6":
                jsonObject.put("errcode", 1);
                jsonObject.put("errmsg", "数据发送超时");
                break;
            default:
                break;
        }

        callback.invoke(jsonObject);
    }

    /**
     * 开门
     */
    @JSMethod(uiThread = true)
    public void onUnlock(JSONObject keys, JSCallback callback) {
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            // fastjson's getString gives null when bleCode is absent, which the next check reports
            // as an error.
            String unlockCode = keys.getString(BLECODE);

            if (unlockCode == null || unlockCode.length() == 0) {
                JSONObject jsonObject = new JSONObject();
                // errcode is the string "1" here, while the other replies put an int.
                jsonObject.put("errcode", "1");
                jsonObject.put("errmsg", "蓝牙开门失败，请传入正确的蓝牙开门码");
                callback.invoke(jsonObject);
                return;
            }

            if (unlockCode.length() > 0) {
                // On this path the callback is not invoked, so the outcome reaches JavaScript only
                // through getUnlockResult(), which answers with an empty object until the helper
                // reports.
                sp.edit().remove("unlockResult").apply();
                unlockHelper.unLock(new String[]{unlockCode});
            }

        }

    }

    @Override
    public void onUnlockResult(int result) {
        sp.edit().putString("unlockResult", String.valueOf(result)).apply();
        Log.i("蓝牙", "蓝牙返回结果:" + result);
    }

    @JSMethod(uiThread = true)
    public void onDestroy() {
        unlockHelper.release();
    }
}
