/*
 * Checks that PKCS12Keystore.getInstance fails with an unchecked exception on a wrong password,
 * where the cause is an IOException, and on a PFX cut to 100 bytes. Also checks that isSM and
 * isExpired follow the key type and the certificate's end date.
 */
package com.talrinor.aks.pdf.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talrinor.aks.TestKeys;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class PKCS12KeystoreTest {

    @Test
    public void wrongPasswordOrCorruptBytesFailToLoad() {
        RuntimeException wrong = assertThrows(RuntimeException.class, () -> PKCS12Keystore.getInstance(TestKeys.RSA_PFX, "wrong"));
        assertTrue(wrong.getCause() instanceof java.io.IOException);
        assertThrows(RuntimeException.class, () -> PKCS12Keystore.getInstance(Arrays.copyOf(TestKeys.RSA_PFX, 100), TestKeys.PASSWORD));
    }

    @Test
    public void smAndExpiryFollowTheCertificate() {
        assertFalse(TestKeys.rsa().isSM());
        assertTrue(TestKeys.sm2().isSM());
        assertFalse(TestKeys.rsa().isExpired());
        assertFalse(TestKeys.sm2().isExpired());
        // notAfter is one minute ago, so notBefore is 400 days earlier still. The certificate is
        // past its end date, not before its start.
        byte[] expired = TestKeys.pfx(true, new Date(System.currentTimeMillis() - 60_000));
        assertTrue(PKCS12Keystore.getInstance(expired, TestKeys.PASSWORD).isExpired());
    }
}
