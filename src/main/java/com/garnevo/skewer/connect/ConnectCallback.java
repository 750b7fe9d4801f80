/*
 * Success of a connect call reports the game id and the game user id.
 */
package com.garnevo.skewer.connect;

import com.garnevo.skewer.util.XflagExceptionCallback;

public interface ConnectCallback extends XflagExceptionCallback {
    void onSuccess(String gameId, String gameUserId);
}
