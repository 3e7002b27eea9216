/*
 * Carries the three parts of an SM2 ciphertext as separate byte arrays; the constructor stores the
 * references it receives and the getters return them unchanged.
 */
package com.talrinor.aks.security.api.util;

/**
 * SM2密文的三部分：C1（65字节非压缩点）、C2（密文）、C3（32字节SM3杂凑值）
 */
public class Sm2EncryptResult {
    private byte[] c1;
    private byte[] c2;
    private byte[] c3;

    public Sm2EncryptResult(byte[] c1, byte[] c2, byte[] c3) {
        this.c1 = c1;
        this.c2 = c2;
        this.c3 = c3;
    }

    public byte[] getC1() {
        return c1;
    }

    public byte[] getC2() {
        return c2;
    }

    public byte[] getC3() {
        return c3;
    }
}
