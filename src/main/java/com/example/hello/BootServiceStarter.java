/*
 * Broadcast receiver that starts VanamManamService for any broadcast it receives, choosing the
 * start call by Android version.
 */
package com.example.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootServiceStarter extends BroadcastReceiver {
    public BootServiceStarter() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, VanamManamService.class);
        // From API 26 (O) onward, background apps cannot use startService to start a service, so
        // the foreground variant is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(serviceIntent);
        }
        else {
            context.startService(serviceIntent);
        }
    }
}
