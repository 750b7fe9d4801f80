/*
 * Adapts backup API call results to the caller's XflagExceptionCallback, turning each failure kind
 * into an exception that carries a backup error code.
 */
package com.garnevo.skewer.backup;

import retrofit2.Call;
import retrofit2.Response;

import com.garnevo.skewer.account.ManagedAccountApiCallback;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.util.XflagExceptionCallback;

import java.io.IOException;

abstract class BackupApiCallback<T> extends ManagedAccountApiCallback<T> {
    private static final String TAG = "a";
    private final XflagExceptionCallback callback;

    public BackupApiCallback(XflagExceptionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onUnauthorized(Call<T> call, XflagTokenException e) {
        // The parent's handling runs first, and then the caller is told of the token failure.
        super.onUnauthorized(call, e);
        callback.onFail(e);
    }

    @Override
    public void onHttpError(Call<T> call, Response<T> response) {
        callback.onFail(
                new XflagBackupException(
                        202,
                        "api server returns " + response.code()
                )
        );
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // An IOException means the request could not be completed over the network and maps to
        // code 2; any other throwable is wrapped with code 1.
        if (t instanceof IOException) {
            callback.onFail(new XflagBackupException(2, "cannot call backup api"));
        } else {
            callback.onFail(new XflagBackupException(1, t));
        }
    }
}
