/*
 * Round-trips AksClientServiceImpl's snake_case asymmetric API with the TestKeys keystores. It
 * covers RSA and SM2 encryption to a certificate or public key, p1 and p7 signatures, and digital
 * envelopes. Private keys are passed as ks.getPrivateEncode() and certificates as Base64 DER. The
 * boolean given to private_decrypt and p1_sign is false for the RSA keys and true for the SM2 ones
 * in these tests.
 */
package com.talrinor.aks.security.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrinor.aks.TestKeys;
import com.talrinor.aks.pdf.util.PKCS12Keystore;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.Test;

public class AksClientServiceTest {

    private final AksClientService aks = new AksClientServiceImpl();
    private final byte[] data = "asymmetric text".getBytes(StandardCharsets.UTF_8);

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    public void rsaEncryptionByCertAndByPublicKeyOverSeveralBlocks() throws Exception {
        PKCS12Keystore ks = TestKeys.rsa();
        byte[] longData = new byte[600];
        Arrays.fill(longData, (byte) 'x');
        byte[] byCert = aks.public_cert_encrypt(b64(ks.getCert().getEncoded()), longData);
        // The length shows the 600 bytes were split into three blocks, each encrypted to 256
        // bytes, the modulus size of a 2048-bit key.
        assertEquals(3 * 256, byCert.length);
        assertArrayEquals(longData, aks.private_decrypt(ks.getPrivateEncode(), byCert, false));
        byte[] byKey = aks.public_encrypt(b64(ks.getCert().getPublicKey().getEncoded()), data);
        assertArrayEquals(data, aks.private_decrypt(ks.getPrivateEncode(), byKey, false));
    }

    @Test
    public void sm2EncryptionByCert() throws Exception {
        PKCS12Keystore ks = TestKeys.sm2();
        byte[] cipher = aks.public_cert_encrypt(b64(ks.getCert().getEncoded()), data);
        assertArrayEquals(data, aks.private_decrypt(ks.getPrivateEncode(), cipher, true));
    }

    @Test
    public void sm2CipherWhoseC1CoordinateIsShorterThan32BytesDecrypts() throws Exception {
        PKCS12Keystore ks = TestKeys.sm2();
        String cert = b64(ks.getCert().getEncoded());
        for (int i = 0; i < 5000; i++) {
            byte[] cipher = aks.public_cert_encrypt(cert, data);
            // The test reads the SM2 cipher from public_cert_encrypt as a DER SEQUENCE whose first
            // two elements are INTEGERs, the C1 coordinates.
            ASN1Sequence seq = ASN1Sequence.getInstance(cipher);
            // A bitLength of 248 or less means the top byte is zero. Such a coordinate encodes
            // shorter than its 32-byte field and must be padded back before decryption. Each
            // coordinate does this about once in 256 tries, so 5000 tries almost surely find one.
            if (ASN1Integer.getInstance(seq.getObjectAt(0)).getValue().bitLength() <= 248
                    || ASN1Integer.getInstance(seq.getObjectAt(1)).getValue().bitLength() <= 248) {
                assertArrayEquals(data, aks.private_decrypt(ks.getPrivateEncode(), cipher, true));
                // The same short-coordinate cipher must also open through CryptoClientServiceImpl.
                assertArrayEquals(data, new CryptoClientServiceImpl().privateDecrypt(ks, cipher));
                return;
            }
        }
        fail("no short coordinate in 5000 tries");
    }

    @Test
    public void p1SignAndVerifyRsaAndSm2() throws Exception {
        byte[] altered = "asymmetric text!".getBytes(StandardCharsets.UTF_8);
        for (PKCS12Keystore ks : new PKCS12Keystore[]{TestKeys.rsa(), TestKeys.sm2()}) {
            String cert = b64(ks.getCert().getEncoded());
            byte[] sign = aks.p1_sign(ks.getPrivateEncode(), data, ks.isSM());
            assertTrue(aks.p1_verify(cert, data, sign));
            // Appending one character to the data must make verification fail.
            assertFalse(aks.p1_verify(cert, altered, sign));
        }
    }

    @Test
    public void p7SignAttachedAndDetached() throws Exception {
        PKCS12Keystore ks = TestKeys.rsa();
        String cert = b64(ks.getCert().getEncoded());
        String attached = aks.p7_sign(ks.getPrivateEncode(), cert, true, data);
        // p7_verify returns [Base64 original, signer certificate]. An attached message needs no
        // data argument, so null is passed.
        assertEquals(Arrays.asList(b64(data), cert), aks.p7_verify(true, attached, null));
        String detached = aks.p7_sign(ks.getPrivateEncode(), cert, false, data);
        // A detached message yields "" in place of the original and needs the signed data passed
        // in.
        assertEquals(Arrays.asList("", cert), aks.p7_verify(false, detached, data));
    }

    @Test
    public void envelopeAndSignedEnvelope() throws Exception {
        PKCS12Keystore ks = TestKeys.rsa();
        String cert = b64(ks.getCert().getEncoded());
        String envelope = aks.encryptEnvelop(cert, data);
        assertEquals(b64(data), aks.decryptEnvelop(ks.getPrivateEncode(), envelope));

        // signEnvelop takes the whole PFX as Base64 plus its password, not an encoded private key.
        // The recipient certificate is the signer's own, so the same private key opens the
        // envelope.
        String signed = aks.signEnvelop(b64(TestKeys.RSA_PFX), TestKeys.PASSWORD, cert, data);
        List<String> result = aks.verifyEnvelop(ks.getPrivateEncode(), signed);
        assertEquals(Arrays.asList(b64(data), cert), result);
    }
}
