/*
 * Round-trips symmetric encryption through both services and SymmetricCryptoUtil. It tries the
 * short AksClientServiceImpl forms with an AES-128 key, then the full forms naming algorithm,
 * mode, padding and IV for SM4 and AES-256 in CBC and ECB, decrypting each cipher with the other
 * service. It also checks that a wrong key or truncated cipher does not give back the plaintext.
 */
package com.talrinor.aks.security.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.talrinor.aks.security.api.model.AlgEnum;
import com.talrinor.aks.security.api.model.ModeEnum;
import com.talrinor.aks.security.api.model.PaddingEnum;
import com.talrinor.aks.security.api.util.SymmetricCryptoUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class SymmetricCryptoTest {

    private final AksClientService aks = new AksClientServiceImpl();
    private final CryptoClientService crypto = new CryptoClientServiceImpl();
    /**
     * The 38 bytes span three 16-byte blocks, so PKCS7 pads them to 48 bytes and chaining between
     * blocks is exercised.
     */
    private final byte[] data = "symmetric text, longer than one block".getBytes(StandardCharsets.UTF_8);

    @Test
    public void defaultAesThroughAksService() throws Exception {
        byte[] key = SymmetricCryptoUtil.generateKey(AlgEnum.ALG_AES, 128);
        byte[] cipher = aks.encrypt(key, data);
        assertFalse(Arrays.equals(data, cipher));
        assertArrayEquals(data, aks.decrypt(key, cipher));
        // encryptString gives Base64 of a cipher that the byte form of decrypt accepts once
        // decoded.
        assertArrayEquals(data, aks.decrypt(key, Base64.getDecoder().decode(aks.encryptString(key, data))));
    }

    @Test
    public void sm4AndAesInCbcAndEcbAcrossBothServices() throws Exception {
        byte[] iv = new byte[16];
        // The 16-byte IV fills one block of both 16-byte-block ciphers. Its non-zero bytes make
        // CBC's first block differ from ECB's.
        Arrays.fill(iv, (byte) 7);
        for (AlgEnum alg : new AlgEnum[]{AlgEnum.ALG_SM4, AlgEnum.ALG_AES256}) {
            // getLength is in bytes and generateKey takes bits: SM4's 16 bytes become 128.
            byte[] key = SymmetricCryptoUtil.generateKey(alg, alg.getLength() * 8);
            assertEquals(alg.getLength(), key.length);
            byte[] cbc = aks.encrypt(data, key, alg, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, iv);
            assertArrayEquals(data, crypto.decrypt(cbc, key, alg, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, iv));
            // ECB uses no IV, so null is passed.
            byte[] ecb = crypto.encrypt(data, key, alg, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null);
            assertFalse(Arrays.equals(cbc, ecb));
            assertArrayEquals(data, aks.decrypt(ecb, key, alg, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null));
        }
    }

    @Test
    public void wrongKeyOrCorruptedDataFailsToDecrypt() throws Exception {
        byte[] key = SymmetricCryptoUtil.generateKey(AlgEnum.ALG_SM4, 128);
        byte[] cipher = crypto.encrypt(data, key, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null);
        byte[] otherKey = SymmetricCryptoUtil.generateKey(AlgEnum.ALG_SM4, 128);
        try {
            // a wrong key mostly breaks the padding; when the padding happens to pass, the text is still wrong
            assertFalse(Arrays.equals(data, crypto.decrypt(cipher, otherKey, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null)));
        } catch (javax.crypto.BadPaddingException expected) {
        }
        // Dropping one byte leaves 47 bytes, not a multiple of the 16-byte block, so decryption
        // has to fail.
        byte[] truncated = Arrays.copyOf(cipher, cipher.length - 1);
        assertThrows(Exception.class, () -> crypto.decrypt(truncated, key, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null));
    }
}
