package com.milerel.kclientlibv40;

public class Pbkdf2KeyGenerator extends org.a.a.f {

    private org.a.a.e    digest = null;

    public Pbkdf2KeyGenerator() {
        digest = new org.a.a.b.a_2( new org.a.a.a.b() );
    }

    public Pbkdf2KeyGenerator(org.a.a.e digest) {
        this.digest = digest;
    }

    /**
     * Writes one hLen-byte block at position: the first digest output, then XORs in each of the
     * next c-1 outputs, each fed the previous one. A c of 0 is rejected after the first output is
     * written.
     */
    private void computeBlock(byte[] P, byte[] S, int c, byte[] iI, byte[] answer, int position) {
        byte[] int_S = new byte[digest.a()];

        org.a.a.c.a_2 param = new org.a.a.c.a_2(P);
        digest.a(param);

        if( S != null ) digest.a(S, 0, S.length);
        digest.a(iI, 0, iI.length);

        digest.a(int_S, 0);    // U_1
        System.arraycopy(int_S, 0, answer, position, int_S.length);

        if( c == 0 ) { throw new IllegalArgumentException("iteration count must be at least 1."); }

        for( int i = 1; i < c; i++ ) {
            digest.a(param);
            digest.a(int_S, 0, int_S.length);
            digest.a(int_S, 0);    // U_c

            for( int j = 0; j != int_S.length; j++ ) {
                answer[position + j] ^= int_S[j];
            }
        }
    }

    private void writeBigEndianInt(byte[] buffer, int i) {
        buffer[0] = (byte) (i >>> 24);
        buffer[1] = (byte) (i >>> 16);
        buffer[2] = (byte) (i >>> 8);
        buffer[3] = (byte) i;
    }

    /**
     * Rounds up to whole blocks, numbered from 1. E.g. 32 bytes with hLen 20 gives l=2 and a
     * 40-byte buffer.
     */
    private byte[] generateBytes(int outputLength) {
        int hLen = digest.a();
        int l = (outputLength + hLen - 1) / hLen;
        byte[] iI = new byte[4];

        byte[] out = new byte[l * hLen];

        for( int i = 1; i <= l; i++ ) {
            writeBigEndianInt(iI, i);
            computeBlock(a, b, c, iI, out, (i - 1) * hLen);
        }

        return out;
    }

    // derives a key of paramInt bits
    public org.a.a.a_2 a(int paramInt) {

        // Bits that don't fill a byte are dropped, e.g. 100 bits give 12 bytes. Only that many
        // bytes of the generated buffer are used.
        int paramInBytes = paramInt/8;
        byte[] k = generateBytes(paramInBytes);

        return new org.a.a.c.a_2(k, 0, paramInBytes);
    }

    public org.a.a.a_2 b(int paramInt) {

        return a(paramInt);
    }

}
