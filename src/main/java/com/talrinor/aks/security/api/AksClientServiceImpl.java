/*
 * Implements AksClientService by forwarding each call to SymmetricCryptoUtil,
 * AsymmetricCryptoUtil, CertUtil or DigestUtil. Its own work is adapting arguments and results:
 * swapping parameter order, converting between raw bytes and Base64 for PKCS#1 signatures and
 * envelopes, and splitting pipe-delimited verification results into lists. signEnvelop and
 * verifyEnvelop each chain two utility calls: signEnvelop wraps an attached P7 signature in an
 * envelope, and verifyEnvelop reverses that.
 */
package com.talrinor.aks.security.api;

import com.talrinor.aks.security.api.model.AlgEnum;
import com.talrinor.aks.security.api.model.CertDTO;
import com.talrinor.aks.security.api.model.DigestAlgEnum;
import com.talrinor.aks.security.api.model.ModeEnum;
import com.talrinor.aks.security.api.model.PaddingEnum;
import com.talrinor.aks.security.api.util.AsymmetricCryptoUtil;
import com.talrinor.aks.security.api.util.Base64;
import com.talrinor.aks.security.api.util.ByteUtil;
import com.talrinor.aks.security.api.util.CertUtil;
import com.talrinor.aks.security.api.util.DigestUtil;
import com.talrinor.aks.security.api.util.SymmetricCryptoUtil;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public class AksClientServiceImpl implements AksClientService {

	@Override
	public byte[] encrypt(byte[] key, byte[] data) throws Exception {
		// The interface takes the key first, while the utility takes the data first.
		return SymmetricCryptoUtil.encrypt(data, key);
	}

	@Override
	public String encryptString(byte[] key, byte[] srcData) throws Exception {
		return SymmetricCryptoUtil.encryptString(srcData, key);
	}

	@Override
	public byte[] decrypt(byte[] key, byte[] envData) throws Exception {
		return SymmetricCryptoUtil.decrypt(envData, key);
	}

	@Override
	public byte[] encrypt(byte[] data, byte[] key, AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum, byte[] iv)
			throws Exception {
		return SymmetricCryptoUtil.encrypt(data, key, algEnum, modeEnum, paddingEnum, iv);
	}

	@Override
	public byte[] decrypt(byte[] data, byte[] key, AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum, byte[] iv)
			throws Exception {
		return SymmetricCryptoUtil.decrypt(data, key, algEnum, modeEnum, paddingEnum, iv);
	}

	@Override
	public byte[] public_cert_encrypt(String certB64, byte[] srcData) throws Exception {
		return AsymmetricCryptoUtil.encryptByCert(srcData, certB64);
	}

	@Override
	public byte[] public_encrypt(String publicKeyB64, byte[] srcData) throws Exception {
		return AsymmetricCryptoUtil.encryptByPubKey(srcData, publicKeyB64);
	}

	@Override
	public byte[] private_decrypt(byte[] privateKeyBytes, byte[] envData, boolean isSM) throws Exception {
		return AsymmetricCryptoUtil.decryptByPrivateKey(envData, privateKeyBytes, isSM);
	}

	@Override
	public byte[] p1_sign(byte[] privateKey, byte[] srcData,boolean isSM) throws Exception {
		// The utility returns Base64 text, which is decoded here so callers get raw signature
		// bytes.
		String p1Data = AsymmetricCryptoUtil.p1_sign(srcData, privateKey, isSM);
		return Base64.decode(p1Data);
	}

	@Override
	public boolean p1_verify(String certB64, byte[] srcData, byte[] p1Data) throws Exception {
		// Re-encodes the raw signature to the Base64 form the utility verifies.
		return AsymmetricCryptoUtil.p1_verify(srcData, certB64, Base64.encode(p1Data));
	}

	@Override
	public String p7_sign(byte[] privateKey, String certB64, boolean attachFlag, byte[] srcData) throws Exception {
		return AsymmetricCryptoUtil.p7_sign(srcData, privateKey, certB64, attachFlag);
	}

	@Override
	public List<String> p7_verify(boolean attachFlag, String signedData, byte[] srcData) throws Exception {
		String verifyResult = AsymmetricCryptoUtil.p7_verify(srcData, signedData, attachFlag);
		// The delimiter is escaped because split takes a regex; a|b|c gives three elements, and
		// String.split drops trailing empty fields.
		String[] result = verifyResult.split("\\|");
		// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
		// remove entries.
		return Arrays.asList(result);
	}

	@Override
	public String encryptEnvelop(String certBase64, byte[] srcData) throws Exception {
		return AsymmetricCryptoUtil.encryptEnvelop(srcData, certBase64);
	}

	@Override
	public String decryptEnvelop(byte[] privateKey, String envelopB64) throws Exception {
		// The decrypted plaintext is returned Base64-encoded rather than as a decoded string.
		return Base64.encode(AsymmetricCryptoUtil.decryptEnvelop(envelopB64, privateKey));
	}

	@Override
	public String signEnvelop(String signCert, String password, String envelopCert, byte[] srcData) throws Exception {
		// signCert is read with password through CertUtil; only the first certificate in its chain
		// is embedded in the signature.
		CertDTO certDto  = CertUtil.getCertInfo(password, signCert);
        PrivateKey privateKey  =certDto.getPriKey();
        X509Certificate cerx509 = certDto.getCert()[0];
        // Signs with the original attached (true), then decodes the Base64 P7 so the envelope
        // carries its raw bytes.
        String signData = AsymmetricCryptoUtil.p7_sign(srcData, privateKey.getEncoded(), Base64.encode(cerx509.getEncoded()), true);
        return AsymmetricCryptoUtil.encryptEnvelop(Base64.decode(signData), envelopCert);
	}

	@Override
	public List<String> verifyEnvelop(byte[] privateKeyBytes, String envelopData) throws Exception {
		byte[] signData = AsymmetricCryptoUtil.decryptEnvelop(envelopData, privateKeyBytes);
		// The envelope holds an attached P7, so no separate original is passed and the flag is
		// true.
		String verifyResult = AsymmetricCryptoUtil.p7_verify(null, Base64.encode(signData), true);
		String[] result =verifyResult.split("\\|");
		return Arrays.asList(result);
	}

	@Override
	public String digest(DigestAlgEnum digestAlg, byte[] srcData) throws Exception {
		// SM3 goes to DigestUtil; every other algorithm is looked up by its code through the JCA.
		if(DigestAlgEnum.ALG_SM3.equals(digestAlg)) {
			return DigestUtil.SM3(srcData);
		}
		return ByteUtil.bytesToHexString(digestByte(digestAlg,srcData));
	}
	
	byte[] digestByte(DigestAlgEnum digestAlg, byte[] srcData) throws Exception {
		// An unknown code makes getInstance throw NoSuchAlgorithmException.
		MessageDigest md = MessageDigest.getInstance(digestAlg.getCode());
		return md.digest(srcData);
	}
}
