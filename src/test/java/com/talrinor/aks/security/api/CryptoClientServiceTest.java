/*
 * Tests CryptoClientServiceImpl, whose methods take a PKCS12Keystore rather than raw key bytes,
 * running every scenario for both the RSA and the SM2 keystore. It covers multi-block encryption
 * to a certificate, p1 and p7 signatures, a hand-built CMS message with two signers, and
 * envelopes. It also checks the first use of the "BC" provider in a new JVM: the class's own main
 * runs as a child process and prints its result for the parent to compare.
 */
package com.talrinor.aks.security.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinor.aks.TestKeys;
import com.talrinor.aks.pdf.util.PKCS12Keystore;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;

public class CryptoClientServiceTest {

    private final CryptoClientService crypto = new CryptoClientServiceImpl();
    private final byte[] data = "crypto text".getBytes(StandardCharsets.UTF_8);
    /**
     * JUnit 4 makes a new test instance for each test method, so both keystores are parsed again
     * for every test.
     */
    private final PKCS12Keystore[] keystores = {TestKeys.rsa(), TestKeys.sm2()};

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    public void publicCertEncryptAndPrivateDecrypt() throws Exception {
        // 600 bytes is more than one RSA block holds for a 2048-bit key, which makes the RSA case
        // span several blocks.
        byte[] longData = new byte[600];
        Arrays.fill(longData, (byte) 'y');
        for (PKCS12Keystore ks : keystores) {
            byte[] cipher = crypto.publicCertEncrypt(b64(ks.getCert().getEncoded()), longData);
            assertArrayEquals(longData, crypto.privateDecrypt(ks, cipher));
        }
    }

    @Test
    public void p1SignAndVerify() throws Exception {
        for (PKCS12Keystore ks : keystores) {
            String cert = b64(ks.getCert().getEncoded());
            byte[] sign = crypto.p1Sign(ks, data);
            assertTrue(crypto.p1Verify(cert, data, sign));
            assertFalse(crypto.p1Verify(cert, "other".getBytes(StandardCharsets.UTF_8), sign));
        }
    }

    @Test
    public void p7SignAttachedAndDetached() throws Exception {
        for (PKCS12Keystore ks : keystores) {
            String cert = b64(ks.getCert().getEncoded());
            assertEquals(Arrays.asList(b64(data), cert), crypto.p7Verify(true, crypto.p7Sign(ks, true, data), null));
            String detached = crypto.p7Sign(ks, false, data);
            assertEquals(Arrays.asList("", cert), crypto.p7Verify(false, detached, data));
            assertFalse(verifies(detached, "other".getBytes(StandardCharsets.UTF_8)));
        }
    }

    private boolean verifies(String detached, byte[] other) throws Exception {
        try {
            // A detached signature checked against other data either returns null or throws
            // CMSSignerDigestMismatchException. verifies turns both outcomes into false.
            return crypto.p7Verify(false, detached, other) != null;
        } catch (org.bouncycastle.cms.CMSSignerDigestMismatchException e) {
            return false;
        }
    }

    /** A message is valid only when each of its signers is. */
    @Test
    public void p7VerifyRejectsAMessageWithOneBadSigner() throws Exception {
        PKCS12Keystore good = TestKeys.rsa();
        // Only this keystore's certificate is used. It names the second signer, whose signature
        // comes from the first keystore's key.
        PKCS12Keystore other = PKCS12Keystore.getInstance(TestKeys.pfx(false, new Date(System.currentTimeMillis() + 60_000)), TestKeys.PASSWORD);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(
                new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(good.getPrivateKey()), good.getCert()));
        // the second signer names the other certificate but signs with a key that is not its own
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(
                new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(good.getPrivateKey()), other.getCert()));
        // Both certificates go into the message so the verifier can match each signer to a
        // certificate.
        generator.addCertificates(new JcaCertStore(Arrays.asList(good.getCert(), other.getCert())));
        String signed = b64(generator.generate(new CMSProcessableByteArray(data), true).getEncoded());
        // The second signer's signature cannot verify under the certificate it names, so the
        // message as a whole must verify to null.
        assertNull(crypto.p7Verify(true, signed, null));
    }

    @Test
    public void envelopeAndSignedEnvelope() throws Exception {
        for (PKCS12Keystore ks : keystores) {
            String cert = b64(ks.getCert().getEncoded());
            // decryptEnvelop returns the opened data as Base64, hence the comparison with
            // b64(data).
            assertEquals(b64(data), crypto.decryptEnvelop(ks, crypto.encryptEnvelop(cert, data)));
            // The envelope is encrypted to ks's own certificate, so the same keystore can open it
            // and report itself as the signer.
            List<String> verified = crypto.verifyEnvelop(ks, crypto.signEnvelop(ks, cert, data));
            assertEquals(Arrays.asList(b64(data), cert), verified);
        }
    }

    /** p7Verify and encryptEnvelop ask for the provider "BC" by name: they must work as a fresh JVM's first call. */
    @Test
    public void firstCallInAFreshJvm() throws Exception {
        for (PKCS12Keystore ks : keystores) {
            String cert = b64(ks.getCert().getEncoded());
            // The p7 message is signed here and verified in the child, where p7Verify is the first
            // call made.
            assertEquals(b64(data), runInFreshJvm("p7Verify", crypto.p7Sign(ks, true, data)));
            // The child builds the envelope as its first call, and the parent opens it with the
            // keystore's private key.
            assertEquals(b64(data), crypto.decryptEnvelop(ks, runInFreshJvm("encryptEnvelop", cert)));
        }
    }

    private static String runInFreshJvm(String job, String arg) throws Exception {
        // The child runs the same java binary and classpath. Its stderr is inherited so any stack
        // trace shows in the test output, while stdout carries the result.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), CryptoClientServiceTest.class.getName(), job, arg)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // All output is read before waitFor, so a child that fills the pipe buffer cannot block
        // forever.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 shows main finished without an exception.
        assertEquals(0, process.waitFor());
        return out;
    }

    public static void main(String[] args) throws Exception {
        CryptoClientService service = new CryptoClientServiceImpl();
        byte[] text = "crypto text".getBytes(StandardCharsets.UTF_8);
        // print, not println, keeps a trailing newline out of the compared string. The text
        // matches the data field, so the parent can compare the opened envelope with b64(data).
        System.out.print("p7Verify".equals(args[0]) ? service.p7Verify(true, args[1], null).get(0) : service.encryptEnvelop(args[1], text));
    }
}
