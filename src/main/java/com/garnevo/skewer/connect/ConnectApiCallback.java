/*
 * Turns every failure path into a single onFail call on the caller's exception callback, carrying
 * a numeric connect error code. The paths are an unauthorized token, an HTTP error status and a
 * request that never completed. Subclasses supply only onSuccess.
 */
package com.garnevo.skewer.connect;

import retrofit2.Call;
import retrofit2.Response;

import com.garnevo.skewer.account.ManagedAccountApiCallback;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.util.XflagExceptionCallback;

import java.io.IOException;

abstract class ConnectApiCallback<T> extends ManagedAccountApiCallback<T> {
    private static final String TAG = "a";

    private final XflagExceptionCallback callback;

    public ConnectApiCallback(XflagExceptionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onUnauthorized(Call<T> call, XflagTokenException exception) {
        // The base class handles the unauthorized case first, and only then does the caller
        // receive the token exception.
        super.onUnauthorized(call, exception);
        this.callback.onFail(exception);
    }

    @Override
    public void onHttpError(Call<T> call, Response<T> response) {
        // Server errors skip body parsing and get code 305 with the status in the message, so 503
        // gives "connect api returns 503"; other statuses have their error body mapped to a code.
        if (response.code() >= 500) {
            this.callback.onFail(new XflagConnectException(
                            305,
                            "connect api returns " + response.code()
                    )
            );
        } else {
            this.callback.onFail(
                    XflagConnectException.fromErrorResponse(response.errorBody())
            );
        }
    }

    // the request could not be executed
    @Override
    public void onFailure(Call<T> call, Throwable cause) {
        // An IOException means a network-level failure and gets code 2; any other throwable is
        // wrapped with code 1 and kept as the cause.
        if (cause instanceof IOException) {
            this.callback.onFail(
                    new XflagConnectException(
                            2,
                            "cannot call connect api"
                    )
            );
        } else {
            this.callback.onFail(
                    new XflagConnectException(
                            1,
                            cause
                    )
            );
        }
    }
}
