/*
 * Holds the pre-signed request URL and user ID returned by the backup URL endpoints.
 */
package com.garnevo.skewer.backup;

public class BackupUrl {
    String requestUrl;
    String userId;

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getUserId() {
        return userId;
    }
}
