package com.example.hello;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PlantationServer;

/* The app as it joins itself under Robolectric: MainActivity, the service it starts and Cordova's plugin */
class App {
    final ActivityController<MainActivity> activity;
    final Intent started;
    final VanamManamService service;
    final JavascriptListner plugin;

    App() {
        // a device has its own id; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a7c91d04b5e68");
        // the sync's AsyncTask runs when the app's time lets it, not on a thread of its own
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(VanamManamService.class, started).create().startCommand(0, 1).get();
        plugin = (JavascriptListner) ((CordovaWebViewEngine.EngineView) activity.get().findViewById(100))
                .getCordovaWebView().getPluginManager().getPlugin("JavascriptListner");
    }

    /* points the plugin's URLs and the internet check at the stand-in server */
    static void useServer(PlantationServer server) {
        JavascriptListner.main_url = server.url();
        JavascriptListner.login_url = server.url() + "/login";
        JavascriptListner.plantation_url = server.url() + "/plantations";
        VanamManamService.internet_check_host = "127.0.0.1";
        VanamManamService.internet_check_port = server.port();
    }

    /* the web page's part: calls an action and gives "OK message" or "ERROR message" */
    String call(String action, String args) throws Exception {
        StringBuilder answer = new StringBuilder();
        plugin.execute(action, new JSONArray(args), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer.append(result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ")
                        .append(result.getStrMessage());
            }
        });
        return answer.toString();
    }

    /* lets the app's time pass; the sync that falls due runs to its end */
    void waitSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
