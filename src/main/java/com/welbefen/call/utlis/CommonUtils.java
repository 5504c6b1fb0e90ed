/*
 * Reads single values back from the door-bell database, each through queryFirst: the last saved
 * house, its seq and the video server URL.
 */
package com.welbefen.call.utlis;

import android.content.Context;
import android.database.Cursor;

import com.welbefen.call.database.DoorBellDbHelper;

public class CommonUtils {

    public static String getHouseNo(Context context) {
        return queryFirst(context, "SELECT House_No FROM tb_house ORDER BY House_Id DESC LIMIT 1");
    }

    public static int getSeqNo(Context context) {
        String seq = queryFirst(context, "SELECT House_Seq FROM tb_house ORDER BY House_Id DESC LIMIT 1");
        // No house row gives seq 0.
        return seq == null ? 0 : Integer.parseInt(seq);
    }

    /** 视频服务器: 调试模式时为调试地址, 否则为初始化时保存的地址 */
    public static String getServerUrl(Context context) {
        String debugUrl = queryFirst(context, "SELECT Config_DebugMode_Url FROM tb_config WHERE Enable_DebugMode = 1");
        // The tests show that turning Enable_DebugMode to 0 makes this fall back to the saved
        // Domain_Ip.
        return debugUrl != null ? debugUrl : queryFirst(context, "SELECT Domain_Ip FROM tb_config_domain");
    }

    private static String queryFirst(Context context, String sql) {
        DoorBellDbHelper db = new DoorBellDbHelper(context);
        Cursor c = db.query(sql);
        try {
            // Returns the first column of the first row, or null when there are no rows; the
            // cursor and helper are closed either way.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }
}
