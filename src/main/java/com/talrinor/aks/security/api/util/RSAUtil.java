/*
 * RSA helpers over DER-encoded keys: PKCS#1 v1.5 encryption and decryption split into
 * modulus-sized chunks, SHA256withRSA signatures, and CMS SignedData built with Bouncy Castle.
 * Callers pass PKCS#8 private keys and X.509 public keys as bytes, which the two private
 * converters rebuild on each call. Ciphertexts, signatures and certificates travel as Base64
 * strings. P7 verification is handed to CryptoClientServiceImpl, and its list result is reshaped
 * into an array.
 */
package com.talrinor.aks.security.api.util;

import com.talrinor.aks.security.api.CryptoClientServiceImpl;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * RSA加解密、签名工具类
 */
public class RSAUtil extends BCBase {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    // PKCS#1 v1.5填充占用的字节数
    private static final int PADDING_LENGTH = 11;

    /**
     * 分段加解密，加密每段为模长-11字节，解密每段为模长
     *
     * @param cipher  已初始化的Cipher
     * @param data    待处理数据
     * @param encrypt true - 加密，false - 解密
     * @return 处理结果
     */
    public static byte[] doCipher(Cipher cipher, byte[] data, boolean encrypt) throws Exception {
        // For an RSA cipher the output size is the modulus length in bytes, e.g. 256 for a
        // 2048-bit key.
        int keyLength = cipher.getOutputSize(0);
        // When encrypting, each PKCS#1 v1.5 block carries at most the modulus length minus 11
        // bytes, so 245 for a 2048-bit key; when decrypting, each input block is one whole
        // modulus-length ciphertext.
        int blockSize = encrypt ? keyLength - PADDING_LENGTH : keyLength;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: 600 bytes under a 2048-bit key encrypt as chunks of 245, 245 and 110, giving 3
        // × 256 = 768 bytes, which decrypt back 256 at a time; empty data skips the loop and
        // yields an empty array.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            // Each doFinal resets the cipher, so every chunk is a separate RSA operation padded on
            // its own; a ciphertext whose length is not a multiple of the modulus length leaves a
            // short last chunk that decryption rejects.
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }

    public static String encryptByPublicKey(byte[] data, String base64PublicKey) throws Exception {
        // Decodes the Base64 X.509 public key and defers to the byte-array overload, which returns
        // Base64 ciphertext.
        return encryptByPublicKey(data, Base64.decode(base64PublicKey));
    }

    /**
     * @param publicKey X.509编码的公钥
     * @return BASE64编码的密文
     */
    public static String encryptByPublicKey(byte[] data, byte[] publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, toPublicKey(publicKey));
        return Base64.encode(doCipher(cipher, data, true));
    }

    /**
     * @param privateKey PKCS8编码的私钥
     */
    public static byte[] decryptByPrivateKey(byte[] data, byte[] privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, toPrivateKey(privateKey));
        return doCipher(cipher, data, false);
    }

    /**
     * @return BASE64编码的SHA256withRSA签名
     */
    public static String sign(byte[] data, byte[] privateKey) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(toPrivateKey(privateKey));
        signature.update(data);
        return Base64.encode(signature.sign());
    }

    public static boolean verify(byte[] data, byte[] publicKey, String base64Sign) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(toPublicKey(publicKey));
        signature.update(data);
        return signature.verify(Base64.decode(base64Sign));
    }

    /**
     * @return BASE64编码的P7签名，含签名证书
     */
    public static String signP7(byte[] data, byte[] privateKey, String base64Cert, boolean attach) throws Exception {
        X509Certificate cert = BCECUtil.getX509Certificate(Base64.decode(base64Cert));
        // setProvider("BC") needs a security provider registered under that name; without one the
        // builder throws instead of producing a signer.
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider("BC").build(toPrivateKey(privateKey));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // The signer info binds the SHA256withRSA signer to the given certificate, which names the
        // signer inside the SignedData.
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, cert));
        // Only this one certificate is embedded, not any issuing chain.
        gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        // With attach true the data is carried inside the SignedData; with false the signature is
        // detached and a verifier must supply the data separately.
        CMSSignedData sigData = gen.generate(new CMSProcessableByteArray(data), attach);
        return Base64.encode(sigData.getEncoded());
    }

    /**
     * @return [0]原文BASE64（不带原文时为""，验签失败为null），[1..n]签名证书BASE64
     */
    public static String[] verifyP7(byte[] data, String base64P7, boolean attach) throws Exception {
        List<String> result = new CryptoClientServiceImpl().p7Verify(attach, base64P7, data);
        // A null result becomes a one-element array holding null, the failure marker in slot 0.
        return result == null ? new String[1] : result.toArray(new String[0]);
    }

    private static PrivateKey toPrivateKey(byte[] privateKey) throws Exception {
        // Expects PKCS#8 DER bytes of an RSA key; other encodings make generatePrivate throw
        // InvalidKeySpecException.
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
    }

    private static PublicKey toPublicKey(byte[] publicKey) throws Exception {
        // Expects an X.509 SubjectPublicKeyInfo DER encoding of an RSA key; anything else makes
        // generatePublic throw.
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(publicKey));
    }
}
