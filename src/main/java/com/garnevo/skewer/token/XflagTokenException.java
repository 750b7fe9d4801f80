/*
 * Carries token-related API errors as an integer error code plus a message or cause.
 * fromErrorResponse parses an error body through ApiErrorEntity. It hands ApiErrorEntity a mapper
 * that turns the server's error description into a code via TokenErrorKind, then picks the message
 * from the parsed entity.
 */
package com.garnevo.skewer.token;

import okhttp3.ResponseBody;

import android.support.annotation.Keep;

import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.net.ApiErrorEntity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class XflagTokenException extends XflagException {
    public XflagTokenException(@AuthErrorCode int errorCode) {
        super(errorCode);
    }

    public XflagTokenException(@AuthErrorCode int errorCode, String msg) {
        super(errorCode, msg);
    }

    public XflagTokenException(@AuthErrorCode int errorCode, String msg, Throwable cause) {
        super(errorCode, msg, cause);
    }

    public XflagTokenException(@AuthErrorCode int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * Several descriptions share a code: token_required, forbidden and invalid_client all map to
     * 102, and both fallback kinds map to 3.
     */
    private enum TokenErrorKind {
        invalid_token (101, "invalid_token"),
        invalid_user (104, "invalid_user"),
        token_expired (105, "token_expired"),
        token_required (102, "token_required"),
        forbidden (102, "forbidden"),
        invalid_client (102, "invalid_client"),

        invalid_response (3, null),
        unknown (3, "");

        private final int code;
        private final String description;

        TokenErrorKind(@AuthErrorCode int code, String description) {
            this.code = code;
            this.description = description;
        }

        static TokenErrorKind fromDescription(String description) {
            // A missing description yields invalid_response; any other unmatched text, the empty
            // string included, yields unknown. For example, "token_expired" returns the kind with
            // code 105, while "expired" returns unknown with 3.
            if (description == null) {
                return invalid_response;
            }
            for (TokenErrorKind el : values()) {
                if (description.equals(el.description)) {
                    return el;
                }
            }
            return unknown;
        }
    }

    public static XflagTokenException fromErrorResponse(ResponseBody response) {
        ApiErrorEntity entity =
                ApiErrorEntity.fromResponse(response, new ApiErrorCodeMapper());
        // There are three cases. When isHandleError is true, the exception wraps entity.cause.
        // Code 102 gets a message joining the error and description fields, and every other code
        // uses the description alone.
        if (entity.isHandleError()) {
            return new XflagTokenException(entity.code, entity.cause);
        } else if (entity.code == 102) {
            return new XflagTokenException(entity.code, "error: " + entity.error + " description: " + entity.description);
        } else {
            return new XflagTokenException(entity.code, entity.description);
        }
    }

    private static class ApiErrorCodeMapper implements ApiErrorEntity.Message2Code {
        @Override
        public int fromString(String rawDescription) {
            return TokenErrorKind.fromDescription(rawDescription).code;
        }
    }

    /**
     * Source-only marker on code parameters; it is dropped at compile time and enforces nothing at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AuthErrorCode {
    }
}
