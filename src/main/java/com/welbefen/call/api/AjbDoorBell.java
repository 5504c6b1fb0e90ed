/*
 * Stores the door-bell settings and the called house in the app database, then starts
 * MonitorActivity for that house; CommonUtils and the monitor read these rows back later.
 */
package com.welbefen.call.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.welbefen.call.database.DoorBellDbHelper;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.cloudtalk_module.MonitorActivity;

public class AjbDoorBell {

    /**
     * 初始化: 保存服务器地址 (tb_config_domain) 和门铃开关 (tb_config), 保留已有的调试设置
     */
    public static void init(Context context, boolean enableDoorBell, String url) {
        DoorBellDbHelper db = new DoorBellDbHelper(context);
        ContentValues domain = new ContentValues();
        domain.put("Domain_Ip", url);
        // An update with no where clause rewrites every row and returns how many changed, so 0
        // means the table is empty and one row is inserted instead.
        if (db.update("tb_config_domain", domain, null, null) < 1) {
            db.insert("tb_config_domain", domain);
        }
        ContentValues config = new ContentValues();
        config.put("Enable_DoorBell", enableDoorBell ? 1 : 0);
        if (db.update("tb_config", config, null, null) < 1) {
            config.put("Enable_DebugMode", 0);
            db.insert("tb_config", config);
        }
    }

    /**
     * 呼叫房号: 保存被叫房号 (tb_house) 并打开监视页面
     */
    public static void connectServer(Context context, String houseNo) {
        DoorBellDbHelper db = new DoorBellDbHelper(context);
        // Keeping a single row means getHouseNo and getSeqNo, which read the highest House_Id,
        // return this call's house with seq 1.
        db.execute("DELETE FROM tb_house");
        ContentValues house = new ContentValues();
        house.put("House_No", houseNo);
        house.put("House_Seq", 1);
        db.insert("tb_house", house);

        Intent intent = new Intent(context, MonitorActivity.class);
        intent.putExtra("houseNo", houseNo);
        intent.putExtra("title", houseNo);
        intent.putExtra("address", CommonUtils.getServerUrl(context));
        context.startActivity(intent);
    }
}
