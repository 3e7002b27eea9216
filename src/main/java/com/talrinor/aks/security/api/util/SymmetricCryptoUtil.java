/*
 * Wraps the JCE Cipher for AES or SM4 through the BC provider, building the transformation string
 * from the algorithm, mode and padding enums. encrypt and decrypt each turn the raw key into a
 * SecretKeySpec and look up the cipher. They pass an IV to init only in CBC mode and run a single
 * doFinal over the whole input. The two-argument overloads fix AES/ECB/PKCS7 with no IV.
 * generateKey produces fresh raw key bytes for a chosen algorithm.
 */
package com.talrinor.aks.security.api.util;

import com.talrinor.aks.security.api.model.AlgEnum;
import com.talrinor.aks.security.api.model.ModeEnum;
import com.talrinor.aks.security.api.model.PaddingEnum;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * AES or SM4 symmetric encryption.
 */
public class SymmetricCryptoUtil extends BCBase {

	public static String encryptString(byte[] data, byte[] key) throws Exception {
		// Base64 text of the AES/ECB/PKCS7 cipher text produced by the overload below.
		return DatatypeConverter.printBase64Binary(encrypt(data, key));
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		// ECB takes no IV, so null is passed and the CBC branch is skipped.
		return encrypt(data, key, AlgEnum.ALG_AES, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null);
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		return decrypt(data, key, AlgEnum.ALG_AES, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null);
	}

	public static byte[] encrypt(byte[] data, byte[] key, AlgEnum algEnum, ModeEnum modeEnum,
	                             PaddingEnum paddingEnum, byte[] iv) throws Exception {
		// convert key into Key
		Key k = toKey(algEnum, key);

		// get algorithm string as params
		String algString = getAlgorithmString(algEnum, modeEnum, paddingEnum);

		// create Cipher
		Cipher cipher = Cipher.getInstance(algString, "BC");

		// encrypt or decrypt
		if (ModeEnum.MODE_CBC.equals(modeEnum)) {
			// CBC needs the caller's IV, one 16-byte block for both AES and SM4; decrypt must get
			// the same IV that was used here.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, k, ivParameterSpec);
		} else {
			// Other modes get no IV; an iv argument passed with them is ignored.
			cipher.init(Cipher.ENCRYPT_MODE, k);
		}

		// The whole array is processed at once; with PKCS7 the output grows to the next multiple
		// of 16 bytes, so 20 bytes of data become 32.
		return cipher.doFinal(data);
	}

	/**
	 * Mirror of encrypt: the same key, algorithm, mode, padding and IV must be supplied, or
	 * doFinal fails on padding or returns wrong bytes.
	 */
	public static byte[] decrypt(byte[] data, byte[] key, AlgEnum algEnum, ModeEnum modeEnum,
	                             PaddingEnum paddingEnum, byte[] iv) throws Exception {
		// convert key into Key
		Key k = toKey(algEnum, key);

		// get algorithm string as params
		String algString = getAlgorithmString(algEnum, modeEnum, paddingEnum);

		// create Cipher
		Cipher cipher = Cipher.getInstance(algString, "BC");

		// encrypt or decrypt
		if (ModeEnum.MODE_CBC.equals(modeEnum)) {
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, k, ivParameterSpec);
		} else {
			cipher.init(Cipher.DECRYPT_MODE, k);
		}

		return cipher.doFinal(data);
	}

	public static byte[] generateKey(AlgEnum algEnum, int keyLength) throws NoSuchAlgorithmException {
		KeyGenerator kg = KeyGenerator.getInstance(algEnum.getAlg());

		// keyLength is in bits, as KeyGenerator.init expects, so 128 yields 16 key bytes; the
		// default provider lookup is used here rather than naming BC.
		kg.init(keyLength, new SecureRandom());

		SecretKey sk = kg.generateKey();
		return sk.getEncoded();
	}

	private static Key toKey(AlgEnum algEnum, byte[] key) throws Exception {
		// Wraps the raw bytes without checking their length; the cipher's init makes that check.
		return new SecretKeySpec(key, algEnum.getAlg());
	}

	/**
	 * <algorithm>/<mode>/<padding>
	 */
	private static String getAlgorithmString(AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum) {
		// Each null argument falls back to SM4, CBC or PKCS7 respectively.
		if (algEnum == null) {
			algEnum = AlgEnum.ALG_SM4;
		}

		if (modeEnum == null) {
			modeEnum = ModeEnum.MODE_CBC;
		}

		if (paddingEnum == null) {
			paddingEnum = PaddingEnum.PADDING_PKCS7;
		}

		return algEnum.getAlg() + "/" + modeEnum.getAlg() + "/" + paddingEnum.getAlg();
	}
}
