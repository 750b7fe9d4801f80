/*
 * Declares the backup endpoints as Retrofit calls and builds a client for them. GET and PUT on
 * /backups/main return a BackupUrl, with the PUT carrying the game user ID and content MD5 as
 * query parameters. POST /backups/notify returns the user ID.
 */
package com.garnevo.skewer.backup;

import okhttp3.OkHttpClient;

import android.support.annotation.Keep;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import com.garnevo.skewer.account.XflagAuthHeaderInterceptor;
import com.garnevo.skewer.json.XflagGson;
import com.garnevo.skewer.net.Environment;

@Keep
public interface BackupApi {
    @GET(value = "/backups/main")
    Call<BackupUrl> getDownloadURL();

    @PUT(value = "/backups/main")
    Call<BackupUrl> getUploadURL(
            @Query(value = "game_user_id") String gameUserId,
            @Query(value = "content_md5") String contentMd5
    );

    @POST(value = "/backups/notify")
    Call<BackupNotifyResponse> postNotify(
            @Query(value = "game_user_id") String gameUserId,
            @Query(value = "message_id") int messageId
    );

    class Builder {
        private final OkHttpClient client;

        public Builder(OkHttpClient client) {
            this.client = client;
        }

        public BackupApi build() {
            // Works on a copy, so the auth header interceptor is added only to backup API requests
            // and not to the client passed in.
            OkHttpClient copiedClient = client.newBuilder()
                    .addInterceptor(new XflagAuthHeaderInterceptor())
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .client(copiedClient)
                    .baseUrl(Environment.getApiEndpoint())
                    .addConverterFactory(XflagGson.getConverterFactory())
                    .callbackExecutor(copiedClient.dispatcher().executorService())
                    .build();

            return retrofit.create(BackupApi.class);
        }
    }
}
