/*
 * Checks that the digest method of both services, and the static DigestUtil helpers, return
 * lowercase hex digests of "abc" equal to fixed expected strings for MD5, SHA-1, SHA-256 and SM3.
 * Also checks DigestUtil.CRC32 as eight hex digits, including for empty input.
 */
package com.talrinor.aks.security.api;

import static org.junit.Assert.assertEquals;

import com.talrinor.aks.security.api.model.DigestAlgEnum;
import com.talrinor.aks.security.api.util.DigestUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DigestTest {

    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    private static final String MD5 = "900150983cd24fb0d6963f7d28e17f72";
    private static final String SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d";
    private static final String SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
    private static final String SM3 = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

    @Test
    public void bothServicesGiveTheKnownDigests() throws Exception {
        String[] expected = {MD5, SHA1, SHA256, SM3};
        DigestAlgEnum[] algs = {DigestAlgEnum.ALG_MD5, DigestAlgEnum.ALG_SHA1, DigestAlgEnum.ALG_SHA256, DigestAlgEnum.ALG_SM3};
        for (int i = 0; i < algs.length; i++) {
            // The algorithm's name is the assertion message, so a failure names the digest that
            // broke.
            assertEquals(algs[i].name(), expected[i], new AksClientServiceImpl().digest(algs[i], ABC));
            assertEquals(algs[i].name(), expected[i], new CryptoClientServiceImpl().digest(algs[i], ABC));
        }
    }

    @Test
    public void digestUtilAndCrc32() {
        assertEquals(MD5, DigestUtil.MD5(ABC));
        assertEquals(SHA1, DigestUtil.SHA1(ABC));
        assertEquals(SHA256, DigestUtil.SHA256(ABC));
        assertEquals(SM3, DigestUtil.SM3(ABC));
        // The CRC32 value is written as exactly eight hex digits.
        assertEquals("352441c2", DigestUtil.CRC32(ABC));
        // the high half of the long is cut off, the leading zeros of the low half stay
        assertEquals("00000000", DigestUtil.CRC32(new byte[0]));
    }
}
