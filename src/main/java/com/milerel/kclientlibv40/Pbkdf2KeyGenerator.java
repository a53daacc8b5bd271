/*
 * Derives key bytes with the PBKDF2 construction over an HMAC, which is HmacSHA1 unless another
 * Mac is supplied. init stores the password, salt and iteration count and must come before
 * generateDerivedKey. That method asks generateBytes for whole HMAC-length blocks, each built by
 * computeBlock from its block index, then trims the result to the requested byte count. The single
 * Mac is re-keyed for every step, so a generator should run one derivation at a time.
 */
package com.milerel.kclientlibv40;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2KeyGenerator {

    private Mac    digest = null;
    private byte[] password;
    private byte[] salt;
    private int    iterationCount;

    public Pbkdf2KeyGenerator() throws NoSuchAlgorithmException {
        digest = Mac.getInstance("HmacSHA1");
    }

    public Pbkdf2KeyGenerator(Mac digest) {
        this.digest = digest;
    }

    public void init(byte[] password, byte[] salt, int iterationCount) {
        this.password = password;
        this.salt = salt;
        this.iterationCount = iterationCount;
    }

    /**
     * Writes block T_i at answer[position]. U_1 is HMAC(P, S followed by the index), each later U
     * is HMAC(P, previous U), and all of them are XORed together. int_S holds the running U and is
     * overwritten in place; a null salt is simply skipped.
     */
    private void computeBlock(byte[] P, byte[] S, int c, byte[] iI, byte[] answer, int position) throws Exception {
        byte[] int_S = new byte[digest.getMacLength()];

        SecretKeySpec param = new SecretKeySpec(P, digest.getAlgorithm());
        digest.init(param);

        if( S != null ) digest.update(S, 0, S.length);
        digest.update(iI, 0, iI.length);

        digest.doFinal(int_S, 0);    // U_1
        System.arraycopy(int_S, 0, answer, position, int_S.length);

        // This check comes after U_1 is already written, so a zero count throws but leaves answer
        // partly filled.
        if( c == 0 ) { throw new IllegalArgumentException("iteration count must be at least 1."); }

        for( int i = 1; i < c; i++ ) {
            digest.init(param);
            digest.update(int_S, 0, int_S.length);
            digest.doFinal(int_S, 0);    // U_c

            for( int j = 0; j != int_S.length; j++ ) {
                answer[position + j] ^= int_S[j];
            }
        }
    }

    /**
     * Index 1 becomes bytes 00 00 00 01, and 258 becomes 00 00 01 02.
     */
    private void writeBigEndianInt(byte[] buffer, int i) {
        buffer[0] = (byte) (i >>> 24);
        buffer[1] = (byte) (i >>> 16);
        buffer[2] = (byte) (i >>> 8);
        buffer[3] = (byte) i;
    }

    private byte[] generateBytes(int outputLength) throws Exception {
        int hLen = digest.getMacLength();
        // Rounds up. Asking for 32 bytes with a 20-byte HMAC gives l = (32+19)/20 = 2 blocks, or
        // 40 bytes, later cut to 32. A request for 0 bytes gives no blocks.
        int l = (outputLength + hLen - 1) / hLen;
        byte[] iI = new byte[4];

        byte[] out = new byte[l * hLen];

        for( int i = 1; i <= l; i++ ) {
            writeBigEndianInt(iI, i);
            computeBlock(password, salt, iterationCount, iI, out, (i - 1) * hLen);
        }

        return out;
    }

    // derives a key of paramInt bits
    public byte[] generateDerivedKey(int paramInt) throws Exception {

        // Bits beyond a multiple of eight are dropped, so 100 bits yields 12 bytes.
        int paramInBytes = paramInt/8;
        byte[] k = generateBytes(paramInBytes);

        return Arrays.copyOf(k, paramInBytes);
    }

}
