package com.garnevo.skewer.connect;

import android.support.annotation.Keep;

import retrofit2.Call;
import retrofit2.Response;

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
                .enqueue(new ConnectApiCallback<Session>(callback) {
                    @Override
                    public void onSuccess(Call<Session> call, Response<Session> response) {
                        callback.onSuccess(response.body().getCode());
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
                .enqueue(new ConnectApiCallback<ConnectedGame>(callback) {
                    @Override
                    public void onSuccess(Call<ConnectedGame> call, Response<ConnectedGame> response) {
                        callback.onSuccess(response.body().getGameId(), response.body().getGameUserId());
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
                .enqueue(new ConnectApiCallback<DisconnectGame>(callback) {
                    @Override
                    public void onSuccess(Call<DisconnectGame> call, Response<DisconnectGame> response) {
                        callback.onSuccess(response.body().getGameId());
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
                .enqueue(new ConnectApiCallback<ConnectedGameList>(callback) {
                    @Override
                    public void onSuccess(Call<ConnectedGameList> call, Response<ConnectedGameList> response) {
                        callback.onSuccess(response.body().getGames());
                    }
                });
    }
}
