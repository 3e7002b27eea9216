/*
 * Adds SM4 entries to static lookup maps inside Bouncy Castle's EnvelopedDataHelper and
 * BaseAgreementSpi through reflection, so CMS envelope code can map the SM4 CBC and wrap OIDs to
 * cipher names and a key size. crack has to run before that envelope code is used. It only puts
 * values, so calling it again rewrites the same entries. Any reflection or map failure, such as a
 * missing field or a read-only map, is rethrown as a RuntimeException.
 */
package com.talrinor.aks.security.api.util;

import java.lang.reflect.Field;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.cms.jcajce.EnvelopedDataHelper;
import org.bouncycastle.jcajce.provider.asymmetric.util.BaseAgreementSpi;

/**
 * Description: 为了让EnvelopedDataGenerator支持SM4而设计的类，
 * 通过反射向bouncycastle内部的map中加入SM4相关的映射<br>
 */
public class GMSupport {
    public static void crack() {
        try {
            //sm4
            crackBaseCipherNames();
            crackCipherAlgNames();
            crackKeySizes();
            crackNameTable();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    //sm4
    private static void crackBaseCipherNames() throws  Exception{
        //BASE_CIPHER_NAMES
        Field base_cipher_names = EnvelopedDataHelper.class.getDeclaredField("BASE_CIPHER_NAMES");
        base_cipher_names.setAccessible(true);

        Map map = (Map) base_cipher_names.get(EnvelopedDataHelper.class);
        map.put(GMObjectIdentifiers.sms4_cbc, "SM4");
    }

    private static void crackCipherAlgNames() throws Exception {
        //CIPHER_ALG_NAMES
        Field cipher_alg_names = EnvelopedDataHelper.class.getDeclaredField("CIPHER_ALG_NAMES");
        cipher_alg_names.setAccessible(true);

        Map map = (Map) cipher_alg_names.get(EnvelopedDataHelper.class);
        // The wrap OID is given the same CBC transformation as sms4_cbc.
        map.put(GMObjectIdentifiers.sms4_cbc, "SM4/CBC/PKCS5Padding");
        map.put(GMObjectIdentifiers.sms4_wrap, "SM4/CBC/PKCS5Padding");
    }

    private static void crackKeySizes() throws Exception {
        //keySizes
        Field keySizes = BaseAgreementSpi.class.getDeclaredField("keySizes");
        keySizes.setAccessible(true);

        // This map is keyed by the OID string, not the OID object, and takes 128 as the key size
        // in bits. If the field is static, get ignores its argument, so passing
        // EnvelopedDataHelper.class still reads BaseAgreementSpi's map.
        Map map = (Map) keySizes.get(EnvelopedDataHelper.class);
        map.put(GMObjectIdentifiers.sms4_wrap.getId(), 128);
    }

    private static void crackNameTable() throws Exception {
        //nameTable
        Field nameTable = BaseAgreementSpi.class.getDeclaredField("nameTable");
        nameTable.setAccessible(true);

        Map map = (Map) nameTable.get(EnvelopedDataHelper.class);
        map.put(GMObjectIdentifiers.sms4_wrap.getId(), "SM4");
    }
}
