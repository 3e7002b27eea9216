/*
 * Static facade over SM2 and RSA encryption, decryption, raw (P1) signatures, PKCS#7 signatures
 * and digital envelopes. Methods that take a Base64 certificate parse it with convertCertificate
 * and choose SM2 when the certificate's signature algorithm OID is SM2-with-SM3; otherwise they
 * use RSA. Methods that take a private key rely on the caller's isSM flag instead. SM2 ciphertext
 * travels as a DER SEQUENCE of x, y, C3 and C2, which encryptByCert builds and decryptByPrivateKey
 * takes apart, so both must keep the same field order. Because the class extends BCBase, the
 * Bouncy Castle provider is registered before any of these methods runs.
 */
package com.talrinor.aks.security.api.util;

import com.talrinor.aks.pdf.util.PKCS12Keystore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.util.BigIntegers;

/**
 * 非对称加解密、签名、数字证书相关的工具类
 */
public class AsymmetricCryptoUtil extends BCBase {

    /**
     * 用证书加密
     *
     * @param data      待加密数据，原生byte数组
     * @param certBytes BASE64编码的证书
     * @return 加密后数据
     * @throws Exception
     */
    public static byte[] encryptByCert(byte[] data, String certBytes) throws Exception {
        // The branch depends on the algorithm that signed the certificate, not on the type of the
        // subject key, so a key inside a certificate signed with another algorithm takes the RSA
        // path.
        Certificate x509 = convertCertificate(certBytes);
        if (GMObjectIdentifiers.sm2sign_with_sm3.toString().equals(x509.getSignatureAlgorithm().getAlgorithm().toString())) {
            byte[] encryptedResult = Sm2Util.encrypt(populateFromPubKeyInfo(x509.getSubjectPublicKeyInfo()), data);
            Sm2EncryptResult sm2EncryptResult = Sm2Util.parseSm2CipherText(encryptedResult);

            // C1 is taken as one leading byte followed by 32 bytes of x and 32 bytes of y. The
            // leading byte is dropped here and rebuilt as 0x04 in decryptByPrivateKey. Signum 1
            // keeps both coordinates positive whatever their top bit.
            BigInteger x = new BigInteger(1, ByteUtil.copy(sm2EncryptResult.getC1(), 1, 32));
            BigInteger y = new BigInteger(1, ByteUtil.copy(sm2EncryptResult.getC1(), 33, 32));

            ASN1Integer asn1X = new ASN1Integer(x);
            ASN1Integer asn1Y = new ASN1Integer(y);

            DEROctetString c2 = new DEROctetString(sm2EncryptResult.getC2());
            DEROctetString c3 = new DEROctetString(sm2EncryptResult.getC3());

            // The order x, y, C3, C2 is the wire layout; decryptByPrivateKey reads index 2 as C3
            // and index 3 as C2, so changing one side breaks the other.
            ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
            asn1EncodableVector.add(asn1X);
            asn1EncodableVector.add(asn1Y);
            asn1EncodableVector.add(c3);
            asn1EncodableVector.add(c2);

            return new DERSequence(asn1EncodableVector).getEncoded();
        } else {
            // RSAUtil returns text that is Base64-decoded here, so both branches return raw bytes.
            return DatatypeConverter.parseBase64Binary(RSAUtil.encryptByPublicKey(data, x509.getSubjectPublicKeyInfo().getEncoded()));
        }
    }

    /**
     * 用公钥加密
     *
     * @param data     待加密数据，原生byte数组
     * @param pubBytes BASE64编码的公钥
     * @return 加密后数据
     * @throws Exception
     */
    public static byte[] encryptByPubKey(byte[] data, String pubBytes) throws Exception {
        // Only the RSA path is available here; unlike encryptByCert, the key string goes straight
        // to RSAUtil and there is no SM2 branch.
        return DatatypeConverter.parseBase64Binary(RSAUtil.encryptByPublicKey(data, pubBytes));
    }

