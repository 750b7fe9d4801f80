/*
 * Signs and verifies token text with a shared secret. The HMAC work goes to SignatureAlgorithm and
 * the Base64 work to TextCodec. Every operation reads the key through getSecret, so a subclass
 * overriding it changes the key used for signing, verifying and delegation alike.
 */
package com.garnevo.skewer.token;

import android.support.annotation.Keep;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

@Keep
public class TokenSigner {
    /**
     * Holds the caller's array itself, so later changes to that array change the key.
     */
    protected final byte[] secret;
    private final TextCodec codec;

    public TokenSigner(byte[] secret) {
        this(secret, new TextCodec());
    }

    public TokenSigner(byte[] secret, TextCodec decoder) {
        this.secret = secret;
        this.codec = decoder;
    }

    public String getEncodedSignature(SignatureAlgorithm signatureAlgorithm, String message)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] signature = getSignature(signatureAlgorithm, message);
        return codec.encode(signature);
    }

    public byte[] getSignature(SignatureAlgorithm signatureAlgorithm, String message)
            throws InvalidKeyException, NoSuchAlgorithmException {
        return signatureAlgorithm.sign(message, getSecret());
    }

    public boolean verify(SignatureAlgorithm signatureAlgorithm, String message, byte[] signature) {
        return signatureAlgorithm.verify(message, signature, getSecret());
    }

    /**
     * The encoded signature must be URL-safe Base64 without padding, the same form
     * getEncodedSignature produces.
     */
    public boolean verify(SignatureAlgorithm signatureAlgorithm, String message, String encodedSignature) {
        byte[] signature = codec.decode(encodedSignature);
        return verify(signatureAlgorithm, message, signature);
    }

    protected byte[] getSecret() {
        return this.secret;
    }

    public String createDelegatedTokenSecret(String encodedDelegate) {
        // base64 decode only delegate
        byte[] delegate = this.codec.decode(encodedDelegate);
        byte[] currentSecret = this.getSecret();
        // concat BYTE[delegate] + BYTE[secret]
        ByteBuffer buffer = ByteBuffer.allocate(delegate.length + currentSecret.length);
        buffer.put(delegate);
        buffer.put(currentSecret);
        // base64 encode
        return this.codec.encode(buffer.array());
    }
}
