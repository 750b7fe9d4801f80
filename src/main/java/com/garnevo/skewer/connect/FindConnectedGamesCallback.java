/*
 * Success receives the array of connected games; failures arrive through the inherited exception
 * callback.
 */
package com.garnevo.skewer.connect;

import com.garnevo.skewer.connect.entity.ConnectedGame;
import com.garnevo.skewer.util.XflagExceptionCallback;

public interface FindConnectedGamesCallback extends XflagExceptionCallback {
    void onSuccess(ConnectedGame[] games);
}