    /**
     * 用私钥解密，该方法兼容国密和非国密算法
     *
     * @param data            待解密数据，原生byte数组
     * @param privateKeyBytes 私钥数据，原生byte数组
     * @param isSM            true - 使用国密，false - 不使用国密
     * @return 解密后原生byte数组
     * @throws Exception
     */
    public static byte[] decryptByPrivateKey(byte[] data, byte[] privateKeyBytes, boolean isSM) throws Exception {
        if (isSM) {
            // The private key bytes are read as a SEC1 EC private key and converted into the
            // parameter form that Sm2Util takes.
            BCECPrivateKey bcecPrivateKey = BCECUtil.convertSEC1ToBCECPrivateKey(privateKeyBytes);
            ECPrivateKeyParameters privateKeyParameters = BCECUtil.convertPrivateKeyToParameters(bcecPrivateKey);

            // data must be the DER SEQUENCE written by encryptByCert; any other layout makes the
            // casts below throw ClassCastException.
            ASN1Sequence dataSequence = ASN1Sequence.getInstance(data);
            ASN1Integer c1x = (ASN1Integer) dataSequence.getObjectAt(0);
            ASN1Integer c1y = (ASN1Integer) dataSequence.getObjectAt(1);
            DEROctetString c2 = (DEROctetString) dataSequence.getObjectAt(3);
            DEROctetString c3 = (DEROctetString) dataSequence.getObjectAt(2);

            byte[] c1xBytes = c1x.getValue().toByteArray();
            byte[] c1yBytes = c1y.getValue().toByteArray();
            byte[] c2Bytes = c2.getOctets();
            byte[] c3Bytes = c3.getOctets();

            // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, so a 32-byte
            // coordinate starting 0x9A comes back as 33 bytes and the first byte is dropped.
            if (c1xBytes.length == 33) {
                c1xBytes = Arrays.copyOfRange(c1xBytes, 1, c1xBytes.length);
            }
            if (c1yBytes.length == 33) {
                c1yBytes = Arrays.copyOfRange(c1yBytes, 1, c1yBytes.length);
            }
            // 坐标不足32字节时在头部补零
            if (c1xBytes.length < 32) {
                // For example, a coordinate whose top byte is 0x00 yields only 31 bytes from
                // toByteArray, and asUnsignedByteArray(32, ...) restores the missing leading zero.
                c1xBytes = BigIntegers.asUnsignedByteArray(32, c1x.getValue());
            }
            if (c1yBytes.length < 32) {
                c1yBytes = BigIntegers.asUnsignedByteArray(32, c1y.getValue());
            }

            // Rebuilds C1 as 0x04 followed by x and y, then appends C2 and C3 to give the C1C2C3
            // layout passed to Sm2Util.decrypt: 1 + 32 + 32 bytes, then the C2 and C3 lengths.
            return Sm2Util.decrypt(privateKeyParameters, ByteUtil.joinBytes(new byte[]{0x04}, c1xBytes, c1yBytes, c2Bytes, c3Bytes));
        } else {
            // The RSA path passes the raw ciphertext and key bytes to RSAUtil unchanged.
            return RSAUtil.decryptByPrivateKey(data, privateKeyBytes);
        }
    }

    /**
     * P1签名，该方法兼容国密和非国密算法
     *
     * @param data            源数据
     * @param privateKeyBytes 私钥数据，原生byte数组
     * @param isSM            true - 使用国密，false - 不使用国密
     * @return BASE64编码的签名结果
     * @throws Exception
     */
    public static String p1_sign(byte[] data, byte[] privateKeyBytes, boolean isSM) throws Exception {
        if (isSM) {
            BCECPrivateKey bcecPrivateKey = BCECUtil.convertSEC1ToBCECPrivateKey(privateKeyBytes);
            ECPrivateKeyParameters privateKeyParameters = BCECUtil.convertPrivateKeyToParameters(bcecPrivateKey);
            // Only the SM2 signature is Base64-encoded here; RSAUtil.sign already returns a
            // String, so both branches give the same result type.
            return DatatypeConverter.printBase64Binary(Sm2Util.sign(privateKeyParameters, data));
        } else {
            return RSAUtil.sign(data, privateKeyBytes);
        }
    }

    /**
     * P1验签，该方法兼容国密和非国密算法，按证书签名算法选择
     *
     * @param data          数据
     * @param base64Cert    BASE64编码的证书
     * @param base64Sign    BASE64编码的签名
     * @return 验签结果，true，通过，false，不通过
     * @throws Exception
     */
    public static boolean p1_verify(byte[] data, String base64Cert, String base64Sign) throws Exception {
        Certificate x509 = convertCertificate(base64Cert);
        if (GMObjectIdentifiers.sm2sign_with_sm3.toString().equals(x509.getSignatureAlgorithm().getAlgorithm().toString())) {
            // Uses the same OID test as encryptByCert. The signature is Base64-decoded only for
            // Sm2Util; RSAUtil.verify takes the Base64 string and the encoded
            // SubjectPublicKeyInfo.
            return Sm2Util.verify(populateFromPubKeyInfo(x509.getSubjectPublicKeyInfo()), data,DatatypeConverter.parseBase64Binary(base64Sign));
        } else {
            return RSAUtil.verify(data, x509.getSubjectPublicKeyInfo().getEncoded(), base64Sign);
        }
    }

    /**
     * P7签名
     *
     * @param data            数据byte数组
     * @param privateKeyBytes 私钥数据
     * @param base64Cert      数字证书数据，BASE64编码
     * @param isAttach        是否是attach格式
     * @return p7数据
     * @throws Exception
     */
    public static String p7_sign(byte[] data, byte[] privateKeyBytes, String base64Cert, boolean isAttach) throws Exception {
        // Always delegates to RSAUtil whatever the key type; the SM2 form is p7_sign_gm.
        return RSAUtil.signP7(data, privateKeyBytes, base64Cert, isAttach);
    }

    /**
     * p7验签
     *
     * @param data     数据
     * @param base64P7 Base64编码的p7数据
     * @param isAttach 是否是attach格式
     * @return 验签结果，多项以|连接；首项为null时返回null
     *
     * @throws Exception
     */
    public static String p7_verify(byte[] data, String base64P7, boolean isAttach) throws Exception {
        // result must hold at least one element, because result[0] is read unconditionally. For
        // ["a", "b", "c"] the return is "a|b|c", and a single element is returned alone.
        String[] result = RSAUtil.verifyP7(data, base64P7, isAttach);

        String strResult = result[0];
        if (strResult == null) return null;
        for (int i = 1; i < result.length ; i++) {
            strResult = strResult + "|" + result[i];
        }

        return strResult;
    }
    
