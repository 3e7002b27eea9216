/*
 * Pairs the two block cipher modes with a one-byte code, a small integer value and the mode name
 * as it appears in JCA cipher transformation strings.
 */
package com.talrinor.aks.security.api.model;

/**
 * Description: 算法模式<br>
 */
public enum ModeEnum {
    MODE_CBC((byte) 0x02, 0, "CBC加密模式", "CBC"), MODE_ECB((byte) 0x04, 1, "ECB加密模式", "ECB");

    private byte code;
    private int value;
    private String desc = null;
    private String alg = null;

    private ModeEnum(byte code, int value, String desc, String alg) {
        this.code = code;
        this.desc = desc;
        this.value = value;
        this.alg = alg;
    }

    public byte getCode() {
        return code;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getAlg() {
        return this.alg;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the constant whose code equals b, so 0x02 gives MODE_CBC and 0x04 gives MODE_ECB;
     * any other byte, including 0x00, returns null.
     */
    public static ModeEnum getModeEnum(byte b) {
        for (ModeEnum t : ModeEnum.values()) {
            if (b == t.code) {
                return t;
            }
        }
        return null;
    }
}
