/*
 * Holds just the status code read from a charge response.
 */
package com.braledor.casper_net.Models;

public class ChargeModel {
    private int status;

    public int getStatus() {
        return status;
    }
}
