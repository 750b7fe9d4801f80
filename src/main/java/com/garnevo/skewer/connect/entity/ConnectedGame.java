/*
 * Connect response: the linked game id, game user id and connection time, with the time kept as a
 * raw string.
 */
package com.garnevo.skewer.connect.entity;

public class ConnectedGame {
    String gameId;
    String gameUserId;
    String connectedAt;

    public String getGameId() {
        return gameId;
    }
    public String getGameUserId() {
        return gameUserId;
    }
    public String getConnectedAt() {
        return connectedAt;
    }
}
