/*
 * Base API callback that handles an unauthorized response with token error code 104 by revoking
 * the stored account; other codes and a null exception leave the account alone.
 */
package com.garnevo.skewer.account;

import android.support.annotation.Keep;

import retrofit2.Call;

import com.garnevo.skewer.net.ApiCallback;
import com.garnevo.skewer.token.XflagTokenException;

@Keep
public abstract class ManagedAccountApiCallback<T> extends ApiCallback<T> {
    private static final String TAG = "ManagedAccountApiCallback";

    @Override
    public void onUnauthorized(Call<T> call, XflagTokenException e) {
        if (e != null && e.getCode() == 104) {
            // Before init, getInstance throws IllegalStateException, which is swallowed so the
            // callback itself does not fail.
            try {
                XflagAccountProvider.getInstance().revokeAccount();
            } catch (IllegalStateException ex) {
                // ignore
            }
        }
    }
}
