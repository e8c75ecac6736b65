/*
 * Login response carrying only a token; getKey in APIService returns it.
 */
package com.braledor.casper_net.Models;

public class UserKeyModel {
    private String token;

    public String getToken() {
        return token;
    }
}
