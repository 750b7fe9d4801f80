/*
 * Supplies the shared auth interceptor with a request hash generator and, as its header generator,
 * the currently logged-in account. The package-private constructor lets a different hash generator
 * be passed in.
 */
package com.garnevo.skewer.account;

import android.support.annotation.Keep;

import com.garnevo.account.shared.net.ApiTokenGenerator;
import com.garnevo.account.shared.net.AuthInterceptor;
import com.garnevo.skewer.net.RequestHashGenerator;

@Keep
public class XflagAuthHeaderInterceptor extends AuthInterceptor {
    private static final String TAG = "XflagAuthHeaderInterceptor";

    public XflagAuthHeaderInterceptor() {
        this(new RequestHashGenerator());
    }

    XflagAuthHeaderInterceptor(RequestHashGenerator requestHashGenerator) {
        super(requestHashGenerator);
    }

    @Override
    protected ApiTokenGenerator getHeaderGenerator() {
        // ログインしていないときはヘッダー情報を付けないのでnullを返す
        try {
            // The catch covers getInstance as well as the account lookup, so any
            // IllegalStateException from either call yields null.
            return XflagAccountProvider.getInstance().getLogindAccount();
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
