/*
 * Checked wrapper that only carries the cause of a failed user-token read.
 */
package com.garnevo.account.shared.exception;

/**
 * The user token could not be read (its payload lacks a key the API token needs).
 */
public class UserTokenException extends Exception {
    public UserTokenException(Throwable cause) {
        super(cause);
    }
}
