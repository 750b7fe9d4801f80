/*
 * Builds the claim set of a signed API token and turns it into JSON. Callers fill a Builder, and
 * its build() resolves the issue time and derives the expiry from it. The claim object then only
 * exposes its values through getters and toClaimJson(). The fields are package-private so the Gson
 * adapter in the same package can write and fill them directly, and the no-argument constructor
 * exists for that adapter's read path.
 */
package com.garnevo.skewer.token;

import com.garnevo.skewer.json.XflagGson;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ApiTokenClaim {
    /**
     * JSON key names shared with the type adapter, which writes keys and matches them using these
     * exact strings.
     */
    static final String ISS = "iss";
    static final String SUB = "sub";
    static final String AUD = "aud";
    static final String IAT = "iat";
    static final String EXP = "exp";
    static final String REQUEST_HASH = "request_hash";
    static final String TOKEN_ID = "token_id";
    static final String ORIGIN_CLIENT_ID = "origin_client_id";

    String issuer;
    String subject;
    String audience;
    Date issuedAt;
    Date expiresAt;
    String requestHash;
    String tokenId;
    String originClientId;

    /**
     * Leaves every field null, audience included, because the builder's default audience is not
     * applied here.
     */
    ApiTokenClaim() {
    }

    private ApiTokenClaim(Builder builder) {
        this.issuer = builder.issuer;
        this.subject = builder.subject;
        this.audience = builder.audience;
        // issueAtNow takes precedence over any date given to setIssueAt.
        if (builder.issueAtNow) {
            this.issuedAt = new Date();
        } else {
            this.issuedAt = builder.issueAt;
        }
        // Expiry exists only when an issue time does; with neither issueAtNow nor issueAt set,
        // both stay null. For example, an issuedAt of 1,000,000 ms and expiresSeconds of 3600 give
        // 1,000,000 + 3,600,000 = 4,600,000 ms. With expiresSeconds left at 0, the expiry equals
        // the issue time.
        if (this.issuedAt != null) {
            long expirationTimestamp = this.issuedAt.getTime() +
                    TimeUnit.SECONDS.toMillis(builder.expiresSeconds);
            this.expiresAt = new Date(expirationTimestamp);
        }
        this.requestHash = builder.requestHash;
        this.tokenId = builder.tokenId;
        this.originClientId = builder.originClientId;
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

    public String getRequestHash() {
        return requestHash;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String toClaimJson() {
        return XflagGson.TOKEN_GSON.toJson(this);
    }

    public static class Builder {
        private String issuer;
        private String subject;
        private String audience = "https://api.platform.garnevo.com";
        private boolean issueAtNow;
        private Date issueAt;
        private long expiresSeconds;
        private String requestHash;
        private String tokenId;
        private String originClientId;

        /**
         * Copies every setting into a fresh builder, so a configured builder can serve as a
         * template that later setter calls on the copy don't alter. The issueAt Date object itself
         * is shared, not copied.
         */
        public Builder newBuilder() {
            Builder builder = new Builder();
            builder.issuer = this.issuer;
            builder.subject = this.subject;
            builder.audience = this.audience;
            builder.issueAtNow = this.issueAtNow;
            builder.issueAt = this.issueAt;
            builder.expiresSeconds = this.expiresSeconds;
            builder.requestHash = this.requestHash;
            builder.tokenId = this.tokenId;
            builder.originClientId = this.originClientId;
            return builder;
        }

        public ApiTokenClaim build() {
            return new ApiTokenClaim(this);
        }

        public Builder setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setIssueAtNow(boolean issueAtNow) {
            this.issueAtNow = issueAtNow;
            return this;
        }

        public Builder setIssueAt(Date issueAt) {
            this.issueAt = issueAt;
            return this;
        }

        public Builder setExpiresSeconds(long expiresSeconds) {
            this.expiresSeconds = expiresSeconds;
            return this;
        }

        public Builder setRequestHash(String requestHash) {
            this.requestHash = requestHash;
            return this;
        }

        public Builder setTokenId(String tokenId) {
            this.tokenId = tokenId;
            return this;
        }

        public Builder setOriginClientId(String originClientId) {
            this.originClientId = originClientId;
            return this;
        }
    }
}
