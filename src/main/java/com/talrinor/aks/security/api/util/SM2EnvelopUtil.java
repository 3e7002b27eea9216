/*
 * Builds and opens CMS enveloped data whose content is encrypted with SM4-CBC and whose content
 * key reaches the recipient by key agreement: ECDH with a SHA-1 KDF and AES-128 key wrap, against
 * the EC public key in the recipient certificate. One originator key pair on the SM2 curve is
 * generated when the class loads, and every encryptEnvelop call reuses it. encryptEnvelop
 * DER-encodes the ContentInfo and returns it as Base64. decryptEnvelop parses that Base64 and
 * recovers the content with the recipient's private key.
 */
package com.talrinor.aks.security.api.util;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * SM2 envelop.
 */
@Deprecated
public class SM2EnvelopUtil extends BCBase {

	/**
	 * Originator key pair for key agreement; it is set once in the static block, so all envelopes
	 * made through this class loader share it.
	 */
	public static final KeyPair sm2KeyPair;

	static {
		GMSupport.crack();

		try {
			ECDomainParameters domainParameters = Sm2Util.DOMAIN_PARAMS;

			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");

			// Converts the lightweight domain parameters (curve, generator G, order N, cofactor H)
			// into the JCE spec that the BC EC generator accepts, so the key lies on the curve
			// defined in Sm2Util.
			ECParameterSpec parameterSpec = new ECParameterSpec(domainParameters.getCurve(),
					domainParameters.getG(), domainParameters.getN(), domainParameters.getH());
			kpg.initialize(parameterSpec, new SecureRandom());

			sm2KeyPair = kpg.generateKeyPair();
		} catch (Exception e) {
			// A failure here fails class initialization, so later uses of the class raise an error
			// instead of seeing a null key pair.
			throw new RuntimeException(e);
		}
	}

	public static String encryptEnvelop(byte[] data, X509Certificate x509) throws Exception {
		try {
			CMSProcessableByteArray dataArray = new CMSProcessableByteArray(data);

			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();

			// The shared secret from the originator private key and the certificate's public key
			// is derived with the SHA-1 KDF and used to AES-128-wrap the content key; the
			// originator public key travels in the envelope so the recipient can repeat the
			// agreement.
			generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA1KDF, sm2KeyPair.getPrivate(),
					sm2KeyPair.getPublic(), CMSAlgorithm.AES128_WRAP)
							.addRecipient(x509)
							.setProvider("BC"));

			// The generator creates a fresh 128-bit SM4-CBC content key here and hands it to the
			// recipient info above for wrapping.
			CMSEnvelopedData enveloped = generator.generate(dataArray,
					new JceCMSContentEncryptorBuilder(GMObjectIdentifiers.sms4_cbc, 128)
							.setProvider("BC").build());

			ContentInfo asn1Structure = enveloped.toASN1Structure();
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			// DER output gives the encoding that the CMSEnvelopedData constructor in
			// decryptEnvelop parses back.
			DEROutputStream dOut = new DEROutputStream(bOut);
			dOut.writeObject(asn1Structure);

			return DatatypeConverter.printBase64Binary(bOut.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static byte[] decryptEnvelop(String envelopB64, PrivateKey privateKey) throws Exception {
		byte[] result = null;
		try {
			CMSEnvelopedData enveloped = new CMSEnvelopedData(DatatypeConverter.parseBase64Binary(envelopB64));

			RecipientInformationStore recipient = enveloped.getRecipientInfos();

			// Returns null when there is no recipient store or it holds no recipients; with
			// several recipients, each is opened with the same private key and the last result is
			// kept.
			if (recipient != null) {
				Iterator itr = recipient.getRecipients().iterator();
				while (itr.hasNext()) {
					RecipientInformation information = (RecipientInformation) itr.next();
					result = information.getContent(new JceKeyAgreeEnvelopedRecipient(privateKey).setProvider("BC"));
				}
			}
			return result;
		} catch (CMSException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
