/*
 * Names four message digests, where each code is the algorithm string; the MD5, SHA1 and SHA-256
 * codes match the names DigestUtil passes to MessageDigest.getInstance.
 */
package com.talrinor.aks.security.api.model;

public enum DigestAlgEnum {
    ALG_MD5("MD5", "MD5摘要算法"),
    ALG_SHA1("SHA1", "sha1摘要算法"),
    ALG_SHA256("SHA-256", "sha256摘要算法"),
    ALG_SM3("SM3", "sm3摘要算法");

    private String code = null;
    private String desc = null;

    DigestAlgEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return this.code;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Exact, case-sensitive match on code, so "SHA256" without the hyphen fails; any unknown or
     * null code throws IllegalArgumentException.
     */
    public static DigestAlgEnum getEnum(String code) {
        for (DigestAlgEnum type : DigestAlgEnum.values()) {
            if (type.code.equals(code))
                return type;
        }
        throw new IllegalArgumentException("No enum code '" + code + "'. " + DigestAlgEnum.class);
    }
}
