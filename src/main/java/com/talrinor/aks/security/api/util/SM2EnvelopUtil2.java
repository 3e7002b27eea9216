/*
 * Builds a compact SM2/SM4 envelope and returns it as Base64: a version byte 0x01, the DER-encoded
 * SM2 encryption of a random 16-byte SM4 key, the 16-byte IV, then the data under SM4-CBC with
 * PKCS7 padding. encryptEnvelop encrypts the key with the certificate's public key through
 * Sm2Util. It splits the result into the C1 coordinates, C3 and C2, and packs them as SEQUENCE {x,
 * y, C3, C2}. decryptEnvelop walks the same layout by offsets and rebuilds 0x04||x||y||C2||C3 for
 * Sm2Util.decrypt. It then uses the recovered key and IV to decrypt the rest.
 */
package com.talrinor.aks.security.api.util;

import com.talrinor.aks.security.api.model.AlgEnum;
import com.talrinor.aks.security.api.model.ModeEnum;
import com.talrinor.aks.security.api.model.PaddingEnum;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 envelop (new).
 */
public class SM2EnvelopUtil2 extends BCBase {

	public static String encryptEnvelop(byte[] data, X509Certificate x509) throws Exception {
		try {
			// 生成数字信封随机密钥
			byte[] key = new byte[16];
			// 16 bytes gives a 128-bit SM4 key and one 16-byte block of IV; both are fresh for
			// each envelope.
			byte[] iv = new byte[16];

			SecureRandom random = new SecureRandom();
			random.nextBytes(key);
			random.nextBytes(iv);

			// SM2加密随机密钥
			byte[] sm2Cipher = Sm2Util.encrypt(BCECUtil.convertPublicKeyToParameters((BCECPublicKey) x509.getPublicKey()), key);
			Sm2EncryptResult sm2EncryptResult = Sm2Util.parseSm2CipherText(sm2Cipher);

			// C1 is read as an uncompressed point: byte 0 is the 0x04 prefix, bytes 1 to 32 are x
			// and bytes 33 to 64 are y.
			BigInteger bigInteger1 = BigIntegers.fromUnsignedByteArray(ByteUtil.copy(sm2EncryptResult.getC1(), 1, 32));
			BigInteger bigInteger2 = BigIntegers.fromUnsignedByteArray(ByteUtil.copy(sm2EncryptResult.getC1(), 33, 32));

			// INTEGER encoding drops leading zeros and may add a sign byte, which is why
			// decryptEnvelop pads each coordinate back to 32 bytes.
			ASN1Integer c11 = new ASN1Integer(bigInteger1);
			ASN1Integer c12 = new ASN1Integer(bigInteger2);
			DEROctetString c2 = new DEROctetString(sm2EncryptResult.getC2());
			DEROctetString c3 = new DEROctetString(sm2EncryptResult.getC3());

			ASN1EncodableVector vector = new ASN1EncodableVector();
			vector.add(c11);
			vector.add(c12);
			// C3 goes before C2 here; decryptEnvelop reads indices 2 and 3 in this same order.
			vector.add(c3);
			vector.add(c2);

			byte[] version = new byte[] {0x01};
			byte[] enkey = new DERSequence(vector).getEncoded();
			byte[] endata = SymmetricCryptoUtil.encrypt(data, key, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, iv);

			// Layout is [0x01][DER key sequence][16-byte IV][SM4 cipher text]; the sequence's own
			// DER header is its only length field.
			byte[] result = ByteUtil.joinBytes(version, enkey, iv, endata);

			return DatatypeConverter.printBase64Binary(result);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static byte[] decryptEnvelop(String envelopB64, PrivateKey privateKey) throws Exception {
		byte[] bytes = DatatypeConverter.parseBase64Binary(envelopB64);
		// An empty decoded input makes this index throw before any version check.
		byte version = bytes[0];

		if (version == 0x01) {
			// bytes[1] is the SEQUENCE tag and bytes[2] its one-byte short-form length, so the key
			// blob spans the tag, the length byte and the content. Example: bytes[2] = 0x78 (120)
			// gives keyLength 122, enkey at offsets 1..122, the IV at 123..138 and the cipher text
			// from 139.
			int keyLength = 2 + bytes[2];

			byte[] enkey = Arrays.copyOfRange(bytes, 1, 1 + keyLength);
			byte[] iv = Arrays.copyOfRange(bytes, 1 + keyLength, 1 + keyLength + 16);
			byte[] endata = Arrays.copyOfRange(bytes, 1 + keyLength + 16, bytes.length);

			ASN1Sequence dataSequence = ASN1Sequence.getInstance(enkey);

			ASN1Integer c11 = (ASN1Integer) dataSequence.getObjectAt(0);
			ASN1Integer c12 = (ASN1Integer) dataSequence.getObjectAt(1);
			DEROctetString c2 = (DEROctetString) dataSequence.getObjectAt(3);
			DEROctetString c3 = (DEROctetString) dataSequence.getObjectAt(2);

			// Restores fixed 32-byte coordinates, undoing the trimmed zeros or added sign byte of
			// the INTEGER form.
			byte[] c11b = BigIntegers.asUnsignedByteArray(32, c11.getValue());
			byte[] c12b = BigIntegers.asUnsignedByteArray(32, c12.getValue());
			byte[] c2b = c2.getOctets();
			byte[] c3b = c3.getOctets();

			// The 0x04 prefix rebuilds the uncompressed C1 point, and the pieces are joined in C1,
			// C2, C3 order for Sm2Util.decrypt, unlike the C3-before-C2 order inside the sequence.
			byte[] key = Sm2Util.decrypt(BCECUtil.convertPrivateKeyToParameters((BCECPrivateKey) privateKey),
					ByteUtil.joinBytes(new byte[] {0x04}, c11b,  c12b,  c2b,  c3b));

			return SymmetricCryptoUtil.decrypt(endata, key, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC,
					PaddingEnum.PADDING_PKCS7, iv);
		} else {
			// Any version byte other than 0x01 is rejected before parsing.
			throw new CMSException("unknow aks envelop version " + version);
		}
	}
}
