/*
 * The token and key returned by a login. They are read-only and set only by reflection.
 */
package com.privitia.lecturecapturelib.models;

public class LoginResponse {

    private String token;
    private String key;

    public LoginResponse() {
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }
}
