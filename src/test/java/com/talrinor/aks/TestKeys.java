/*
 * Builds self-signed PKCS#12 keystores in memory for the tests, RSA or SM2, under the alias "key"
 * and one shared password. The two shared keystores are generated once, when the class is
 * initialised, each with a year of validity left. pfx is public so tests can make extra keystores
 * with any end date, such as one already expired. rsa() and sm2() reparse the shared bytes through
 * PKCS12Keystore.getInstance on each call.
 */
package com.talrinor.aks;

import com.talrinor.aks.pdf.util.PKCS12Keystore;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Self-signed PKCS#12 keystores for the tests: RSA 2048 signed SHA256withRSA, SM2 signed SM3withSM2. */
public final class TestKeys {

    public static final String PASSWORD = "test-pass";
    private static final Provider BC = new BouncyCastleProvider();
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * notAfter is 365 days ahead, so the notBefore computed in pfx falls 35 days in the past and
     * the certificate is valid now.
     */
    public static final byte[] RSA_PFX = pfx(false, new Date(System.currentTimeMillis() + 365 * DAY));
    public static final byte[] SM2_PFX = pfx(true, new Date(System.currentTimeMillis() + 365 * DAY));

    public static PKCS12Keystore rsa() {
        return PKCS12Keystore.getInstance(RSA_PFX, PASSWORD);
    }

    public static PKCS12Keystore sm2() {
        return PKCS12Keystore.getInstance(SM2_PFX, PASSWORD);
    }

    public static byte[] pfx(boolean sm2, Date notAfter) {
        try {
            // The BC Provider object is passed directly, so it does not have to be registered with
            // java.security.Security.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
            if (sm2) {
                kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
            } else {
                kpg.initialize(2048);
            }
            KeyPair keyPair = kpg.generateKeyPair();
            X500Name name = new X500Name("CN=" + (sm2 ? "SM2" : "RSA") + " test");
            // Validity always spans 400 days ending at notAfter. Issuer and subject are the same
            // name, and the certificate is signed with its own key, which makes it self-signed.
            // The serial comes from System.nanoTime.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                    new Date(notAfter.getTime() - 400 * DAY), notAfter, name, keyPair.getPublic());
            // The signature algorithm has to match the key type: SM3withSM2 for the SM2 key,
            // SHA256withRSA for the RSA key.
            X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(
                    new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC).build(keyPair.getPrivate())));
            KeyStore keyStore = KeyStore.getInstance("PKCS12", BC);
            // load(null, null) initialises an empty keystore. Without it, setKeyEntry throws
            // KeyStoreException.
            keyStore.load(null, null);
            // The one PASSWORD protects both the key entry and the whole file, matching the single
            // password that getInstance is given.
            keyStore.setKeyEntry("key", keyPair.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[]{cert});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            keyStore.store(out, PASSWORD.toCharArray());
            return out.toByteArray();
        } catch (Exception e) {
            // The exception is unchecked so the method can run in the static field initialisers. A
            // failure there surfaces as ExceptionInInitializerError when the class first loads.
            throw new IllegalStateException(e);
        }
    }
}
