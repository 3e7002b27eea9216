/*
 * SM2 public-key encryption, decryption, signing and verification over Bouncy Castle's low-level
 * engines, plus PKCS#7 helpers that hand off to CryptoClientServiceImpl. Ciphertext is laid out
 * C1||C2||C3, and parseSm2CipherText splits it using the fixed C1 and C3 sizes, leaving the rest
 * to C2. Each call builds a fresh engine or signer, so the only state calls share is the curve
 * constants.
 */
package com.talrinor.aks.security.api.util;

import com.talrinor.aks.pdf.util.PKCS12Keystore;
import com.talrinor.aks.security.api.CryptoClientServiceImpl;

import java.security.SecureRandom;
import java.util.List;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * SM2加解密、签名工具类，密文格式为C1C2C3
 */
public class Sm2Util extends BCBase {

    /**
     * DOMAIN_PARAMS is public so callers can build sm2p256v1 key parameters that match this curve.
     */
    private static final X9ECParameters X9_PARAMS = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters DOMAIN_PARAMS = new ECDomainParameters(X9_PARAMS.getCurve(),
            X9_PARAMS.getG(), X9_PARAMS.getN(), X9_PARAMS.getH());

    // C1为非压缩点 04||x||y
    private static final int C1_LENGTH = 65;
    // C3为SM3杂凑值
    private static final int C3_LENGTH = 32;

    /**
     * @return C1||C2||C3
     */
    public static byte[] encrypt(ECPublicKeyParameters pubKey, byte[] data) throws InvalidCipherTextException {
        // Decryption must use the same mode. Under another layout the engine reads the SM3 hash
        // from the wrong bytes, the check fails and it throws InvalidCipherTextException. The
        // output is 65 + data.length + 32 bytes, so 10 bytes of data give 107.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        // A fresh SecureRandom supplies the ephemeral key for each call, so encrypting the same
        // data twice gives different ciphertexts.
        engine.init(true, new ParametersWithRandom(pubKey, new SecureRandom()));
        return engine.processBlock(data, 0, data.length);
    }

    public static Sm2EncryptResult parseSm2CipherText(byte[] cipherText) {
        // Example: a 107-byte ciphertext gives c2Length 10, so C1 is bytes 0–64, C2 is bytes 65–74
        // and C3 is bytes 75–106.
        int c2Length = cipherText.length - C1_LENGTH - C3_LENGTH;
        return new Sm2EncryptResult(ByteUtil.copy(cipherText, 0, C1_LENGTH),
                ByteUtil.copy(cipherText, C1_LENGTH, c2Length),
                ByteUtil.copy(cipherText, C1_LENGTH + c2Length, C3_LENGTH));
    }

    /**
     * @param c1c2c3 C1||C2||C3格式的密文
     */
    public static byte[] decrypt(ECPrivateKeyParameters priKey, byte[] c1c2c3) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        // No randomness is needed here. The engine recomputes C3 over the recovered text and
        // throws InvalidCipherTextException when it does not match.
        engine.init(false, priKey);
        return engine.processBlock(c1c2c3, 0, c1c2c3.length);
    }

    /**
     * @return DER编码的签名，SM3摘要，默认用户ID
     */
    public static byte[] sign(ECPrivateKeyParameters priKey, byte[] data) throws CryptoException {
        // The random k comes from SecureRandom, so signing the same data twice gives two different
        // signatures that both verify.
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(priKey, new SecureRandom()));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    public static boolean verify(ECPublicKeyParameters pubKey, byte[] data, byte[] sign) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, pubKey);
        signer.update(data, 0, data.length);
        return signer.verifySignature(sign);
    }

    /**
     * @return BASE64编码的SM3withSM2 P7签名
     */
    public static String signP7(byte[] data, byte[] pfx, String password, boolean attach) throws Exception {
        // The PFX is parsed again on every call.
        return new CryptoClientServiceImpl().p7Sign(PKCS12Keystore.getInstance(pfx, password), attach, data);
    }

    /**
     * @return [0]原文BASE64（不带原文时为""，验签失败为null），[1..n]签名证书BASE64
     */
    public static String[] verifyP7(byte[] data, String base64P7, boolean attach) throws Exception {
        List<String> result = new CryptoClientServiceImpl().p7Verify(attach, base64P7, data);
        // On failure the new String[1] holds a single null slot, which produces the null first
        // element the contract above describes. Otherwise the list is copied into an array in its
        // own order.
        return result == null ? new String[1] : result.toArray(new String[0]);
    }
}