    /**
     * 使用国密方式对数据进行P7签名
     *
     * @param data            数据byte数组
     * @param pfx            pfx文件数据
     * @param password        pfx密码
     * @param isAttach        是否是attach格式
     * @return p7数据
     * @throws Exception
     */
    public static String p7_sign_gm(byte[] data, byte[] pfx, String password, boolean isAttach) throws Exception {
    	return Sm2Util.signP7(data, pfx, password, isAttach);
    }
    
    /**
     * 使用国密对P7数据进行验证签名
     * @param data		数据
     * @param base64P7		Base64编码的p7数据
     * @param isAttach		true表示附加签名
     * @return 验签结果，多项以|连接；首项为null时返回null
     * @throws Exception
     */
    public static String p7_verify_gm(byte[] data, String base64P7, boolean isAttach) throws Exception {
        // Joins Sm2Util.verifyP7's array the same way as p7_verify, with the same
        // at-least-one-element requirement.
        String[] result = Sm2Util.verifyP7(data, base64P7, isAttach);

        String strResult = result[0];
        if (strResult == null) return null;
        for (int i = 1; i < result.length ; i++) {
            strResult += "|" + result[i];
        }

        return strResult;
    }

    /**
     * 数字信封加密，非国密方法
     *
     * @param content  加密原文
     * @param certificateBase64 证书内容，Base64编码
     * @return 数字信封
     * @throws Exception
     */
    public static String encryptEnvelop(byte[] content, String certificateBase64) throws Exception {
        // Plain delegation: EnvelopUtil wraps the content key for the certificate's key and
        // encrypts the content with triple DES.
        return EnvelopUtil.encryptEnvelop(content, certificateBase64);
    }

    /**
     * 数字信封解密，非国密方法
     *
     * @param envelop    数字信封
     * @param privateKey PKCS8格式的私钥
     * @return 解密后的原文
     * @throws Exception
     */
    public static byte[] decryptEnvelop(String envelop, byte[] privateKey) throws Exception {
        // The key must be PKCS#8 bytes, which EnvelopUtil reads as an RSA key.
        return EnvelopUtil.decryptEnvelop(envelop, privateKey);
    }

    /**
     * 数字信封加密，国密方法
     *
     * @param content  加密原文
     * @param certificateBase64 证书内容，Base64编码
     * @return 数字信封
     * @throws Exception
     */
    public static String encryptEnvelop_gm(byte[] content, String certificateBase64) throws Exception {
        // The certificate is parsed through BCECUtil into an X509Certificate, not through
        // convertCertificate, because SM2EnvelopUtil2 takes that JCA type.
        X509Certificate cert = BCECUtil.getX509Certificate(DatatypeConverter.parseBase64Binary(certificateBase64));
        return SM2EnvelopUtil2.encryptEnvelop(content, cert);
    }

    /**
     * 数字信封解密，国密方法
     *
     * @param envelop    数字信封
     * @param pfx        pfx数据
     * @param password   pfx密码
     * @return 解密后的原文，Base64编码
     * @throws Exception
     */
    public static String decryptEnvelop_gm(String envelop, byte[] pfx, String password) throws Exception {
        // The private key comes from the pfx, opened with the password. The plaintext is
        // Base64-encoded before return, unlike decryptEnvelop, which returns raw bytes.
        PKCS12Keystore pkcs12Keystore = PKCS12Keystore.getInstance(pfx, password);
        byte[] listByte = SM2EnvelopUtil2.decryptEnvelop(envelop, pkcs12Keystore.getPrivateKey());
        return DatatypeConverter.printBase64Binary(listByte);
    }

    /**
     * 将Base64编码的X509证书转换为内部使用的Certificate
     *
     * @param certificateBase64 Base64编码的证书
     * @return Certificate
     * @throws Exception
     */
    public static Certificate convertCertificate(String certificateBase64) throws Exception {
        InputStream buffer = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certificateBase64));
        ASN1InputStream aIn = new ASN1InputStream(buffer);

        // Only the first ASN.1 object of the decoded bytes is read; input that is not a SEQUENCE
        // throws ClassCastException.
        ASN1Sequence asn1sequence = (ASN1Sequence) aIn.readObject();
        return Certificate.getInstance(asn1sequence);
    }

    /**
     * 从证书的公钥信息中取出EC公钥参数
     *
     * @param publicKeyInfo 证书公钥信息
     * @return EC公钥参数
     */
    private static ECPublicKeyParameters populateFromPubKeyInfo(SubjectPublicKeyInfo publicKeyInfo) throws IOException {
        // The cast holds for EC keys such as SM2, and callers use it only on the SM2 branch; an
        // RSA key would throw ClassCastException.
        return (ECPublicKeyParameters) PublicKeyFactory.createKey(publicKeyInfo);
    }
}
