/*
 * Static Base64 helpers that pass straight through to DatatypeConverter's print and parse methods.
 */
package com.talrinor.aks.security.api.util;

import javax.xml.bind.DatatypeConverter;

/**
 * 标准Base64编解码，不换行
 */
public class Base64 extends BCBase {

    public static String encode(byte[] data) {
        return DatatypeConverter.printBase64Binary(data);
    }

    public static byte[] decode(String data) {
        return DatatypeConverter.parseBase64Binary(data);
    }
}
