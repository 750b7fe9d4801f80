package com.garnevo.skewer.connect;

import a.w;

import android.support.annotation.Keep;

import c.b.f;
import c.b.o;
import c.b.p;
import c.b.t;
import c.b_2;
import c.m;

import com.garnevo.skewer.account.XflagAuthHeaderInterceptor;
import com.garnevo.skewer.connect.entity.ConnectedGame;
import com.garnevo.skewer.connect.entity.ConnectedGameList;
import com.garnevo.skewer.connect.entity.DisconnectGame;
import com.garnevo.skewer.connect.entity.Session;
import com.garnevo.skewer.json.XflagGson;
import com.garnevo.skewer.net.Environment;

@Keep
public interface ConnectApi {

    @p(a = "/connect/session")
    b_2<Session> createSession(
            @t(a = "game_id") String gameId
    );

    @o(a = "/connect")
    b_2<ConnectedGame> connect(
            @t(a = "id_token") String idToken,
            @t(a = "force_update") boolean forceUpdate
    );
    /**
     * Shares the /connect path with connect(); only the request annotation tells the two apart.
     */
    @c.b.b_2(a = "/connect")
    b_2<DisconnectGame> disconnect(
            @t(a = "game_id") String gameId
    );

    @f(a = "/connect/games")
    b_2<ConnectedGameList> findConnectedGames();

    class Builder {

        private final w httpClient;

        public Builder(w httpClient) {
            this.httpClient = httpClient;
        }

        public ConnectApi build() {
            a.b.a_2 loggingInterceptor = new a.b.a_2();
            // requests carry id tokens and auth headers, so nothing is logged
            loggingInterceptor.a(a.b.a_2.a_3.NONE);

            // The auth header interceptor is added ahead of the logging interceptor.
            w client = this.httpClient.x()
                    .a(new XflagAuthHeaderInterceptor())
                    .a(loggingInterceptor)
                    .a();

            // The base URL is read from Environment.getApiEndpoint() each time build() runs, and
            // bodies are converted through XflagGson.
            return new m.a_2()
                    .a(client)
                    .a(Environment.getApiEndpoint())
                    .a(XflagGson.getConverterFactory())
                    .a()
                    .a(ConnectApi.class);
        }
    }
}
