/*
 * Maps padding choices to their names in cipher transformation strings. getEnum picks one from two
 * flags, and isPadding reads the padding flag bit from a code byte.
 */
package com.talrinor.aks.security.api.model;

/**
 * Description: 填充方式<br>
 */
public enum PaddingEnum {
	/**
	 * PKCS7 and PKCS1 share code 0x01, so a code can tell padding from no padding but not which
	 * padding; getEnum settles that with isAsymmetric.
	 */
	PADDING_PKCS7((byte)0x01, "PKCS7Padding填充", "PKCS7Padding"),
	PADDING_PKCS1((byte)0x01, "PKCS1Padding填充", "PKCS1Padding"),
	PADDING_NOPADDING((byte)0x00, "NoPadding填充", "NoPadding");
	
	private byte code;
    private String desc = null;
    private String alg = null;

    private PaddingEnum(byte code, String desc, String alg) {
        this.code = code;
        this.desc = desc;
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
    
    public static PaddingEnum getEnum(boolean isAsymmetric, boolean isPadding) {
    	if (!isPadding) {
    		return PADDING_NOPADDING;
    	} else {
    		return isAsymmetric ? PADDING_PKCS1 : PADDING_PKCS7;
    	}
    }
    
    /**
     * Only the lowest bit counts: 0x03 and 0x01 give true, while 0x02 and 0x00 give false.
     */
    public static boolean isPadding(byte b) {
    	byte i = 0x01;		//0000 0001
    	return ((b & i) != 0);
    }
}
