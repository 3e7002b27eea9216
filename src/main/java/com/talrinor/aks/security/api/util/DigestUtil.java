/*
 * Computes MD5, SHA-1, SHA-256, SM3 and CRC32 values of a byte array and returns each as hex text
 * from ByteUtil.binaryToHexString. The three JCA digests return null when the algorithm is
 * unavailable instead of throwing. SM3 uses the Bouncy Castle digest class directly, so it needs
 * no registered provider.
 */
package com.talrinor.aks.security.api.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.digests.SM3Digest;

public class DigestUtil extends BCBase {
    public static String MD5(byte[] data) {
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("MD5");

            byte[] byteArray = messageDigest.digest(data);
            return ByteUtil.binaryToHexString(byteArray);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String SHA1(byte[] data) {
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("SHA1");

            byte[] byteArray = messageDigest.digest(data);
            return ByteUtil.binaryToHexString(byteArray);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String SHA256(byte[] data) {
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("SHA-256");

            byte[] byteArray = messageDigest.digest(data);
            return ByteUtil.binaryToHexString(byteArray);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String SM3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        // data must not be null, since its length is read here; an empty array still yields a full
        // 32-byte SM3 value.
        digest.update(data, 0, data.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return ByteUtil.binaryToHexString(result);
    }

    public static String CRC32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        // For a CRC of 0x12345678, the eight bytes print as 0000000012345678 and the substring
        // below keeps 12345678. The result is always eight hex digits, with leading zeros kept.
        String crcStr = ByteUtil.binaryToHexString(ByteUtil.longToBytes(crc32.getValue()));
        //CRC32结果只占低4字节，所以要截掉前4字节
        return crcStr.substring(8);
    }
}
