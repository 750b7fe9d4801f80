/*
 * Builds the signed client-assertion JWT for a token request. The claim names the client as both
 * issuer and subject, carries the code verifier, a random jti and an expiry 15 minutes after now.
 * Header and claim are encoded with TextCodec and joined with a dot, that string is signed by the
 * given TokenSigner, and the signature is appended as the third dot-separated part.
 */
package com.garnevo.account.shared.jwt;

import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenHeader;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class JwtBuilder {
    private static final String TAG = "JwtBuilder";

    /**
     * 900 seconds, added to the issue time in XflagAccountClaim's constructor to give exp.
     */
    private static final int EXPIRY_SECONDS = (int) TimeUnit.MINUTES.toSeconds(15);

    public static String createTokenRequestJwt(final String codeVerifier, final String clientId, final TokenSigner signer) {
        XflagTokenHeader header = XflagTokenHeader.getDefault();

        XflagAccountClaim claim =
                new XflagAccountClaim.Builder()
                        .setIssuer(clientId)
                        .setSubject(clientId)
                        .setCodeVerifier(codeVerifier)
                        .setJwtId(true)
                        .setIssueAtNow(true)
                        .setExpiresSeconds(EXPIRY_SECONDS)
                        .build();

        try {
            TextCodec codec = new TextCodec();

            String encodedHeader = codec.encode(header.toJson());
            String encodedClaim = codec.encode(claim.toClaimJson());
            // The signature covers exactly "header.claim", the same string
            // TokenUtil.verifySignature rebuilds from a token's first two parts.
            String encodedSignature = signer.getEncodedSignature(header.getAlgorithm(), TokenUtil.join(encodedHeader, encodedClaim));
            return TokenUtil.join(encodedHeader, encodedClaim, encodedSignature);

        } catch (NoSuchAlgorithmException | InvalidKeyException ignore) {
            // An unknown algorithm or rejected key yields null instead of an exception, so callers
            // must check the result.
            return null;
        }
    }

    public static String getAssertionType() {
        return "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    }
}
