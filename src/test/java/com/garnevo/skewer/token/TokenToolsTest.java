/*
 * Checks the JWT helpers: signing and verifying with TokenSigner, building the client assertion
 * used for token requests, and turning either a signed id token or delegated claim JSON into an
 * XflagAccount. Tokens are dot-joined parts encoded with TextCodec. The tests assemble them by
 * hand with one fixed key, so they can show that tampering and wrong keys fail verification. The
 * last test follows the delegated secret from the claims into a new signing key and into the API
 * token signed with that key.
 */
package com.garnevo.skewer.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnevo.account.shared.ObfuscatedSigner;
import com.garnevo.account.shared.jwt.JwtBuilder;
import com.garnevo.account.shared.jwt.TokenUtil;
import com.garnevo.skewer.account.XflagAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenToolsTest {
    private static final TextCodec CODEC = new TextCodec();
    /**
     * A fixed 32-byte key, so every test signs with the same key.
     */
    private static final byte[] KEY = "an app signing key of 32 bytes!!".getBytes();

    @Test
    public void signVerifyAndReadPayload() throws Exception {
        String token = TokenUtil.sign(XflagTokenHeader.getDefault(), "{\"sub\":\"u1\"}", KEY);
        String[] parts = token.split("\\.");
        // The default header writes typ before alg.
        assertEquals("{\"typ\":\"JWT\",\"alg\":\"HS256\"}", CODEC.decodeToString(parts[0]));
        assertEquals("{\"sub\":\"u1\"}", TokenUtil.getPayload(token));
        assertTrue(TokenUtil.verifySignature(token, new TokenSigner(KEY)));
        assertFalse(TokenUtil.verifySignature(token, new TokenSigner("another key".getBytes())));
        // Putting another payload under the original signature fails verification, and so does
        // dropping the signature part.
        assertFalse(TokenUtil.verifySignature(parts[0] + "." + CODEC.encode("{\"sub\":\"u2\"}") + "." + parts[2],
                new TokenSigner(KEY)));
        assertFalse(TokenUtil.verifySignature(parts[0] + "." + parts[1], new TokenSigner(KEY)));
    }

    @Test
    public void tokenRequestJwtIsSignedClientAssertion() throws Exception {
        TokenSigner signer = new ObfuscatedSigner(KEY);
        // The result is a client assertion: iss and sub both carry the client id, and
        // code_verifier carries the verifier.
        String jwt = JwtBuilder.createTokenRequestJwt("verifier-1", "client-1", signer);
        assertTrue(TokenUtil.verifySignature(jwt, signer));
        JSONObject claims = new JSONObject(TokenUtil.getPayload(jwt));
        assertEquals("client-1", claims.getString("iss"));
        assertEquals("client-1", claims.getString("sub"));
        assertEquals("verifier-1", claims.getString("code_verifier"));
        assertEquals("https://api.platform.garnevo.com", claims.getString("aud"));
        // jti is 36 characters long, and the token lives 900 seconds past iat.
        assertEquals(36, claims.getString("jti").length());
        assertEquals(claims.getLong("iat") + 900, claims.getLong("exp"));
    }

    @Test
    public void accountFromSignedTokenAndDelegatedJson() throws Exception {
        TokenSigner signer = new ObfuscatedSigner(KEY);
        byte[] delegate = {1, 2, 3};
        String claims = "{\"iss\":\"platform\",\"aud\":\"client-1\",\"sub\":\"user-1\",\"iat\":1700000000,"
                + "\"exp\":1700003600,\"jti\":\"jti-1\",\"token_id\":\"tid-1\",\"token_secret\":\""
                + CODEC.encode(delegate) + "\",\"login_email\":\"a@b.example\"}";
        // The token is built part by part: the encoded header and claims are joined, then the
        // signer's signature over that joined text is appended.
        String plain = TokenUtil.join(CODEC.encode(XflagTokenHeader.getDefault().toJson()), CODEC.encode(claims));
        String token = TokenUtil.join(plain, signer.getEncodedSignature(SignatureAlgorithm.HS256, plain));

        XflagAccount account = XflagAccount.fromToken(token, signer);
        assertEquals("user-1", account.getUserId());
        assertEquals("client-1", account.getClientId());
        assertEquals("tid-1", account.getTokenId());
        assertEquals("a@b.example", account.getLoginEmail());
        // exp is in seconds and getExpireAt in milliseconds, so 1700003600 becomes 1700003600000.
        assertEquals(1700003600000L, account.getExpireAt().getTime());
        try {
            // A plain TokenSigner with the same key rejects the token with code 101, so the two
            // signers produce different signatures from one key.
            XflagAccount.fromToken(token, new TokenSigner(KEY));
            fail("a token signed with another key was accepted");
        } catch (XflagTokenException e) {
            assertEquals(101, e.getCode());
        }

        TokenSigner plainSigner = new TokenSigner(KEY);
        // From delegated JSON, the given client id becomes the account's client id, the claims'
        // aud becomes its issuer, and jti becomes its token id.
        XflagAccount delegated = XflagAccount.fromDelegatedTokenJson("game-2", claims, plainSigner);
        assertEquals("game-2", delegated.getClientId());
        assertEquals("client-1", delegated.getIssuer());
        assertEquals("user-1", delegated.getUserId());
        assertEquals("jti-1", delegated.getTokenId());
        // The delegated secret is the decoded token_secret followed by the signer's key: 3 bytes
        // plus 32, so 35 bytes, encoded again.
        byte[] expected = new byte[3 + KEY.length];
        System.arraycopy(delegate, 0, expected, 0, 3);
        System.arraycopy(KEY, 0, expected, 3, KEY.length);
        assertEquals(CODEC.encode(expected), plainSigner.createDelegatedTokenSecret(CODEC.encode(delegate)));

        String apiToken = delegated.generateToken("hash-1");
        // The API token verifies only with that combined secret, and its claims name the game as
        // issuer and the original iss as origin_client_id.
        assertTrue(TokenUtil.verifySignature(apiToken, new TokenSigner(expected)));
        JSONObject apiClaims = new JSONObject(TokenUtil.getPayload(apiToken));
        assertEquals("game-2", apiClaims.getString("iss"));
        assertEquals("platform", apiClaims.getString("origin_client_id"));
        assertEquals("hash-1", apiClaims.getString("request_hash"));
    }
}
