package com.garnevo.skewer.connect;

import android.support.annotation.Keep;

import c.b_2;
import c.l;

import com.garnevo.skewer.connect.entity.ConnectedGame;
import com.garnevo.skewer.connect.entity.ConnectedGameList;
import com.garnevo.skewer.connect.entity.DisconnectGame;
import com.garnevo.skewer.connect.entity.Session;
import com.garnevo.skewer.net.HttpClientProvider;

/**
 * api to connect user account to game account
 */
@Keep
public class Connect {

    /**
     * A new ConnectApi is built for every call, so Environment.getApiEndpoint() is read again each
     * time.
     */
    private ConnectApi buildApiClient() {
        return new ConnectApi.Builder(HttpClientProvider.getSharedHttpClient())
                .build();
    }

    /**
     * Create session code to specific one user.
     * 
     * @param gameId game id used to identify your game.
     * @param callback callback to be notified server call result.
     */
    public void createSession(String gameId, final CreateSessionCallback callback) {
        // Only success is handled here; ConnectApiCallback sends every failure to callback.onFail.
        buildApiClient()
                .createSession(gameId)
                .a(new ConnectApiCallback<Session>(callback) {
                    @Override
                    public void onSuccess(b_2<Session> call, l<Session> response) {
                        callback.onSuccess(response.c().getCode());
                    }
                });
    }

    /**
     * Connect user account to game account
     *
     * @param idToken id token to identifier game account to be connected.
     * @param callback callback to be notified server call result.
     */
    public void connect(String idToken, boolean forceUpdate, final ConnectCallback callback) {
        // forceUpdate is passed unchanged as the force_update parameter.
        buildApiClient()
                .connect(idToken, forceUpdate)
                .a(new ConnectApiCallback<ConnectedGame>(callback) {
                    @Override
                    public void onSuccess(b_2<ConnectedGame> call, l<ConnectedGame> response) {
                        callback.onSuccess(response.c().getGameId(), response.c().getGameUserId());
                    }
                });
    }

    /**
     * Disconnect user account to game account
     *
     * @param gameId game account id to be disconnected.
     * @param callback callback to be notified server call result.
     */
    public void disconnect(String gameId, final DisconnectCallback callback) {
        buildApiClient()
                .disconnect(gameId)
                .a(new ConnectApiCallback<DisconnectGame>(callback) {
                    @Override
                    public void onSuccess(b_2<DisconnectGame> call, l<DisconnectGame> response) {
                        callback.onSuccess(response.c().getGameId());
                    }
                });
    }

    /**
     * Same pattern as the other calls: a fresh client, with failures sent to onFail by
     * ConnectApiCallback.
     */
    public void findConnectedGames(final FindConnectedGamesCallback callback) {
        buildApiClient()
                .findConnectedGames()
                .a(new ConnectApiCallback<ConnectedGameList>(callback) {
                    @Override
                    public void onSuccess(b_2<ConnectedGameList> call, l<ConnectedGameList> response) {
                        callback.onSuccess(response.c().getGames());
                    }
                });
    }
}
