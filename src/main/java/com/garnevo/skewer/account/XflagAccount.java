/*
 * Models the claims of an account token and turns them into per-request tokens. An account is
 * built by verifying and parsing a signed token, by parsing stored JSON, or by deriving a
 * delegated account for another client from a parent's JSON. toJson writes it back with the same
 * Gson instance. generateToken then signs a short-lived claim with the decoded token secret for
 * each API request.
 */
package com.garnevo.skewer.account;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.garnevo.account.shared.jwt.TokenUtil;
import com.garnevo.account.shared.net.ApiTokenGenerator;
import com.garnevo.skewer.json.XflagGson;
import com.garnevo.skewer.token.ApiTokenClaim;
import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.token.XflagTokenHeader;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@Keep
public class XflagAccount implements ApiTokenGenerator {
    private static final String ISSUER_NAME = "iss";
    private static final String SUBJECT_NAME = "sub";
    private static final String AUDIENCE_NAME = "aud";
    private static final String ISSUE_AT_NAME = "iat";
    private static final String EXPIRATION_NAME = "exp";
    private static final String JWT_ID_NAME = "jti";
    /**
     * Fifteen minutes, so EXPIRE_SECONDS is 900; each generated request token carries this
     * lifetime.
     */
    private static final int EXPIRE_SECONDS = (int) TimeUnit.MINUTES.toSeconds(15L);

    /**
     * The annotated fields use the JWT claim names iss, aud, iat, exp, sub and jti as their JSON
     * keys.
     */
    @SerializedName(ISSUER_NAME)
    public String issuer;

    @SerializedName(AUDIENCE_NAME)
    String clientId;

    @SerializedName(ISSUE_AT_NAME)
    Date issuedAt;

    @SerializedName(EXPIRATION_NAME)
    Date expireAt;

    String[] scopes;

    String tokenId;

    String tokenSecret;

    @SerializedName(SUBJECT_NAME)
    String userId;

    String loginEmail;

    String loginPhoneNumber;

    String originClientId;

    @SerializedName(JWT_ID_NAME)
    String jwtId;

    /**
     * Parses only after the signature check passes; a mismatch throws code 101 instead of
     * returning null.
     */
    public static XflagAccount fromToken(String token, TokenSigner signer) throws XflagTokenException {
        XflagAccount res = null;
        if (TokenUtil.verifySignature(token, signer)) {
            String json = TokenUtil.getPayload(token);
            res = fromJson(json);
        } else {
            throw new XflagTokenException(101, "signature not match");
        }
        return res;
    }

    public static XflagAccount fromJson(String json) {
        return XflagGson.TOKEN_GSON.fromJson(json, XflagAccount.class);
    }

    /**
     * Maps the parent's claims into a new account. The given client id becomes the audience, the
     * parent's audience becomes the issuer, and the parent's issuer becomes the origin client id.
     * The parent's jwt id serves as both token id and jwt id, and the secret is derived by the
     * signer. Dates, scopes and login contacts stay null.
     */
    public static XflagAccount fromDelegatedTokenJson(String clientId, String json, TokenSigner signer) {
        XflagAccount parent = XflagGson.TOKEN_GSON.fromJson(json, XflagAccount.class);
        XflagAccount token = new XflagAccount();
        token.clientId = clientId;
        token.issuer = parent.clientId;
        token.userId = parent.userId;
        token.originClientId = parent.issuer;
        token.tokenId = parent.jwtId;

        token.tokenSecret = signer.createDelegatedTokenSecret(parent.tokenSecret);
        token.jwtId = parent.jwtId;

        return token;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getClientId() {
        return clientId;
    }

    public Date getIssuedAt() {
        return issuedAt;
    }

    public Date getExpireAt() {
        return expireAt;
    }

    public String[] getScopes() {
        return scopes;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getUserId() {
        return userId;
    }

    public String getLoginEmail() {
        return loginEmail;
    }

    public String getLoginPhoneNumber() {
        return loginPhoneNumber;
    }

    /**
     * Package-private: only code in this package can read the secret.
     */
    String getTokenSecret() {
        return tokenSecret;
    }

    public String toJson() {
        return XflagGson.TOKEN_GSON.toJson(this);
    }

    @Override
    public String generateToken(String requestHash) throws XflagTokenException {
        return TokenUtil.sign(
                XflagTokenHeader.getDefault(),
                new ApiTokenClaim.Builder()
                        .setIssuer(clientId)
                        .setSubject(userId)
                        .setRequestHash(requestHash)
                        .setTokenId(tokenId)
                        .setIssueAtNow(true)
                        .setExpiresSeconds(EXPIRE_SECONDS)
                        .setOriginClientId(originClientId)
                        .build()
                        .toClaimJson(),
                new TextCodec().decode(tokenSecret)
        );
    }
}
