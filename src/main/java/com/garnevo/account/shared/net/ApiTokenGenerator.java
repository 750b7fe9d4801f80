/*
 * A single-method interface, so a lambda can implement it; failures surface as
 * XflagTokenException.
 */
package com.garnevo.account.shared.net;

import com.garnevo.skewer.token.XflagTokenException;

/**
 * Makes the token for the `Authorization` header of one request from that request's hash.
 */
public interface ApiTokenGenerator {
    String generateToken(String requestHash) throws XflagTokenException;
}
