/*
 * Success of a disconnect reports the id of the disconnected game.
 */
package com.garnevo.skewer.connect;

import com.garnevo.skewer.util.XflagExceptionCallback;

public interface DisconnectCallback extends XflagExceptionCallback {
    void onSuccess(String gameId);
}
