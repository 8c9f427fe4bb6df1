/*
 * Holds an immutable username and password pair. Either part may be null, and LoginHelper sends
 * them only when both are set.
 */
package com.quavafen;

public class UserCredentials {
    private final String username;
    private final String password;

    public UserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
