/*
 * User response, with data2 holding the account's numeric ID, name, username and balance. If the
 * response lacks them, the long fields read 0, the strings read null, and data2 itself is null.
 */
package com.braledor.casper_net.Models;

public class UserDataModel {
    private Data2 data2;

    public Data2 getData2() {
        return data2;
    }

    public static class Data2 {
        private long id;
        private String name;
        private String username;
        private long balance;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUsername() {
            return username;
        }

        public long getBalance() {
            return balance;
        }
    }
}
