/*
 * Declares the connect endpoints as Retrofit calls, each mapping an HTTP verb and path to a typed
 * response with its arguments sent as query parameters. The nested builder derives a client from a
 * shared OkHttp client, adds interceptors, and binds the interface to the environment's API base
 * URL with a custom Gson converter.
 */
package com.garnevo.skewer.connect;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import android.support.annotation.Keep;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import com.garnevo.skewer.account.XflagAuthHeaderInterceptor;
import com.garnevo.skewer.connect.entity.ConnectedGame;
import com.garnevo.skewer.connect.entity.ConnectedGameList;
import com.garnevo.skewer.connect.entity.DisconnectGame;
import com.garnevo.skewer.connect.entity.Session;
import com.garnevo.skewer.json.XflagGson;
import com.garnevo.skewer.net.Environment;

@Keep
public interface ConnectApi {

    @PUT(value = "/connect/session")
    Call<Session> createSession(
            @Query(value = "game_id") String gameId
    );

    /**
     * The boolean is sent as a query value too, so Retrofit writes it into the URL as true or
     * false.
     */
    @POST(value = "/connect")
    Call<ConnectedGame> connect(
            @Query(value = "id_token") String idToken,
            @Query(value = "force_update") boolean forceUpdate
    );
    @DELETE(value = "/connect")
    Call<DisconnectGame> disconnect(
            @Query(value = "game_id") String gameId
    );

    @GET(value = "/connect/games")
    Call<ConnectedGameList> findConnectedGames();

    class Builder {

        private final OkHttpClient httpClient;

        public Builder(OkHttpClient httpClient) {
            this.httpClient = httpClient;
        }

        public ConnectApi build() {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // requests carry id tokens and auth headers, so nothing is logged
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            // newBuilder derives a separate client that shares the base client's connection pool
            // and dispatcher, so these interceptors apply only to this API; interceptors run in
            // the order added, auth first.
            OkHttpClient client = this.httpClient.newBuilder()
                    .addInterceptor(new XflagAuthHeaderInterceptor())
                    .addInterceptor(loggingInterceptor)
                    .build();

            // The base URL is read when build runs, so an environment change affects only proxies
            // built afterwards.
            return new Retrofit.Builder()
                    .client(client)
                    .baseUrl(Environment.getApiEndpoint())
                    .addConverterFactory(XflagGson.getConverterFactory())
                    .build()
                    .create(ConnectApi.class);
        }
    }
}
