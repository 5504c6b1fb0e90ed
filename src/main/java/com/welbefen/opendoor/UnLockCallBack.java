package com.welbefen.opendoor;

/**
 * 开门结果回调 (主线程): 1 开门成功, 0 开门码错误, 2 开门码过期, 3 无开门码, 5 未扫描到蓝牙设备,
 * 6 数据发送超时, 7 数据已发送但连接断开, 8 未找到门禁蓝牙
 */
public interface UnLockCallBack {
    void onUnlockResult(int result);
}
