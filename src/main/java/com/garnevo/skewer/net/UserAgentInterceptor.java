/*
 * Adds a User-Agent header built from the http.agent system property, the SDK version and the
 * client id set by init. Requests that already carry a User-Agent are left as they are.
 */
package com.garnevo.skewer.net;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Application;

import com.garnevo.skewer.XflagEnvironment;
import com.garnevo.skewer.annotation.InitializeMethod;
import com.garnevo.skewer.util.TextUtilsCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserAgentInterceptor implements Interceptor {

    private static final String TAG = "UserAgentInterceptor";

    private static final String VERSION = "2.3.1";
    private static String clientId;

    private String userAgent;

    @InitializeMethod
    public static void init(Application application, XflagEnvironment environment) {
        UserAgentInterceptor.clientId = environment.getClientId();
    }

    @Override
    public Response intercept(Chain chain) throws
            IOException {
        Request request = chain.request();
        if (request.header("User-Agent") != null) {
            // User specified a custom user agent. Let them have their way.
            return chain.proceed(request);
        }
        // header() replaces any existing value rather than appending, though none exists on this
        // path.
        Request newRequest = request.newBuilder().header("User-Agent",
                getUserAgent()).build();
        return chain.proceed(newRequest);
    }

    /**
     * Built once per interceptor instance and then cached, so a clientId set by init after the
     * first request is never picked up by that instance.
     */
    protected synchronized String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }
        List<String> result = new ArrayList<>();
        result.add(System.getProperty("http.agent"));
        result.add("PlatformSdk/" + VERSION);
        // Until init has run, this token reads clientId/none.
        result.add("clientId/" + (clientId == null ? "none" : clientId));
        userAgent = TextUtilsCompat.join(" ", result);
        return userAgent;
    }
}
