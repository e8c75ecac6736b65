package com.braledor.casper_net.NetworkService;

import com.google.gson.Gson;

import java.util.Map;

/** Turns a request's map into the JSON text that the page encodes. */
public class JsonEncoder {
    private final Map<String, String> map;

    public JsonEncoder(Map<String, String> map) {
        this.map = map;
    }

    public String getJson() {
        return new Gson().toJson(map);
    }
}
