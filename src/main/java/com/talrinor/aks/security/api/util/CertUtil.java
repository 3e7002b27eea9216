/*
 * Decodes a Base64 PKCS#12 blob, opens it with PKCS12Keystore and repackages its private key and
 * certificate chain as a CertDTO.
 */
package com.talrinor.aks.security.api.util;

import com.talrinor.aks.pdf.util.PKCS12Keystore;
import com.talrinor.aks.security.api.model.CertDTO;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * 证书工具类
 */
public class CertUtil extends BCBase {

    /**
     * 读取pfx中的私钥和证书链
     *
     * @param password  pfx密码
     * @param base64Pfx BASE64编码的pfx
     */
    public static CertDTO getCertInfo(String password, String base64Pfx) {
        PKCS12Keystore keystore = PKCS12Keystore.getInstance(Base64.decode(base64Pfx), password);
        Certificate[] chain = keystore.getChain();
        // The chain arrives as Certificate[]; copying with X509Certificate[].class builds a typed
        // array and throws ArrayStoreException if any entry is not an X509Certificate.
        return new CertDTO(keystore.getPrivateKey(), Arrays.copyOf(chain, chain.length, X509Certificate[].class));
    }
}
