/*
 * A backup failure with an XflagException code plus either a message or a cause; both constructors
 * pass straight to the superclass.
 */
package com.garnevo.skewer.backup;

import com.garnevo.skewer.exception.XflagException;

/**
 * A backup API or cloud storage failure; the 2xx codes name the backup cases.
 */
public class XflagBackupException extends XflagException {
    public XflagBackupException(int code, String message) {
        super(code, message);
    }

    public XflagBackupException(int code, Throwable cause) {
        super(code, cause);
    }
}
