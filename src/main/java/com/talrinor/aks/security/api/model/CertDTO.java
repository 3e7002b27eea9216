/*
 * Pairs a private key with a certificate array; the constructor stores both references as given
 * and the getters hand back those same references.
 */
package com.talrinor.aks.security.api.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * pfx中的私钥和证书链，cert[0]为私钥对应的证书
 */
public class CertDTO {
    private PrivateKey priKey;
    private X509Certificate[] cert;

    public CertDTO(PrivateKey priKey, X509Certificate[] cert) {
        this.priKey = priKey;
        this.cert = cert;
    }

    public PrivateKey getPriKey() {
        return priKey;
    }

    public X509Certificate[] getCert() {
        return cert;
    }
}
