package com.braledor.casper_net.NetworkService;

public class ApiUtils {
    /** The provider's API on this machine: the stand-in in stubs/server listens here by default. */
    public static String BASE_URL_IN = "http://localhost:8080/";
    /** The API in use now. */
    public static String BASE_URL = BASE_URL_IN;
    /** The bearer token sent with each call. */
    public static String KEY = "";
    /** The last payload that the page encoded, or null while it is awaited. */
    public static String PAYLOAD;
}
