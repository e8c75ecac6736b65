package com.braledor.casper_net.NotificationReciver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Runs for the signed-in account, whose ID it holds. */
public class MyService extends Service {
    public static String ID;
    static Context context;

    public static void start_service_again(String id) {
        ID = id;
        restart(MyService.class);
    }

    /** Restarts the service once the app has started it; until then there is nothing to restart. */
    static void restart(Class<? extends Service> service) {
        if (context != null) {
            context.stopService(new Intent(context, service));
            context.startService(new Intent(context, service));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
