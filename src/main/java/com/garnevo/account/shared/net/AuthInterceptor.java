/*
 * OkHttp interceptor that signs each outgoing request. The method and URL go through
 * RequestHashGenerator, the hash goes to the current ApiTokenGenerator, and the resulting token is
 * added as a Bearer Authorization header before the chain proceeds. The generator is set through
 * setHeaderGenerator and can be replaced or cleared. While it is null, or when token generation
 * throws XflagTokenException, the request goes out as it came in. getInstance hands out one shared
 * interceptor.
 */
package com.garnevo.account.shared.net;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import android.support.annotation.Keep;

import com.garnevo.skewer.net.RequestHashGenerator;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.util.Liblog;

import java.io.IOException;

/**
 * Interceptor which applies {@link #headerGenerator} and adds `Authorization` header to
 * request.
 */
@Keep
public class AuthInterceptor implements Interceptor {
    private static final String TAG = AuthInterceptor.class.getSimpleName();

    protected final RequestHashGenerator requestHashGenerator;

    /**
     * Read once per request in intercept, so a replacement takes effect from the next request.
     */
    private ApiTokenGenerator headerGenerator;

    private static AuthInterceptor instance;

    /**
     * Singleton getter.
     */
    public static synchronized AuthInterceptor getInstance(RequestHashGenerator requestHashGenerator) {
        // The hash generator from the first call is kept; arguments of later calls are ignored,
        // including the new one the no-argument getInstance builds.
        if (instance == null) {
            instance = new AuthInterceptor(requestHashGenerator);
        }

        return instance;
    }

    public static synchronized AuthInterceptor getInstance() {
        return getInstance(new RequestHashGenerator());
    }

    /**
     * Public, so separate instances can exist besides the shared one.
     */
    public AuthInterceptor(RequestHashGenerator requestHashGenerator) {
        this.requestHashGenerator = requestHashGenerator;
    }

    /**
     * Sets header value generator. If null, requests pass through this interceptor unchanged.
     */
    public void setHeaderGenerator(ApiTokenGenerator headerGenerator) {
        this.headerGenerator = headerGenerator;
    }

    protected ApiTokenGenerator getHeaderGenerator() {
        return headerGenerator;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        try {
            // Read into a local so the null check and the use see the same generator; subclasses
            // can supply another by overriding the getter.
            ApiTokenGenerator headerGenerator = getHeaderGenerator();

            if (headerGenerator == null) {
                return chain.proceed(request);
            }

            Request.Builder builder = request.newBuilder();

            HttpUrl httpUrl = chain.request().url();
            String method = chain.request().method();
            // addHeader appends, so an Authorization header already on the request would remain
            // alongside this one.
            builder.addHeader("Authorization", "Bearer " + headerGenerator.generateToken(requestHashGenerator.generate(method, httpUrl)));

            return chain.proceed(builder.build());

        } catch (XflagTokenException e) {
            // proceed with the original request, without the header
            Liblog.w(TAG, "fail:get xflag account", e);

            // Only XflagTokenException is handled; an IOException from proceed still reaches the
            // caller.
            return chain.proceed(request);
        }
    }

}
