/*
 * Converts bytes to and from big-endian integers, ASCII strings and hex log text.
 */
package com.welbefen.call.utlis;

import java.nio.charset.StandardCharsets;

public class ByteUtils {

    /** 大端字节转整数 (2 或 4 字节) */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so {0x01, (byte) 0xFF} gives 0x01FF = 511;
            // an empty array gives 0.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] stringToBytes(String str) {
        return str.getBytes(StandardCharsets.US_ASCII);
    }

    /** 十六进制, 用于日志 */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
