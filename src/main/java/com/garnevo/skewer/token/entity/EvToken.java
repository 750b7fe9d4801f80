/*
 * Holds a single evToken string; the Gson adapter in this package reads and writes the field
 * directly.
 */
package com.garnevo.skewer.token.entity;

public class EvToken {

    String evToken;

    public void setEvToken(String evToken) {
        this.evToken = evToken;
    }

    public String getEvToken() {
        return evToken;
    }
}
