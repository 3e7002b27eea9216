/*
 * Builds and opens CMS enveloped data (digital envelopes) with the Bouncy Castle provider.
 * encryptEnvelop encrypts content for a single certificate's public key and returns the DER
 * envelope as Base64. decryptEnvelop takes that Base64 text, loads a PKCS#8 RSA private key and
 * recovers the content. The String-key overload only Base64-decodes the key and forwards it to the
 * byte array form.
 */
package com.talrinor.aks.security.api.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Description: 数字信封工具类<br>
 */
public class EnvelopUtil extends BCBase {

    public static String encryptEnvelop(byte[] content, String certificateBase64)
            throws Exception {

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            InputStream is = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certificateBase64));
            X509Certificate x509 = (X509Certificate) cf.generateCertificate(is);

            CMSProcessableByteArray data = new CMSProcessableByteArray(content);
            CMSEnvelopedDataGenerator fact = new CMSEnvelopedDataGenerator();
            // A single key-transport recipient: the generator wraps the content key with the
            // certificate's public key, so opening the envelope needs the matching private key.
            fact.addRecipientInfoGenerator(
                    new JceKeyTransRecipientInfoGenerator(x509).setProvider("BC"));
            // Content is encrypted with triple DES in CBC mode, so any recipient must support that
            // algorithm to decrypt.
            CMSEnvelopedData envelopedData = fact.generate(data,
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());

            ContentInfo asn1Structure = envelopedData.toASN1Structure();
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream dOut = new DEROutputStream(bOut);
            // The DER-encoded ContentInfo is the byte layout that new CMSEnvelopedData parses in
            // decryptEnvelop.
            dOut.writeObject(asn1Structure);
            return DatatypeConverter.printBase64Binary(bOut.toByteArray());
        } catch (Exception e) {
            // Failures are printed and then rethrown unchanged, so callers still see the original
            // exception.
            e.printStackTrace();
            throw e;
        }
    }

    public static byte[] decryptEnvelop(String envelop, String privateKey) throws Exception {
        byte[] keyBytes = DatatypeConverter.parseBase64Binary(privateKey);
        return decryptEnvelop(envelop, keyBytes);
    }

    public static byte[] decryptEnvelop(String envelop, byte[] privateKey)
            throws Exception {
        byte[] result = null;

        try {
            CMSEnvelopedData enveloped = new CMSEnvelopedData(DatatypeConverter.parseBase64Binary(envelop));
            RecipientInformationStore recipients = enveloped.getRecipientInfos();

            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
            // Only RSA keys are accepted. Another key type fails here with an exception that is
            // not a CMSException, so it propagates without the stack trace print below.
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(pkcs8KeySpec);

            if (recipients != null) {
                Iterator itr = recipients.getRecipients().iterator();
                // Every recipient is tried with the same key and result is overwritten each time,
                // so with several recipients the last one's content is returned; with none, result
                // stays null.
                while (itr.hasNext()) {
                    RecipientInformation information = (RecipientInformation) itr.next();
                    result = information.getContent(new JceKeyTransEnvelopedRecipient(priKey).setProvider("BC"));
                }
            }
        } catch (CMSException e) {
            e.printStackTrace();
            throw e;
        }

        return result;
    }

}
