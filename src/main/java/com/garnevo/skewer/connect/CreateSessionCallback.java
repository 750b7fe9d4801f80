/*
 * Success of creating a session hands back a single code string.
 */
package com.garnevo.skewer.connect;

import com.garnevo.skewer.util.XflagExceptionCallback;

public interface CreateSessionCallback extends XflagExceptionCallback {
    void onSuccess(String code);
}
