/*
 * Immutable username and password pair, where only the username has a getter; in the tests the
 * saved username is the account's MAC address.
 */
package com.braledor.casper_net.Models;

/** An account saved for fast sign in. */
public class SavedUsersModel {
    private final String username;
    private final String password;

    public SavedUsersModel(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }
}
