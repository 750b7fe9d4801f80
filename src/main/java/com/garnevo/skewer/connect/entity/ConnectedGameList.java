/*
 * Connected-games response; games stays null when the JSON has no games field.
 */
package com.garnevo.skewer.connect.entity;

public class ConnectedGameList {

    ConnectedGame[] games;

    public ConnectedGame[] getGames() {
        return games;
    }
}
