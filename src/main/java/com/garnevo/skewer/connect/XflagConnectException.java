/*
 * Exception carrying a numeric connect error code, built either directly or from an error response
 * body. For a body, ApiErrorEntity parses it using the nested mapper, which turns the server's
 * error string into a code through the enum table. The factory then picks the message from the
 * parsed entity.
 */
package com.garnevo.skewer.connect;

import okhttp3.ResponseBody;

import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.net.ApiErrorEntity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class XflagConnectException extends XflagException {
    private static final String TAG = "XflagConnectException";

    /**
     * Source-only annotation that marks int parameters as connect error codes; it performs no
     * check at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectErrorCode {}

    static private class ErrorMessageMapper implements ApiErrorEntity.Message2Code {
        @Override
        public int fromString(String error) {
            return ConnectErrorKind.fromMessage(error).code;
        }
    }
    /**
     * Known server error strings with their codes; lookup compares each message by exact equality.
     */
    private enum ConnectErrorKind {
        not_connected(301, "not_connected"),
        session_expired(302, "session_expired"),
        id_token_expired(303, "id_token_expired"),
        duplicate_game_user_id(304, "duplicate_game_user_id"),

        // no error message in the response
        invalid_response(3, null),
        /**
         * Code 305 is also what the callback uses for 5xx responses, so unmatched messages and
         * server errors both report 305.
         */
        unknown(305, "");

        private final int code;
        private final String message;

        ConnectErrorKind(int code, String message) {
            this.code = code;
            this.message = message;
        }

        static ConnectErrorKind fromMessage(String errorMessage) {
            if (errorMessage == null) {
                return ConnectErrorKind.invalid_response;
            }

            // Matching uses equals, so any difference in case or spacing falls through to unknown;
            // invalid_response's null message never matches here because null was handled above.
            for (ConnectErrorKind errorKind : ConnectErrorKind.values()) {
                if (errorMessage.equals(errorKind.message)) {
                    return errorKind;
                }
            }

            return ConnectErrorKind.unknown;
        }
    }

    public static XflagConnectException fromErrorResponse(ResponseBody response) {
        ApiErrorEntity errorEntity = ApiErrorEntity.fromResponse(response, new ErrorMessageMapper());
        if (errorEntity.isHandleError()) {
            return new XflagConnectException(errorEntity.code, errorEntity.cause);
        }

        // Code 3 is what the mapper yields for a null error string, so in that case the message is
        // prefixed with "cannot parse response: " followed by the entity's error field instead of
        // its description.
        if (errorEntity.code == 3) {
            return new XflagConnectException(
                    errorEntity.code, "cannot parse response: " + errorEntity.error
            );
        }

        return new XflagConnectException(errorEntity.code, errorEntity.description);
    }

    public XflagConnectException(@ConnectErrorCode int code) {
        super(code);
    }

    public XflagConnectException(@ConnectErrorCode int code, String localizedMessage) {
        super(code, localizedMessage);
    }

    public XflagConnectException(@ConnectErrorCode int code, String localizedMessage, Throwable cause) {
        super(code, localizedMessage, cause);
    }

    public XflagConnectException(@ConnectErrorCode int code, Throwable cause) {
        super(code, cause);
    }
}
