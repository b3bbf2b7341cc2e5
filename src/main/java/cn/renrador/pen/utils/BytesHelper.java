/*
 * Big-endian unsigned packing of bytes into one int.
 */
package cn.renrador.pen.utils;

public class BytesHelper {

    /**
     * 无符号拼接字节，第一个参数为最高位字节
     */
    public static int bytesToInteger(byte... bytes) {
        int value = 0;
        for (byte b : bytes) {
            // The 0xFF mask stops sign extension: 0x12, 0xFE gives 0x12FE, not a negative value. A
            // fifth byte shifts the first one out of the int.
            value = value << 8 | b & 0xFF;
        }
        return value;
    }
}
