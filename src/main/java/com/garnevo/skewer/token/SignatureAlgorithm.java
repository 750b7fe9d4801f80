/*
 * Names the HMAC algorithm a token may use and computes or checks HMAC values with it. The single
 * constant HS256 ties the short name used in token headers to the JCA Mac name and a digest name.
 * sign and verify each create a new Mac per call, so no Mac state is shared between calls.
 */
package com.garnevo.skewer.token;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public enum SignatureAlgorithm {
    HS256 ("HmacSHA256", "HS256", "SHA-256");

    private final String algorithmName;
    private final String shortName;
    private final String hashAlgorithmName;

    SignatureAlgorithm(String algorithmName, String shortName, String hashAlgorithmName) {
        this.algorithmName = algorithmName;
        this.shortName = shortName;

        this.hashAlgorithmName = hashAlgorithmName;
    }

    /**
     * Does a linear, case-sensitive match on the short name. Any unmatched or null name, such as
     * "hs256", throws NoSuchAlgorithmException.
     */
    public static SignatureAlgorithm fromShortName (String shortName)
            throws NoSuchAlgorithmException {
        for (SignatureAlgorithm signatureAlgorithm : SignatureAlgorithm.values()) {
            if (signatureAlgorithm.shortName.equals(shortName))
                return signatureAlgorithm;
        }
        throw new NoSuchAlgorithmException("No provider found for " + shortName);
    }

    public String getName() {
        return algorithmName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getHashAlgorithmName() {
        return hashAlgorithmName;
    }

    public byte[] sign(String data, byte[] secret)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(algorithmName);
        mac.init(new SecretKeySpec(secret, algorithmName));
        return mac.doFinal(data.getBytes());
    }
    
    public boolean verify(String data, byte[] signature, byte[] secret) {
        try {
            Mac mac = Mac.getInstance(algorithmName);
            mac.init(new SecretKeySpec(secret, algorithmName));
            byte[] computed = mac.doFinal(data.getBytes());
            // isEqual compares every byte without stopping at the first mismatch; a signature of a
            // different length gives false.
            return MessageDigest.isEqual(computed, signature);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
