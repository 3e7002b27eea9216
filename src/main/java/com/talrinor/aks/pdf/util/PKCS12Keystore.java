/*
 * Loads a PKCS#12 store from bytes and a password through BouncyCastle and keeps the first alias's
 * private key, chain, certificate and expiry time for later signing and encryption. The provider
 * is static: it is created and registered with Security on the first construction and reused by
 * every later instance. All loading happens in the constructor, so construction either completes
 * every lookup or throws a RuntimeException.
 */
package com.talrinor.aks.pdf.util;

import com.talrinor.aks.security.api.util.BCECUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKCS12Keystore {

	private static Provider provider;
	private KeyStore keystore;
	// key alias
	private String alias;
	// PrivateKey
	private PrivateKey privateKey;
	// cert chain
	private Certificate[] chain;
	private X509Certificate cert;
	// cert valid date
	private long expiredDate;

	private PKCS12Keystore(byte[] pfxBytes, String pfxPwd) {
		try {
			if (provider == null) {
				provider = new BouncyCastleProvider();
				Security.addProvider(provider);
			}
			this.keystore = KeyStore.getInstance("pkcs12", provider);
			InputStream pfxIn = new ByteArrayInputStream(pfxBytes);
			this.keystore.load(pfxIn, pfxPwd.toCharArray());
			// Only the first alias is used; a store with several entries exposes just that one.
			this.alias = this.keystore.aliases().nextElement();
			// The store password is reused as the key password.
			this.privateKey = (PrivateKey) this.keystore.getKey(this.alias, pfxPwd.toCharArray());
			this.chain = this.keystore.getCertificateChain(this.alias);
			this.cert = (X509Certificate) this.keystore.getCertificate(this.alias);
			// Expiry is the certificate's notAfter time in epoch milliseconds.
			this.expiredDate = cert.getNotAfter().getTime();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static PKCS12Keystore getInstance(byte[] pfxBytes, String pfxPwd) {
		return new PKCS12Keystore(pfxBytes, pfxPwd);
	}

	public Certificate[] getChain() {
		return this.chain;
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}
	
	/**
	 * Returns the keystore's provider, whose name PDFSignerServiceImpl passes to
	 * PrivateKeySignature.
	 */
	public Provider getProvider(){
		return this.keystore.getProvider();
	}

	public long getExpireDate() {
		return this.expiredDate;
	}

	/**
	 * Returns true only strictly after notAfter; at the exact expiry millisecond it still reports
	 * not expired.
	 */
	public boolean isExpired() {
		int compare = new Date().compareTo(new Date(this.expiredDate));
		return compare > 0;
	}

	public X509Certificate getCert() {
		return cert;
	}
	
	/**
	 * For BouncyCastle EC keys the key is rebuilt as SEC1 with the certificate's public key
	 * included; any other key returns its standard encoding.
	 */
	public byte[] getPrivateEncode() throws IOException {
		 PrivateKey privateKey = this.getPrivateKey();
	     PublicKey publicKey = this.getCert().getPublicKey();
	     if(privateKey instanceof BCECPrivateKey && publicKey instanceof BCECPublicKey) {
	         ECPrivateKeyParameters priKeyParam = BCECUtil.convertPrivateKeyToParameters((BCECPrivateKey) privateKey);
	         ECPublicKeyParameters pubKeyParam = BCECUtil.convertPublicKeyToParameters((BCECPublicKey) publicKey);
	         return BCECUtil.convertECPrivateKeyToSEC1(priKeyParam, pubKeyParam);
	     } else {
	         return privateKey.getEncoded();
	     }
    }
	
	/**
	 * Checks the certificate's signature algorithm OID against SM2-with-SM3, not the key type.
	 */
	public boolean isSM(){
		return GMObjectIdentifiers.sm2sign_with_sm3.toString().equals(this.cert.getSigAlgOID());
	}

}
