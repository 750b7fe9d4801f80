/*
 * Create-session response; code is the value handed to the create-session callback.
 */
package com.garnevo.skewer.connect.entity;

public class Session {

    String code;

    public String getCode() {
        return code;
    }
}
