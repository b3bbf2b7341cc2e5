/*
 * Renders bytes as uppercase two-digit hex separated by spaces, so {0, 9} becomes "00 09". The
 * mask keeps negative bytes at two digits.
 */
package cn.renrador.utils;

public class StringUtil {

    /**
     * 字节数组转为十六进制文本，用于日志
     */
    public static String byte2String(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X ", b & 0xFF));
        }
        return builder.toString().trim();
    }
}
