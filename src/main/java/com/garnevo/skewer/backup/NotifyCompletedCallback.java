/*
 * Callback for a backup notify call: onSuccess gets the user id, and onFail gets the
 * XflagException.
 */
package com.garnevo.skewer.backup;

import com.garnevo.skewer.util.XflagExceptionCallback;

public interface NotifyCompletedCallback extends XflagExceptionCallback {
    /**
     * Receives the user id the notify response carries.
     */
    void onSuccess(String userId);
}
