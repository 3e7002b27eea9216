/*
 * Performs encryption, decryption, signing, verification, enveloping and hashing, choosing per
 * call between an SM2/SM3 path and an RSA path. Keystore-based methods branch on keystore.isSM(),
 * while envelope encryption branches on the recipient certificate's signature algorithm OID.
 * PKCS#7 signing and enveloping build CMS structures, DER-encode them and return Base64 text.
 * signEnvelop chains p7Sign into encryptEnvelop, and verifyEnvelop reverses this with
 * decryptEnvelop then p7Verify, so the Base64 hand-offs between these steps must stay consistent.
 * The CMS builders name the "BC" provider, which has to be registered before these calls work.
 */
package com.talrinor.aks.security.api;

import com.talrinor.aks.pdf.util.PKCS12Keystore;
import com.talrinor.aks.security.api.model.AlgEnum;
import com.talrinor.aks.security.api.model.DigestAlgEnum;
import com.talrinor.aks.security.api.model.ModeEnum;
import com.talrinor.aks.security.api.model.PaddingEnum;
import com.talrinor.aks.security.api.util.AsymmetricCryptoUtil;
import com.talrinor.aks.security.api.util.BCECUtil;
import com.talrinor.aks.security.api.util.Base64;
import com.talrinor.aks.security.api.util.ByteUtil;
import com.talrinor.aks.security.api.util.RSAUtil;
import com.talrinor.aks.security.api.util.SM2EnvelopUtil2;
import com.talrinor.aks.security.api.util.Sm2Util;
import com.talrinor.aks.security.api.util.SymmetricCryptoUtil;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Store;

public class CryptoClientServiceImpl implements CryptoClientService {

	@Override
	public byte[] encrypt(byte[] data, byte[] key, AlgEnum algEnum,ModeEnum modeEnum,PaddingEnum paddingEnum,byte[] iv) throws Exception {
		// Symmetric work is passed straight to SymmetricCryptoUtil with the caller's algorithm,
		// mode, padding and IV unchanged, and decrypt below mirrors it.
		return SymmetricCryptoUtil.encrypt(data, key,algEnum,modeEnum,paddingEnum, iv);
	}

	@Override
	public byte[] decrypt(byte[] data, byte[] key, AlgEnum algEnum,ModeEnum modeEnum,PaddingEnum paddingEnum,byte[] iv) throws Exception {
		return SymmetricCryptoUtil.decrypt(data, key,algEnum,modeEnum,paddingEnum, iv);
	}

	@Override
	public byte[] publicCertEncrypt(String certB64, byte[] srcData) throws Exception {
		return AsymmetricCryptoUtil.encryptByCert(srcData, certB64);
	}

