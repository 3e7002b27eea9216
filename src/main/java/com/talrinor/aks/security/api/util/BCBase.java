/*
 * Registers the Bouncy Castle provider under the name "BC" when BCBase or any subclass is first
 * initialized, skipping the step if "BC" is already present.
 */
package com.talrinor.aks.security.api.util;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BCBase {
    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
