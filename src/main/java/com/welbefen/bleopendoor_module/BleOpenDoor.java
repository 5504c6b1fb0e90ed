/*
 * Runs Bluetooth LE door unlocking from an Activity: init() checks permissions, GPS and BLE
 * support, then builds an UnlockHelper with this Activity as host and listener and starts
 * scanning. onUnlock() clears the last stored result and hands one code to the helper. Results
 * arrive through onUnlockResult(), which stores the number as text under "unlockResult" in the
 * "sdk" preferences, where getUnlockResult() reads it. onCreate() must run before onUnlock() or
 * onUnlockResult() because it sets sp, and init() must run before onUnlock() because it sets
 * unlockHelper.
 */
package com.welbefen.bleopendoor_module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welbefen.opendoor.UnLockCallBack;
import com.welbefen.opendoor.UnlockHelper;
import com.alibaba.fastjson.JSONObject;

public class BleOpenDoor extends Activity implements UnLockCallBack {
    UnlockHelper unlockHelper;
    private static final int BLUETOOTH_CODE = 2001;
    private static final int PRIVATE_CODE = 3001;
    private String[] permission = {Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("sdk", MODE_PRIVATE);
    }

    /**
     * Returns errcode 0 once scanning has started, or errcode 1 and finishes the Activity when the
     * device lacks Bluetooth LE; the permission request made first is answered asynchronously, so
     * scanning starts whatever the answer.
     */
    public JSONObject init() {
        JSONObject jsonObject = new JSONObject();
        toRequestPermission();
        // 判断是否支持蓝牙
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            jsonObject.put("errcode", 1);
            jsonObject.put("errmsg", "蓝牙版本过低");
            finish();
            return jsonObject;
        }

        // 参数代表activity
        unlockHelper = new UnlockHelper(BleOpenDoor.this);
        unlockHelper.setOnUnlockListener(BleOpenDoor.this);
        unlockHelper.init();
        // 开始扫描
        unlockHelper.startBleScan();
        jsonObject.put("errcode", 0);
        jsonObject.put("errmsg", "初始化成功");
        return jsonObject;
    }

    public void onUnlock(String unlockCode) {
        if (unlockCode.length() > 0) {
            // Removing the old value first makes getUnlockResult() return "" until the helper
            // reports this attempt, so a caller polling it never sees a previous outcome.
            sp.edit().remove("unlockResult").apply();
            unlockHelper.unLock(new String[]{unlockCode});
        }
    }

    public String getUnlockResult() {
        sp = getSharedPreferences("sdk", MODE_PRIVATE);
        // An empty string means nothing has been stored since the last onUnlock(), or ever.
        String unlockResult = sp.getString("unlockResult", "");
        return unlockResult;
    }

    @Override
    public void onUnlockResult(int result) {
        sp.edit().putString("unlockResult", String.valueOf(result)).apply();
        Log.i("蓝牙", "蓝牙返回结果:" + result);
    }

    public void toRequestPermission() {
        int blueP = ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH);
        int blueAdmin = ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_ADMIN);
        int f = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        int c = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION);
        showGPSContacts();
        // 蓝牙权限
        if (blueP == PackageManager.PERMISSION_GRANTED &&
                blueAdmin == PackageManager.PERMISSION_GRANTED &&
                f == PackageManager.PERMISSION_GRANTED &&
                c == PackageManager.PERMISSION_GRANTED) {
        } else {
            // Any single missing permission re-requests all four; the answer arrives in
            // onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, permission, BLUETOOTH_CODE);
        }
    }

    //判断GPS是否开启
    public void showGPSContacts() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isOpen = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Only on Android 10 (Q) and later does a disabled GPS provider open the location settings
        // screen; earlier versions carry on without it.
        if (!isOpen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PRIVATE_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checking again on return from settings reopens the screen for as long as GPS stays off.
        if (requestCode == PRIVATE_CODE){
            showGPSContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLUETOOTH_CODE && unlockHelper != null) {
            // 授权前开始的扫描收不到结果, 授权后重新扫描
            unlockHelper.release();
            unlockHelper.startBleScan();
        }
    }

    @Override
    protected void onDestroy() {
        // unlockHelper is null when init() was never called or returned early for missing BLE
        // support.
        if (unlockHelper != null) {
            unlockHelper.release();
        }
        super.onDestroy();
    }
}