	@Override
	public byte[] privateDecrypt(PKCS12Keystore keystore, byte[] encData) throws Exception {
		if (keystore.isSM()) {
        	ECPrivateKeyParameters privateKeyParameters = BCECUtil
        			.convertPrivateKeyToParameters((BCECPrivateKey) keystore.getPrivateKey());
        	
        	// The SM2 ciphertext is expected as a DER SEQUENCE of x, y, then the hash at index 2
        	// and the ciphertext at index 3; it is rebuilt below as a raw
        	// 0x04||x||y||ciphertext||hash block, the C1C2C3 order that a default SM2Engine
        	// decrypts.
        	ASN1Sequence dataSequence = ASN1Sequence.getInstance(encData);
        
        	ASN1Integer x1 = (ASN1Integer) dataSequence.getObjectAt(0);
        	ASN1Integer y1 = (ASN1Integer) dataSequence.getObjectAt(1);
        	DEROctetString cipherText = (DEROctetString) (dataSequence.getObjectAt(3));
        	DEROctetString mac = (DEROctetString) (dataSequence.getObjectAt(2));
        	
        	byte[] x1Bytes = x1.getValue().toByteArray();
        	byte[] y1Bytes = y1.getValue().toByteArray();
        	byte[] cipherBytes = cipherText.getOctets();
        	byte[] macBytes = mac.getOctets();
        	
        	// BigInteger.toByteArray prepends a 0x00 sign byte when the top bit is set, so a
        	// 32-byte coordinate such as 0xF1… comes back as 33 bytes; dropping the first byte
        	// restores 32.
        	if (x1Bytes.length == 33) {
        		x1Bytes = Arrays.copyOfRange(x1Bytes, 1, x1Bytes.length);
        	}
        	if (y1Bytes.length == 33) {
        		y1Bytes = Arrays.copyOfRange(y1Bytes, 1, y1Bytes.length);
        	}
        	// 坐标不足32字节时在头部补零
        	if (x1Bytes.length < 32) {
        		x1Bytes = BigIntegers.asUnsignedByteArray(32, x1.getValue());
        	}
        	if (y1Bytes.length < 32) {
        		y1Bytes = BigIntegers.asUnsignedByteArray(32, y1.getValue());
        	}
    		// The 0x04 prefix marks an uncompressed point, giving 1 + 32 + 32 + ciphertext + hash
    		// bytes in total.
    		byte[] bytes = ByteUtil.joinBytes(new byte[]{0x04}, x1Bytes, y1Bytes, cipherBytes, macBytes);
        	
        	// SM2Engine创建
        	SM2Engine engine = new SM2Engine();
            engine.init(false, privateKeyParameters);
            return engine.processBlock(bytes, 0, bytes.length);
		}
		
		// For RSA, the cipher is put into decrypt mode with the keystore key before
		// RSAUtil.doCipher processes encData.
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, keystore.getPrivateKey());
		return RSAUtil.doCipher(cipher, encData, false);
	}

	@Override
	public byte[] p1Sign(PKCS12Keystore keystore, byte[] srcData) throws Exception {
		// The SM path returns whatever Sm2Util.sign produces, and the RSA path returns a raw
		// SHA256withRSA signature over srcData; neither is wrapped in CMS.
		if(keystore.isSM()) {
			ECPrivateKeyParameters privateKeyParameters  = BCECUtil.convertPrivateKeyToParameters((BCECPrivateKey) keystore.getPrivateKey());
			return Sm2Util.sign(privateKeyParameters, srcData);
		}
		
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keystore.getPrivateKey());
		signature.update(srcData);
		return signature.sign();
	}

	@Override
	public boolean p1Verify(String certB64, byte[] srcData, byte[] p1Data)
			throws Exception {
		// The signature is Base64-encoded here because AsymmetricCryptoUtil.p1_verify takes the
		// signature, like the certificate, as Base64 text.
		return AsymmetricCryptoUtil.p1_verify(srcData, certB64, Base64.encode(p1Data));
	}

	@Override
	public String p7Sign(PKCS12Keystore keystore,boolean attachFlag, byte[] srcData) throws Exception {
		// The null check runs before the branch, so both the SM and the RSA paths reject null
		// input with the same message.
		if (srcData == null) {
			throw new NullPointerException("Signed text cannot be NULL");
		}
		if(keystore.isSM()) {
			CMSTypedData msg = new CMSProcessableByteArray(srcData);
		    Store certs = new JcaCertStore(Collections.singletonList(keystore.getCert()));
		    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		    ContentSigner shaSigner = new JcaContentSignerBuilder("SM3WITHSM2").setProvider("BC").build(keystore.getPrivateKey());
		    // setDirectSignature(true) makes the SM2 signer sign the content directly, with no
		    // signed attributes; the RSA builder below keeps the default signed attributes.
		    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).setDirectSignature(true).build(shaSigner, keystore.getCert()));
		    gen.addCertificates(certs);
		        
		    // When attachFlag is true the content is encapsulated in the SignedData; otherwise
		    // only the signature and certificate are carried.
		    CMSSignedData sigData = gen.generate(msg, attachFlag);
		    ContentInfo asn1Structure = sigData.toASN1Structure();
		    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		    DEROutputStream dOut = new DEROutputStream(bOut);
		    // The ContentInfo is DER-encoded so the Base64 text holds a standard PKCS#7 blob that
		    // p7Verify can parse back.
		    dOut.writeObject(asn1Structure);
		    return Base64.encode(bOut.toByteArray());
		}
		
		CMSTypedData msg = new CMSProcessableByteArray(srcData);    
		Store certs = new JcaCertStore(Collections.singletonList(keystore.getCert()));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		ContentSigner shaSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(keystore.getPrivateKey());
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(shaSigner, keystore.getCert()));
		gen.addCertificates(certs);
			    
		CMSSignedData sigData = gen.generate(msg, attachFlag);
		ContentInfo asn1Structure = sigData.toASN1Structure();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		dOut.writeObject(asn1Structure);
		return Base64.encode(bOut.toByteArray());
	}

	@Override
	public List<String> p7Verify(boolean attachFlag,
			String signedData, byte[] srcData) throws Exception {
		CMSSignedData sign;
		// For detached signatures the caller's srcData is supplied as the signed content; for
		// attached ones it is ignored and the embedded content is used.
		if (attachFlag) {
			sign = new CMSSignedData(Base64.decode(signedData));
		} else {
			CMSProcessable content = new CMSProcessableByteArray(srcData);
			sign = new CMSSignedData(content, Base64.decode(signedData));
		}
        
        Store certs = sign.getCertificates();
        SignerInformationStore signers = sign.getSignerInfos();

        Collection signerCollection = signers.getSigners();
        // Slot 0 is reserved for the content and slots 1..n hold each signer's certificate in
        // iteration order; with one attached signer the result is [content Base64, certificate
        // Base64].
        String[] result = new String[signerCollection.size() + 1];
        
        Iterator it = signerCollection.iterator();
        
        int index = 0;
        while (it.hasNext()) {
			index++;
			SignerInformation signer = (SignerInformation) it.next();
			// 取签名者证书
			Collection certCollection = certs.getMatches(signer.getSID());
			Iterator certIt = certCollection.iterator();
			// Only the first certificate matching the signer ID is used; if the store holds none,
			// next() throws NoSuchElementException.
			X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
			result[index] = Base64.encode(cert.getEncoded());
			
			// 验证
            if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
            	if(attachFlag) {
            		// Slot 0 is rewritten after each successful signer, holding the Base64 of the
            		// embedded content when attached or an empty string when detached.
            		result[0] = Base64.encode((byte[]) sign.getSignedContent().getContent());
            	}else {
            		result[0] = "";
            	}
            } else {
            	// A single failed signer makes the whole method return null rather than a partial
            	// list.
            	return null;
            }
		}
        
        // result[0] stays null only when there were no signers, which is reported the same way as
        // a failed verification.
        if (result[0] == null) {
        	return null;
        }
        return Arrays.asList(result);
	}

	@Override
	public String encryptEnvelop(String certBase64, byte[] srcData)
			throws Exception {
		X509Certificate cert = BCECUtil.getX509Certificate(Base64.decode(certBase64));
		
		// The choice rests on the certificate's signature algorithm being SM3-with-SM2, not on the
		// type of its public key.
		if(GMObjectIdentifiers.sm2sign_with_sm3.toString().equals(cert.getSigAlgOID())) {
			return SM2EnvelopUtil2.encryptEnvelop(srcData, cert);
		}
		
		CMSProcessableByteArray dataArray = new CMSProcessableByteArray(srcData);
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));

		// The RSA envelope uses key transport to the certificate's key and encrypts the content
		// with Triple DES in CBC mode.
		CMSEnvelopedData enveloped = generator.generate(dataArray, new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());

		ContentInfo asn1Structure = enveloped.toASN1Structure();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		dOut.writeObject(asn1Structure);
		return Base64.encode(bOut.toByteArray());
	}

	@Override
	public String decryptEnvelop(PKCS12Keystore keystore,
			String envelopB64) throws Exception {
		if(keystore.isSM()) {
			byte[] bytes = SM2EnvelopUtil2.decryptEnvelop(envelopB64, keystore.getPrivateKey());
			// Both branches return Base64 rather than raw bytes, which lets verifyEnvelop hand the
			// result straight to p7Verify, since that method decodes Base64.
			return Base64.encode(bytes);
		}
		
		byte[] result = null;
		
		try {
			CMSEnvelopedData enveloped = new CMSEnvelopedData(Base64.decode(envelopB64));
			RecipientInformationStore recipient = enveloped.getRecipientInfos();
			PrivateKey privateK = keystore.getPrivateKey();
			if (recipient != null) {
				Iterator itr = recipient.getRecipients().iterator();
				// Every recipient is tried with the same private key and result keeps the last one
				// decrypted; a recipient the key cannot open makes getContent throw, and that
				// CMSException is printed and rethrown.
				while (itr.hasNext()) {
					RecipientInformation information = (RecipientInformation) itr.next();
					result = information.getContent(new JceKeyTransEnvelopedRecipient(privateK).setProvider("BC"));
				}
			}
			return Base64.encode(result);
		}catch (CMSException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public String signEnvelop(PKCS12Keystore keystore, String envelopCert,
			byte[] srcData) throws Exception {
		// The signature is made attached and its Base64 is decoded back to DER bytes, so the
		// envelope carries the whole SignedData, content included.
		String signedB64 = this.p7Sign(keystore, true, srcData);
		return this.encryptEnvelop(envelopCert, Base64.decode(signedB64));
	}

	@Override
	public List<String> verifyEnvelop(PKCS12Keystore keystore,
			String envelopData) throws Exception {
		// The keystore here is the envelope recipient's; decryption yields the attached
		// SignedData, so p7Verify is called with attachFlag true and no separate content.
		String decryptedB64 = decryptEnvelop(keystore, envelopData);
		return p7Verify(true, decryptedB64, null);
	}

	@Override
	public String digest(DigestAlgEnum digestAlg, byte[] srcData)
			throws Exception {
		if(DigestAlgEnum.ALG_SM3.equals(digestAlg)) {
			// SM3 goes through BouncyCastle's lightweight digest, giving 32 bytes, or 64 hex
			// characters.
			SM3Digest digest = new SM3Digest();
			digest.update(srcData, 0, srcData.length);
			byte[] hash = new byte[digest.getDigestSize()];
			digest.doFinal(hash, 0);
			return ByteUtil.bytesToHexString(hash);
		}

		// Any other algorithm is looked up by its getCode() value as a JCA MessageDigest name, and
		// an unknown name makes getInstance throw.
		MessageDigest md = MessageDigest.getInstance(digestAlg.getCode());
		byte[] hash = md.digest(srcData);
		return ByteUtil.bytesToHexString(hash);
	}
}
