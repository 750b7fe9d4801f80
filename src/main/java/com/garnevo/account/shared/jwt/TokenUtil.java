/*
 * Helpers for dot-separated three-part tokens. sign encodes header and claim JSON, signs
 * "header.claim" with the header's algorithm and a raw secret, and appends the encoded signature.
 * getPayload decodes the middle part, and verifySignature re-checks a token through a TokenSigner.
 * join and split both use ".", so the pieces join makes are the ones split finds.
 */
package com.garnevo.account.shared.jwt;

import android.text.TextUtils;

import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.token.XflagTokenHeader;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class TokenUtil {

    /**
     * One codec instance shared by every static method here.
     */
    private static final TextCodec CODEC = new TextCodec();

    private TokenUtil() {}

    public static String sign(XflagTokenHeader header, String json, byte[] secret) throws XflagTokenException {
        try {
            String plain = join(CODEC.encode(header.toJson()), CODEC.encode(json));
            byte[] signature = header.getAlgorithm().sign(plain, secret);
            return join(plain, CODEC.encode(signature));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Algorithm or key failures surface as XflagTokenException, which AuthInterceptor
            // catches to send the request without a header.
            throw new XflagTokenException(123, e);
        }
    }

    public static String join(String header, String claim, String signature) {
        return TextUtils.join(".", new String[] {header, claim, signature});
    }

    public static String join(String header, String claim) {
        return TextUtils.join(".", new String[] {header, claim});
    }

    /**
     * Gets payload.
     * @param token must not be null.
     */
    public static String getPayload(String token) {
        String[] splitToken = split(token);
        // A token with no dot splits into one element, so index 1 throws
        // ArrayIndexOutOfBoundsException; a two-part unsigned token still returns its payload.
        return CODEC.decodeToString(splitToken[1]);
    }

    public static boolean verifySignature(String token, TokenSigner signer) {
        // to return false when exception was thrown.
        boolean result = false;

        try {
            String[] splitToken = split(token);
            // Tokens with any other number of parts are rejected without calling the signer; the
            // algorithm is read from the token's own header.
            if (splitToken.length == 3) {
                result = signer.verify(XflagTokenHeader.fromEncodedJson(CODEC, splitToken[0]).getAlgorithm(),
                        TokenUtil.join(splitToken[0], splitToken[1]),
                        splitToken[2]);
            }
        } catch (Exception ignore) {
            // noop
        }

        return result;
    }

    private static String[] split(String token) {
        // The separator is a regular expression, hence the escaped dot.
        return TextUtils.split(token, "\\.");
    }
}
