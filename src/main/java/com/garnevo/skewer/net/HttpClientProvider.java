/*
 * Lazily builds one OkHttp client for all callers, adding the language, user agent and logging
 * interceptors in that order. The log level only affects the client if it is set before the first
 * getSharedHttpClient call. The locale is different: its interceptor instance is reused and reads
 * the locale on every request.
 */
package com.garnevo.skewer.net;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import android.app.Application;

import com.garnevo.skewer.XflagEnvironment;
import com.garnevo.skewer.annotation.InitializeMethod;

import java.util.Locale;

public class HttpClientProvider {

    private static final String TAG = "HttpClientProvider";

    private static HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;
    private static AcceptLanguageInterceptor localeInterceptor = new
            AcceptLanguageInterceptor();

    private static OkHttpClient sharedHttpClient;

    @InitializeMethod
    public static void init(Application application, XflagEnvironment environment) {
        // Debug builds log full bodies. Non-debug builds keep the current level, so a level set
        // earlier with setLogLevel survives init.
        if (environment.isDebug()) {
            HttpClientProvider.logLevel = HttpLoggingInterceptor.Level.BODY;
        }
    }

    public static synchronized OkHttpClient getSharedHttpClient() {
        if (sharedHttpClient == null) {
            sharedHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(localeInterceptor)
                    .addInterceptor(new UserAgentInterceptor())
                    .addInterceptor(new HttpLoggingInterceptor()
                            .setLevel(logLevel))
                    .build();
        }
        return sharedHttpClient;
    }

    public static HttpLoggingInterceptor.Level getLogLevel() {
        return logLevel;
    }

    /**
     * Must set before call getSharedHttpClient
     */
    public static synchronized void setLogLevel(HttpLoggingInterceptor.Level logLevel) {
        HttpClientProvider.logLevel = logLevel;
    }

    public static void setLocale(Locale locale) {
        localeInterceptor.setLocale(locale);
    }

    /**
     * A client passed in here lacks the built-in interceptors unless it was configured with them.
     */
    public static void setSharedClient(OkHttpClient httpClient) {
        sharedHttpClient = httpClient;
    }
}
