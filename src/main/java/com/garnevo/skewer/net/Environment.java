/*
 * Holds the process-wide choice of backend endpoints. init maps the environment flavor to one of
 * the Endpoint presets, and setEndpoint can replace it with any EndpointProvider. The getters read
 * whichever provider is current, and PRODUCTION applies until either method runs.
 */
package com.garnevo.skewer.net;

import android.app.Application;

import com.garnevo.skewer.XflagEnvironment;
import com.garnevo.skewer.annotation.InitializeMethod;

public class Environment {

    private static final String TAG = "Environment";

    private static EndpointProvider endpoint = Endpoint.PRODUCTION;

    @InitializeMethod
    public static void init(Application application, XflagEnvironment environment) {
        // Any flavor not listed maps to PRODUCTION, and init overwrites any earlier setEndpoint
        // call. A null flavor throws NullPointerException from the switch.
        switch (environment.getFlavor()) {
            case SANDBOX:
                endpoint = Endpoint.SANDBOX;
                break;
            case STAGING:
                endpoint = Endpoint.STAGING;
                break;
            case CHINA_STAGING:
                endpoint = Endpoint.CHINA_STAGING;
                break;
            case CHINA_PRODUCTION:
                endpoint = Endpoint.CHINA_PRODUCTION;
                break;
            default:
                endpoint = Endpoint.PRODUCTION;
        }
    }

    public static synchronized void setEndpoint(EndpointProvider endpoint) {
        Environment.endpoint = endpoint;
    }

    public static String getApiEndpoint() {
        return endpoint.getApiEndpoint();
    }

    public static String getAuthEndpoint() {
        return endpoint.getAuthEndpoint();
    }

    /**
     * Derived from the API base rather than stored, so a custom provider only needs the two base
     * URLs. A base ending in a slash would produce a double slash.
     */
    public static String getTokenEndpoint() {
        return endpoint.getApiEndpoint() + "/token";
    }

    public interface EndpointProvider {

        String getApiEndpoint();

        String getAuthEndpoint();
    }

    /**
     * CHINA_STAGING shares its API base with STAGING and differs only in the authorization
     * endpoint.
     */
    public enum Endpoint implements EndpointProvider {

        STAGING(
                "https://api-platform-staging.vendor.example",
                "https://accounts-staging.vendor.example/oauth2/auth"),
        SANDBOX(
                "https://api-platform-sandbox.vendor.example",
                "https://accounts-sandbox.vendor.example/oauth2/auth"),
        PRODUCTION(
                "https://api-platform.vendor.example",
                "https://accounts.vendor.example/oauth2/auth"),
        CHINA_STAGING(
                "https://api-platform-staging.vendor.example",
                "https://accounts-cn-staging.vendor.example/oauth2/auth"),
        CHINA_PRODUCTION(
                "https://api-platform.vendor-cn.example",
                "https://accounts.vendor-cn.example/oauth2/auth");

        private final String apiEndpoint;
        private final String authEndpoint;

        Endpoint(String apiEndpoint, String authEndpoint) {
            this.apiEndpoint = apiEndpoint;
            this.authEndpoint = authEndpoint;
        }

        @Override
        public String getApiEndpoint() {
            return apiEndpoint;
        }

        @Override
        public String getAuthEndpoint() {
            return authEndpoint;
        }
    }
}
