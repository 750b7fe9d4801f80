/*
 * Declares no methods of its own; it only nests the Callback, which gets the account on success or
 * the token exception on failure.
 */
package com.garnevo.skewer.account.internal;

import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.token.XflagTokenException;

/**
 * Gets an account token through some login flow and reports it to a Callback.
 */
public interface XflagTokenProvider {

    interface Callback {
        void onSuccess(XflagAccount account);

        void onFail(XflagTokenException ex);
    }
}
