/*
 * Round-trips data through the SM2 helpers using one test key store and its password: PKCS#7
 * signing checked by the verifier, envelope sealing with the certificate and opening with the key
 * store, and the older envelope helper run on the same certificate and private key.
 */
package com.talrinor.aks.security.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talrinor.aks.TestKeys;
import com.talrinor.aks.pdf.util.PKCS12Keystore;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SM2UtilTest {

    private final byte[] data = "gm text".getBytes(StandardCharsets.UTF_8);
    private final PKCS12Keystore ks = TestKeys.sm2();

    /**
     * Base64 of the key store certificate's encoding, the form the verifier returns and the
     * envelope encryptor takes.
     */
    private String cert() throws Exception {
        return Base64.encode(ks.getCert().getEncoded());
    }

    @Test
    public void p7SignGmAttachedAndDetached() throws Exception {
        String attached = AsymmetricCryptoUtil.p7_sign_gm(data, TestKeys.SM2_PFX, TestKeys.PASSWORD, true);
        // The verifier returns the Base64 content, a bar, then the Base64 certificate; attached
        // signatures carry their content, so null is passed as data.
        assertEquals(Base64.encode(data) + "|" + cert(), AsymmetricCryptoUtil.p7_verify_gm(null, attached, true));
        String detached = AsymmetricCryptoUtil.p7_sign_gm(data, TestKeys.SM2_PFX, TestKeys.PASSWORD, false);
        // A detached signature carries no content, so the part before the bar is empty and the
        // data must be passed in.
        assertEquals("|" + cert(), AsymmetricCryptoUtil.p7_verify_gm(data, detached, false));
    }

    @Test
    public void envelopGm() throws Exception {
        String envelope = AsymmetricCryptoUtil.encryptEnvelop_gm(data, cert());
        // The opened envelope comes back Base64 encoded, unlike the older helper below, which
        // returns raw bytes.
        assertEquals(Base64.encode(data), AsymmetricCryptoUtil.decryptEnvelop_gm(envelope, TestKeys.SM2_PFX, TestKeys.PASSWORD));
    }

    @Test
    public void deprecatedKeyAgreementEnvelop() throws Exception {
        String envelope = SM2EnvelopUtil.encryptEnvelop(data, ks.getCert());
        assertArrayEquals(data, SM2EnvelopUtil.decryptEnvelop(envelope, ks.getPrivateKey()));
    }
}
