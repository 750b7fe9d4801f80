/*
 * An exception whose int code every constructor sets and nothing changes afterwards; the four
 * constructors mirror Exception's no-message, message, message-plus-cause and cause forms.
 */
package com.garnevo.skewer.exception;

/**
 * An SDK failure that carries a numeric error code for the caller (and Unity) to act on.
 */
public class XflagException extends Exception {
    private final int code;

    /**
     * With no message, getMessage returns null, so only the code describes the failure.
     */
    public XflagException(int code) {
        this.code = code;
    }

    public XflagException(int code, String message) {
        super(message);
        this.code = code;
    }

    public XflagException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public XflagException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
