/*
 * Static helpers that turn bytes into hex text, pack a long into bytes, and join arrays or cut
 * ranges out of them, each returning a newly built result.
 */
package com.talrinor.aks.security.api.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 字节数组工具类
 */
public class ByteUtil extends BCBase {

    /**
     * 字节数组转小写16进制字符串
     */
    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xff turns a byte of -1 into 255, so it prints as ff, always two digits
            // per byte.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String binaryToHexString(byte[] data) {
        return bytesToHexString(data);
    }

    /**
     * long转8字节数组，大端序
     */
    public static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        // Fills from the last index backwards, taking the low byte each round, so 0x0102 becomes
        // 00 00 00 00 00 00 01 02.
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }

    public static byte[] joinBytes(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }

    public static byte[] copy(byte[] src, int start, int length) {
        // Arrays.copyOfRange pads with zeros when start + length runs past the end, and throws
        // when start lies outside the array or length is negative.
        return Arrays.copyOfRange(src, start, start + length);
    }
}
