package com.welbefen.call.utlis;

public class CallConstants {
    /** 呼叫包头: 魔数 2784, 类型 20001 (呼叫), 数据长度 16 (房号 14 字节, seq 1 字节, flag 1 字节), 大端 */
    public static final byte[] CALL_HEADER = {0x0A, (byte) 0xE0, 0, 0, 0x4E, 0x21, 0, 0, 0, 16};
}
