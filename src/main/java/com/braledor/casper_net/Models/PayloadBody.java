package com.braledor.casper_net.Models;

/** The request body that carries the payload encoded by the page. */
public class PayloadBody {
    private final String payload;

    public PayloadBody(String payload) {
        this.payload = payload;
    }
}
