package com.talrinor.aks.security.api.util;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;

/**
 * SEC1私钥读取
 */
public class BCECUtil2 extends BCBase {

    /**
     * @param sec1Key DER编码的SEC1 ECPrivateKey，含曲线参数
     */
    public static BCECPrivateKey convertSEC1ToBCECPrivateKey(byte[] sec1Key) throws Exception {
        ECPrivateKey sec1 = ECPrivateKey.getInstance(sec1Key);
        PrivateKeyInfo keyInfo = new PrivateKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, sec1.getParameters()), sec1);
        KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
        return (BCECPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
    }
}
