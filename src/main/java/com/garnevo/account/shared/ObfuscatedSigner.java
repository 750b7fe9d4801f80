/*
 * Supplies TokenSigner with a secret that is stored masked and restored only when getSecret is
 * read, so the constructor passes the masked bytes to the superclass unchanged. decodeSecret does
 * the restoring: it allocates a new array of the same length, XORs each of the first 32 positions
 * with that position's own constant, and copies any bytes after position 31 unchanged.
 */
package com.garnevo.account.shared;

import com.garnevo.skewer.token.TokenSigner;

public class ObfuscatedSigner extends TokenSigner {

    public ObfuscatedSigner(byte[] secret) {
        super(secret);
    }

    @Override
    protected byte[] getSecret() {
        // `secret` is the inherited field holding the masked bytes; it is never overwritten here,
        // so each call decodes afresh and repeated calls give equal results.
        return decodeSecret(secret);
    }

    /**
     * Restores the secret by XOR-ing its first 32 bytes with a fixed mask; the remaining bytes are copied as is.
     */
    static byte[] decodeSecret(byte[] encoded) {
        byte[] decoded = new byte[encoded.length];
        try {
            // XOR with the same constant reverses itself, so one table both masks and unmasks the
            // byte at each position; the cast keeps the low eight bits.
            decoded[0] = (byte) ((encoded[0] ^ 112) & 255);
            decoded[1] = (byte) ((encoded[1] ^ 143) & 255);
            decoded[2] = (byte) ((encoded[2] ^ 50) & 255);
            decoded[3] = (byte) ((encoded[3] ^ 120) & 255);
            decoded[4] = (byte) ((encoded[4] ^ 82) & 255);
            decoded[5] = (byte) ((encoded[5] ^ 1) & 255);
            decoded[6] = (byte) ((encoded[6] ^ 251) & 255);
            decoded[7] = (byte) ((encoded[7] ^ 31) & 255);
            decoded[8] = (byte) ((encoded[8] ^ 96) & 255);
            decoded[9] = (byte) ((encoded[9] ^ 115) & 255);
            decoded[10] = (byte) ((encoded[10] ^ 13) & 255);
            decoded[11] = (byte) ((encoded[11] ^ 220) & 255);
            decoded[12] = (byte) ((encoded[12] ^ 30) & 255);
            decoded[13] = (byte) ((encoded[13] ^ 185) & 255);
            decoded[14] = (byte) ((encoded[14] ^ 198) & 255);
            decoded[15] = (byte) ((encoded[15] ^ 218) & 255);
            decoded[16] = (byte) ((encoded[16] ^ 35) & 255);
            decoded[17] = (byte) ((encoded[17] ^ 125) & 255);
            decoded[18] = (byte) ((encoded[18] ^ 102) & 255);
            decoded[19] = (byte) ((encoded[19] ^ 177) & 255);
            decoded[20] = (byte) ((encoded[20] ^ 252) & 255);
            decoded[21] = (byte) ((encoded[21] ^ 196) & 255);
            decoded[22] = (byte) ((encoded[22] ^ 135) & 255);
            decoded[23] = (byte) ((encoded[23] ^ 156) & 255);
            decoded[24] = (byte) ((encoded[24] ^ 103) & 255);
            decoded[25] = (byte) ((encoded[25] ^ 220) & 255);
            decoded[26] = (byte) ((encoded[26] ^ 94) & 255);
            decoded[27] = (byte) ((encoded[27] ^ 188) & 255);
            decoded[28] = (byte) ((encoded[28] ^ 120) & 255);
            decoded[29] = (byte) ((encoded[29] ^ 78) & 255);
            decoded[30] = (byte) ((encoded[30] ^ 162) & 255);
            decoded[31] = (byte) ((encoded[31] ^ 5) & 255);
            // With exactly 32 bytes the copy length is zero. A shorter input throws at its first
            // missing index before reaching here, so a 10-byte input comes back with all 10 bytes
            // unmasked. A null input throws at the length read above, outside the try.
            System.arraycopy(encoded, 32, decoded, 32, encoded.length - 32);
        } catch (ArrayIndexOutOfBoundsException e) {
            // shorter input: return what has been decoded so far
        }
        return decoded;
    }

}
