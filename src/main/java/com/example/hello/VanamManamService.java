/*
 * Runs as an Android started service that uploads locally stored plantation records to a server
 * about once a minute. onCreate fills the static fields (context, database handler, device id,
 * Handler) and posts a DataSender after 60 s. DataSender starts an AsyncTask that calls
 * sendPlantationToServer off the main thread, and when that finishes it posts itself again unless
 * onDestroy has set destroyed. Each pass checks for a network and for internet reachability, then
 * posts a batch of records, each with its own Basic auth credentials, and deletes the ones it has
 * settled. Other classes reach the database handler and device id through the static getters once
 * the service exists.
 */
package com.example.hello;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.exceptions.InvalidLoginDetails;
import com.example.exceptions.ServerUnavailable;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VanamManamService extends Service {


    private static final String TAG = "background Service";
    private static String CHANNEL_ID = "vanam_service";
    private static String channelName = "vanam Service";

    // internet check
    public static String internet_check_host = "8.8.8.8";
    /**
     * isInternetAvailable opens a TCP connection to this host and port (the DNS port) as its
     * reachability probe; both fields are public and non-final, so other code can change the
     * target.
     */
    public static int internet_check_port = 53;

    /**
     * The static fields are null until onCreate runs, and each later onCreate overwrites them.
     */
    private static Handler handler;
    private static Context ctx;
    private static DatabaseHandler dbHandler;
    private static Runnable dataSender;
    private static String deviceId;
    /**
     * Read in onPostExecute on the main thread to decide whether the upload loop continues.
     */
    private boolean destroyed = false;

    public VanamManamService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        dbHandler = new DatabaseHandler(ctx);
        deviceId = getDeviceIMEI();
        // A Handler built with no Looper argument uses the Looper of the calling thread, here the
        // main thread. DataSender therefore runs on the main thread, and so does the repost from
        // onPostExecute.
        handler = new Handler();
        dataSender = new DataSender();
        scheduleDataSending();
    }

    private void scheduleDataSending() {
        // 60000 ms is one minute. The next run is posted only after the previous upload has
        // finished, so two passes never overlap.
        handler.postDelayed(dataSender, 60000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the callbacks are removed, so an upload already in progress sees it in
        // onPostExecute and does not reschedule.
        destroyed = true;
        try {
            // This only cancels a pending post. An AsyncTask that is already running goes on to
            // completion.
            handler.removeCallbacks(dataSender);
        }
        catch (Exception ex) {

        }
    }

    private class DataSender implements Runnable {
        @Override
        public void run() {
            try {
                // Network calls may not run on the main thread, so the upload runs in
                // doInBackground.
                AsyncTask<String, Integer, Long> asyncTask = new AsyncTask<String, Integer, Long>() {
                    @Override
                    protected Long doInBackground(String... strings) {
                        try {
                            sendPlantationToServer();
                        }
                        catch (Exception ex) {
                            Log.e("ASYNC TASK", ex.toString());
                        }
                        // The returned value is not used by onPostExecute.
                        return 100L;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... progress) {
                    }

                    @Override
                    protected void onPostExecute(Long result) {
                        if (!destroyed) {
                            scheduleDataSending();
                        }
                    }
                };
                asyncTask.execute();
            }
            catch (Exception ex) {
                // If execute throws, onPostExecute never runs and nothing reschedules, so the loop
                // stops until the service is created again.
                Log.e("HANDLER", ex.toString());
            }
        }
    }

    private void sendPlantationToServer() {
        boolean networkAvailable = isOnline();
        boolean internetAvailable = false;
        if (networkAvailable) {
            // The socket probe, which can wait up to 1.5 s, is tried only when a network is
            // active.
            internetAvailable = isInternetAvailable();
        }
        if (networkAvailable && internetAvailable ) {
            Log.i("DATA_SENDER", "Connected to internet, sending to server");
            int pending_plantations = dbHandler.countTotalPlantations();
            Log.i("PENDING PLANTATIONS ", "" + pending_plantations);

            // Passed as the limit to getPlantationData, which bounds how many records one pass
            // sends.
            int limit = 10;
            String url = JavascriptListner.plantation_url;

            if (pending_plantations > 0) {
                JSONArray plantations = dbHandler.getPlantationData(limit);
                for (int i = 0; i < plantations.length(); i++) {
                    try {

                        JSONObject plantation = plantations.getJSONObject(i);

                        int id =  plantation.getInt("id");
                        String user = plantation.getString("user");
                        String password = plantation.getString("password");
                        String data = plantation.getString("data");

                        // Credentials come from each stored record, so records from different
                        // users authenticate separately in the same pass.
                        String authorization = HttpUtility.getBasicAuthValue(user, password);
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", authorization);

                        JSONObject response = null;
                        boolean delete = false;
                        try {
                            // The stored string is sent as bytes in the platform default charset.
                            String server_response = HttpUtility.postDataString(url, headers, data.getBytes());
                            response = new JSONObject(server_response);
                        }
                        catch (Exception ex) {
                            Log.e("SEND PLANTATIONS", ex.toString());
                            // A login rejection marks the record for deletion. Any other failure,
                            // including ServerUnavailable, leaves delete false, so the record is
                            // sent again on a later pass.
                            if (ex instanceof InvalidLoginDetails) {
                                delete = true;
                            }
                            if (ex instanceof ServerUnavailable) {
                                delete = false;
                            }
                        }

                        // Any response that parses as JSON deletes the record, whether or not it
                        // contains error_msg, so a record the server refuses is dropped and not
                        // retried.
                        if (response != null) {
                            if (response.has("error_msg")) {
                                Log.e("SEND PLANTATIONS FAILED", "Server failed to save");
                                delete = true;
                            }
                            else {
                                // response success
                                delete = true;
                            }
                        }
                        else {
                            Log.e("SEND PLANTATIONS FAILED", "Failed may be NO INTERNET | INVALID username or password");
                        }
                        if (delete) {
                            // If the delete fails, the row stays and is sent again next pass.
                            boolean status = dbHandler.deletePlantationData(id);
                            if (status) {
                                Log.e("DELETED PLANTATION", "Deleted successfully " + id);
                            }
                            else {
                                Log.e("DELETED PLANTATION", "Failed to delete " + id);
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SYNC PLANTATIONS", ex.toString());
                    }
                }
            }
            else {
                Log.d("SYNC PLANATIONS", "All details send to server");
            }
        }
        // These checks run independently. With no network, internetAvailable stays false, so both
        // messages are logged.
        if (!networkAvailable) {
            Log.e("NETWORK", "Please connect to wifi or mobile network");
        }
        if (!internetAvailable) {
            Log.e("INTERNET", "Connected to NETWORK but no INTERNET");
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "On Start");

        Intent notificationIntent = new Intent(this, MainActivity.class);

        // FLAG_IMMUTABLE is required for PendingIntents by apps targeting Android 12 and later.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification;

        // Below API 26 no notification is built and startForeground is not called, so the service
        // runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
            notification = notificationBuilder.setContentTitle(getText(R.string.activity_name))
                    .setContentText("Accuracy Matters")
                    .setColor(Color.parseColor("#fb9804"))
                    .setSmallIcon(R.mipmap.ic_stat_transparent)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            startForeground(1, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // runs again and restarts the upload loop.
        return START_STICKY;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a network that is still being brought up as
            // online.
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public boolean isInternetAvailable() {
        Socket sock = null;
        int timeoutMs = 1500;

        try {
            sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(internet_check_host, internet_check_port);

            sock.connect(sockaddr, timeoutMs);
            sock.close();
        } catch (Exception e) {
            return false;
        } finally {
            // The socket is closed again in finally, which also covers a failed connect; closing
            // an already closed socket does nothing.
            try {sock.close();}
            catch (Exception ex) {}
        }
        return true;
    }

    /**
     * Returns null until the service has been created.
     */
    public static DatabaseHandler getDbHandler() {
        return dbHandler;
    }

    public static String getStoredDeviceId() {
        return deviceId;
    }

    /**
     * Uses TelephonyManager.getDeviceId when it yields a non-empty value, and otherwise falls back
     * to ANDROID_ID. A thrown exception, for example from a missing permission, is logged and
     * leads to the fallback. If both sources fail, it returns null.
     */
    public String getDeviceIMEI() {
        String deviceUniqueIdentifier = null;

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                try {
                    deviceUniqueIdentifier = tm.getDeviceId();
                }
                catch (Exception ex) {
                    Log.e("IMEI", ex.toString());
                }
            }
            if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length()) {
                deviceUniqueIdentifier = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            Log.e("IMEI", e.toString());
        }
        return deviceUniqueIdentifier;
    }
}
