/*
 * The single failure method that every SDK callback inherits, so one handler type can take any of
 * them.
 */
package com.garnevo.skewer.util;

import com.garnevo.skewer.exception.XflagException;

/**
 * Failure half shared by the SDK's callbacks; each sub-interface adds its own onSuccess.
 */
public interface XflagExceptionCallback {
    void onFail(XflagException e);
}
