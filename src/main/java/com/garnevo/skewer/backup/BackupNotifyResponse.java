/*
 * Holds the user ID returned by the backup notify endpoint.
 */
package com.garnevo.skewer.backup;

class BackupNotifyResponse {
    String userId;

    public BackupNotifyResponse() {}

    public String getUserId() {
        return userId;
    }
}
