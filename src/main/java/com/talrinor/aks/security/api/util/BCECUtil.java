package com.talrinor.aks.security.api.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * EC（SM2）密钥与证书转换工具类
 */
public class BCECUtil extends BCBase {

    /**
     * Keeps only the secret scalar d and rebuilds the domain parameters from the key's own spec,
     * so the result stays on whatever curve the key was made for.
     */
    public static ECPrivateKeyParameters convertPrivateKeyToParameters(BCECPrivateKey ecPriKey) {
        return new ECPrivateKeyParameters(ecPriKey.getD(), toDomainParameters(ecPriKey.getParameters()));
    }

    public static ECPublicKeyParameters convertPublicKeyToParameters(BCECPublicKey ecPubKey) {
        return new ECPublicKeyParameters(ecPubKey.getQ(), toDomainParameters(ecPubKey.getParameters()));
    }

    /**
     * @return DER编码的SEC1 ECPrivateKey，曲线为sm2p256v1
     */
    public static byte[] convertECPrivateKeyToSEC1(ECPrivateKeyParameters priKey, ECPublicKeyParameters pubKey) throws IOException {
        // The first argument is the bit length of the curve order n, 256 for sm2p256v1, which
        // makes d encode as a fixed 32 bytes even when it has leading zero bytes. The public point
        // is written uncompressed, 65 bytes.
        ECPrivateKey sec1 = new ECPrivateKey(priKey.getParameters().getN().bitLength(), priKey.getD(),
                new DERBitString(pubKey.getQ().getEncoded(false)), new X962Parameters(GMObjectIdentifiers.sm2p256v1));
        return sec1.getEncoded(ASN1Encoding.DER);
    }

    /**
     * @param sec1Key DER编码的SEC1 ECPrivateKey，含曲线参数
     */
    public static BCECPrivateKey convertSEC1ToBCECPrivateKey(byte[] sec1Key) throws Exception {
        ECPrivateKey sec1 = ECPrivateKey.getInstance(sec1Key);
        // The JCA KeyFactory takes PKCS#8, not bare SEC1, so the SEC1 structure is wrapped as the
        // private-key octets of a PrivateKeyInfo tagged id-ecPublicKey, with the curve parameters
        // copied out of the SEC1 body.
        PrivateKeyInfo keyInfo = new PrivateKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, sec1.getParameters()), sec1);
        // The cast to BCECPrivateKey holds because the "BC" provider's EC factory is asked for by
        // name. If no provider of that name is registered, getInstance throws
        // NoSuchProviderException.
        KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
        return (BCECPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
    }

    public static X509Certificate getX509Certificate(byte[] certBytes) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
    }

    /**
     * The cofactor h is carried over along with curve, generator G and order n.
     */
    private static ECDomainParameters toDomainParameters(ECParameterSpec spec) {
        return new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }
}
