/*
 * Each constant ties a one-byte code and an integer value to a description, an algorithm family
 * name and a length. getAlgEnum maps a code byte back to its constant. The three AES entries share
 * the family name "AES", so that name alone does not tell them apart.
 */
package com.talrinor.aks.security.api.model;

public enum AlgEnum {
    ALG_SM4((byte) 0x10, 5, "国密SM4加密算法", "SM4", 16),
    ALG_AES((byte) 0x20, 2, "标准AES128加密算法", "AES", 16),
    ALG_AES192((byte) 0x30, 3, "标准AES192加密算法", "AES", 24),
    ALG_AES256((byte) 0x40, 4, "标准AES256加密算法", "AES", 32),
    ALG_RSA1024((byte) 0x50, 11, "RSA1024非对称算法", "RSA", 128),
    ALG_RSA2048((byte) 0x60, 12, "RSA2048非对称算法", "RSA", 256),
    ALG_SM2((byte) 0x70, 14, "SM2非对称算法", "SM2", 256);

    private byte code;
    private int value;
    private String desc = null;
    private String alg = null;
    /**
     * For the AES entries, length is 16, 24 or 32, which is the key size in bits divided by 8 (for
     * example, 128 / 8 = 16); the SM4 entry also carries 16.
     */
    private int length;

    private AlgEnum(byte code, int value, String desc, String alg, int length) {
        this.code = code;
        this.value = value;
        this.desc = desc;
        this.alg = alg;
        this.length = length;
    }

    public byte getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public String getAlg() {
        return alg;
    }

    public int getLength() {
        return length;
    }

    /**
     * Linear scan over all constants; a byte that matches no code returns null instead of
     * throwing, so callers must check the result.
     */
    public static AlgEnum getAlgEnum(byte _code) {
        for (AlgEnum type : AlgEnum.values()) {
            if (type.code == _code) {
                return type;
            }
        }
        return null;
    }
}
