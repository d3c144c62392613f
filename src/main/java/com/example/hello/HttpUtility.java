/*
 * Posts a byte body over HTTP and returns the response text, plus a helper that builds a Basic
 * Authorization header value. postDataString maps each outcome onto the app's exceptions. Status
 * 200 yields the body text, and 401 becomes InvalidLoginDetails. A timeout or refused connection
 * becomes ServerUnavailable, and any other status or failure returns null. JavascriptListner uses
 * both methods for login and for plantation upload.
 */
package com.example.hello;

import android.util.Base64;
import android.util.Log;

import com.example.exceptions.InvalidLoginDetails;
import com.example.exceptions.ServerUnavailable;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class HttpUtility {
    public static String postDataString(String serverUrl,HashMap<String, String> headers ,byte[] data)
            throws Exception {

        String serverResponse = null;
        HttpURLConnection httpUrlConnection = null;
        InputStream is = null;
        DataOutputStream request = null;

        try {

            URL url = new URL(serverUrl);

            URLConnection urlConnection = url.openConnection();

            // Connecting and reading may each wait up to 30 seconds. A SocketTimeoutException from
            // either ends up as ServerUnavailable below.
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);

            // Allow Inputs

            httpUrlConnection = (HttpURLConnection) urlConnection;

            httpUrlConnection.setDoInput(true);

            // Allow Outputs

            httpUrlConnection.setDoOutput(true);

            // Use a post method.

            httpUrlConnection.setRequestMethod("POST");

            // The fixed headers are set first, so any entry in headers with the same name replaces
            // them.
            httpUrlConnection.setRequestProperty("User-Agent", "Tranz-Version-t1.914");
            httpUrlConnection.setRequestProperty("Accept-Language", "en-US");
            httpUrlConnection.setRequestProperty("Content-Type", "application/json");


            // A null headers map throws inside this try and is ignored, so the request goes out
            // with only the fixed headers.
            try
            {
                for(Map.Entry<String, String> kv : headers.entrySet())
                {
                    httpUrlConnection.setRequestProperty(kv.getKey(), kv.getValue());
                }
            }
            catch (Exception e)
            {

            }

            request = new DataOutputStream(
                    httpUrlConnection.getOutputStream());

            request.write(data); // write request to post data

            // normal code is 200
            int statusCode = httpUrlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                is = httpUrlConnection.getInputStream();
            }
            else if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                throw new InvalidLoginDetails("Invalid username or password");
            }
          else
            {
                /* Unexpected status code */
                httpUrlConnection.disconnect();
                // Any status other than 200 or 401 returns null here. The finally block still
                // runs.
                return serverResponse;
            }

            // read string
            StringBuffer sb = new StringBuffer();
            try
            {
                // Reads the body as UTF-8 one char at a time. A failure partway through is logged
                // and leaves the result null rather than partial.
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                int chr;
                while ((chr = reader.read()) != -1)
                {
                    sb.append((char) chr);
                }
                serverResponse = sb.toString();
            }
            catch(Exception e)
            {
                Log.e("HTTP POST RES", e.toString());
            }


        } catch (Exception e) {

            Log.e("HTTP POST", e.toString());
            // Only these cases reach the caller as exceptions. Every other failure, such as a
            // malformed URL, is logged and swallowed, and null is returned.
            if( (e instanceof SocketTimeoutException) || (e instanceof ConnectException) )
            {
                throw new ServerUnavailable("Failed to reach server, please check internet connection");
            }
            if(e instanceof InvalidLoginDetails)
            {
                // The 401 thrown above lands in this catch and is rethrown with the same message.
                throw new InvalidLoginDetails("Invalid username or password");
            }
        }
        finally {
            // is or request may still be null when the failure came earlier. The exception that
            // close then raises is ignored.
            try
            {
                is.close();
            }
            catch (Exception e)
            {

            }
            try
            {
                request.close();
            }
            catch (Exception e)
            {

            }
        }

        return serverResponse;
    }

    /**
     * Joins user and password with a colon, encodes the result in Base64 with NO_WRAP so the
     * header has no line breaks, and prefixes 'Basic '. getBytes uses the platform default
     * charset.
     */
    public static String getBasicAuthValue(String user,String password)
    {
        String token = user + ":" + password;
        token = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
        return  "Basic " + token;
    }
}
