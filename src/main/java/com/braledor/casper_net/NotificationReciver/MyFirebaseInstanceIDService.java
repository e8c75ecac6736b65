package com.braledor.casper_net.NotificationReciver;

/** Runs for the signed-in account, whose ID it holds. */
public class MyFirebaseInstanceIDService extends MyService {
    public static String ID;

    public static void start_service_again(String id) {
        ID = id;
        restart(MyFirebaseInstanceIDService.class);
    }
}
