package com.talrinor.aks.pdf.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinor.aks.TestKeys;

import java.util.Date;

import org.junit.Test;

public class PKCS12KeystoreTest {

    @Test
    public void wrongPasswordLeavesTheKeystoreEmpty() {
        PKCS12Keystore keystore = PKCS12Keystore.getInstance(TestKeys.RSA_PFX, "wrong");
        assertNull(keystore.getPrivateKey());
        assertNull(keystore.getCert());
    }

    @Test
    public void smAndExpiryFollowTheCertificate() {
        assertFalse(TestKeys.rsa().isSM());
        assertTrue(TestKeys.sm2().isSM());
        assertFalse(TestKeys.rsa().isExpired());
        assertFalse(TestKeys.sm2().isExpired());
        byte[] expired = TestKeys.pfx(true, new Date(System.currentTimeMillis() - 60_000));
        assertTrue(PKCS12Keystore.getInstance(expired, TestKeys.PASSWORD).isExpired());
    }
}
