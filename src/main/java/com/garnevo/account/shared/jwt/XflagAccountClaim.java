/*
 * Holds the claims of a client-assertion token. It is built through the nested Builder and turned
 * to JSON by XflagGson.TOKEN_GSON. Its fields are package-private so the sibling type adapter can
 * read and write them directly. The Builder constructor turns flags into values: the issue time is
 * now or a given date, the expiry is derived from it, and a random UUID becomes the jti when
 * requested.
 */
package com.garnevo.account.shared.jwt;

import com.garnevo.skewer.json.XflagGson;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class XflagAccountClaim {

    String issuer;

    String subject;

    String audience;

    Date issuedAt;

    Date expiresAt;

    String codeVerifier;

    // JWT ID
    String jwtId;

    public static XflagAccountClaim fromJson(String json) {
        return XflagGson.TOKEN_GSON.fromJson(json, XflagAccountClaim.class);
    }

    /**
     * Leaves every field null; the type adapter's read starts from this.
     */
    public XflagAccountClaim() {
    }

    public XflagAccountClaim(Builder builder) {
        issuer = builder.issuer;
        subject = builder.subject;
        audience = builder.audience;
        // issueAtNow wins over any date given through setIssueAt.
        if (builder.issueAtNow) {
            issuedAt = new Date();
        } else {
            issuedAt = builder.issueAt;
        }
        // Without an issue time no expiry is set, even if expiresSeconds was given. An issuedAt of
        // 1,000,000 ms with 900 seconds gives an expiresAt of 1,900,000 ms.
        if (issuedAt != null) {
            expiresAt = new Date(issuedAt.getTime() + TimeUnit.SECONDS.toMillis(builder.expiresSeconds));
        }
        codeVerifier = builder.codeVerifier;
        // A fresh random UUID per built claim, so two builds from the same Builder differ in jti.
        if (builder.jwtId) {
            jwtId = UUID.randomUUID().toString();
        }
    }

    public String getIss() {
        return issuer;
    }

    public String getSub() {
        return subject;
    }

    public String getAud() {
        return audience;
    }

    public Date getIat() {
        return issuedAt;
    }

    public Date getExp() {
        return expiresAt;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getJwtId() {
        return jwtId;
    }

    public String toClaimJson() {
        return XflagGson.TOKEN_GSON.toJson(this);
    }

    public static class Builder {

        private String issuer;

        private String subject;

        /**
         * Kept unless setAudience replaces it; setting null drops aud from the written JSON.
         */
        private String audience = "https://api.platform.garnevo.com";

        private boolean issueAtNow;

        private Date issueAt;

        /**
         * Zero by default, which makes expiresAt equal to issuedAt.
         */
        private long expiresSeconds;

        private String codeVerifier;

        private boolean jwtId;

        public XflagAccountClaim build() {
            return new XflagAccountClaim(this);
        }

        public Builder setIssuer(String iss) {
            this.issuer = iss;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setAudience(String aud) {
            this.audience = aud;
            return this;
        }

        public Builder setCodeVerifier(String codeVerifier) {
            this.codeVerifier = codeVerifier;
            return this;
        }

        /**
         * A flag, not a value: true asks the constructor to generate the ID.
         */
        public Builder setJwtId(boolean newJwtId) {
            this.jwtId = newJwtId;
            return this;
        }

        public Builder setIssueAtNow(boolean issueAtNow) {
            this.issueAtNow = issueAtNow;
            return this;
        }

        public Builder setIssueAt(Date iat) {
            this.issueAt = iat;
            return this;
        }

        public Builder setExpiresSeconds(long expiresSeconds) {
            this.expiresSeconds = expiresSeconds;
            return this;
        }
    }
}
