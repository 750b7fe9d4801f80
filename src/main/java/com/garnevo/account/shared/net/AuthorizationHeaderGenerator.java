/*
 * Builds per-request API tokens from a user token. The constructor reads the user token's payload
 * once: its aud becomes the issuer, its sub and token_id go into a claim builder, and its
 * token_secret is kept as the signing key. Each generateToken call then derives a claim from that
 * builder with the current time, a 15-minute expiry and the request hash. It serialises the claim
 * and signs it through TokenUtil.sign with the decoded secret.
 */
package com.garnevo.account.shared.net;

import android.support.annotation.Keep;

import com.garnevo.account.shared.exception.UserTokenException;
import com.garnevo.account.shared.jwt.TokenUtil;
import com.garnevo.skewer.token.ApiTokenClaim;
import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.token.XflagTokenHeader;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates `Authorization` request header
 */
@Keep
public class AuthorizationHeaderGenerator implements ApiTokenGenerator {

    private static final String TAG = AuthorizationHeaderGenerator.class.getSimpleName();

    private static final long EXP_TIME = TimeUnit.MINUTES.toSeconds(15);

    private static final String AUDIENCE = "aud";
    private static final String SUBJECT = "sub";
    private static final String USER_TOKEN_ID = "token_id";
    private static final String TOKEN_SECRET = "token_secret";

    /**
     * Kept in its codec-encoded text form and decoded on every generateToken call.
     */
    private final String tokenSec;

    /**
     * When set, now() returns it, which fixes iat and so exp.
     */
    Date dummyDate;

    TextCodec codec = new TextCodec();

    private ApiTokenClaim.Builder builder = new ApiTokenClaim.Builder();

    public static AuthorizationHeaderGenerator getInstance(String userToken) throws UserTokenException {
        return new AuthorizationHeaderGenerator(userToken);
    }

    /*package*/
    AuthorizationHeaderGenerator(String userToken) throws UserTokenException {
        try {
            // A missing key, or a payload that is not a JSON object, raises JSONException. That is
            // rethrown as UserTokenException, so no partly built generator is returned.
            JSONObject payload = new JSONObject(TokenUtil.getPayload(userToken));

            // The user token's audience becomes the issuer of each API token.
            builder.setIssuer(payload.getString(AUDIENCE))
                    .setSubject(payload.getString(SUBJECT))
                    .setTokenId(payload.getString(USER_TOKEN_ID));
            tokenSec = payload.getString(TOKEN_SECRET);
        } catch (JSONException e) {
            throw new UserTokenException(e);
        }
    }

    @Override
    public String generateToken(String requestHash) throws XflagTokenException {
        // Signing failures arrive as XflagTokenException, which AuthInterceptor catches.
        return TokenUtil.sign(XflagTokenHeader.getDefault(), getApiTokenClaims(requestHash), codec.decode(tokenSec));
    }

    String getApiTokenClaims(String requestHash) {
        // Each token gets its own iat, a 900-second expiry and the request hash, added to the
        // issuer, subject and token id taken from the user token.
        ApiTokenClaim claim = builder.newBuilder()
                .setIssueAt(now())
                .setExpiresSeconds(EXP_TIME)
                .setRequestHash(requestHash)
                .build();

        return claim.toClaimJson();
    }

    Date now() {
        if (dummyDate != null) {
            return dummyDate;
        }

        return new Date();
    }
}
