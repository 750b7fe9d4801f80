/*
 * Retrofit callback that splits outcomes into three hooks. Successful responses go to onSuccess, a
 * 403 whose parsed error code is not 3 goes to onUnauthorized, and every other failure goes to
 * onHttpError.
 */
package com.garnevo.skewer.net;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.garnevo.skewer.token.XflagTokenException;

public abstract class ApiCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful()) {
            // The error body is parsed for every failure, before the status code is checked.
            XflagTokenException entity = XflagTokenException.fromErrorResponse(response
                    .errorBody());
            if (response.code() != 403 || entity.getCode() == 3) {
                onHttpError(call, response);
            } else {
                onUnauthorized(call, entity);
            }
        } else {
            onSuccess(call, response);
        }
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onUnauthorized(Call<T> call, XflagTokenException entity);

    public abstract void onHttpError(Call<T> call, Response<T> response);
}
