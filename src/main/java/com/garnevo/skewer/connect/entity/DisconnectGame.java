/*
 * Disconnect response holding a game id, null if the JSON lacks it.
 */
package com.garnevo.skewer.connect.entity;

public class DisconnectGame {
    String gameId;
    public String getGameId() {
        return gameId;
    }
}
