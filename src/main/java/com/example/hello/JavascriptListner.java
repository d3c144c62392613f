/*
 * Cordova plugin serving the app's JavaScript side. execute dispatches on the action name to log
 * in against the server, read the cached login, queue, count, list, send and delete plantation
 * records, and log out. Database work goes through the DatabaseHandler returned by
 * VanamManamService.getDbHandler. Every branch answers through callbackContext with success or
 * error text and returns true only on success. SEND_PLANTATION_DATA validates a record and saves
 * it locally. sendData later posts records one at a time and removes a row once the server replies
 * or rejects the credentials. LOGOUT is refused while the queue count is not zero.
 */
package com.example.hello;

import android.util.Log;

import com.example.exceptions.InvalidLoginDetails;
import com.example.exceptions.ServerUnavailable;
import com.example.validators.PlantationDetailsValidator;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptListner extends CordovaPlugin
{

    // server url

    public  static  String main_url = "https://plantations.example/mobile";
    /**
     * These URLs are built from main_url once, when the class initialises. Reassigning main_url
     * later does not change them.
     */
    public static  String login_url = main_url + "/login";
    public static  String plantation_url = main_url + "/plantations";


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Any exception a branch does not catch, including a JSONException from bad args, reaches
        // the outer catch and is reported as the exception text.
        try
        {
            if(action.equals("LOGIN"))
            {
                Log.i("[login Data]","login requested");
                String message = null;
                JSONObject reply = null;
                JSONObject last_post = null;
                String ret = "";



                try
                {
                    // args[0] must hold user and password. The whole object is also sent as the
                    // request body.
                    last_post = args.getJSONObject(0);
                    String user = last_post.getString("user");
                    String password = last_post.getString("password");


                    // send data to server

                    String auth_value = HttpUtility.getBasicAuthValue(user,password);

                    HashMap<String,String> headers = new HashMap<String, String>();
                    headers.put("Authorization",auth_value);


                    try
                    {
                        // A null server_reply, from an unexpected status or a read failure, makes
                        // the JSONObject constructor throw. Control then lands in the catch with
                        // message still null.
                        String server_reply = HttpUtility.postDataString(login_url,headers,last_post.toString().getBytes());
                        reply = new JSONObject(server_reply);
                        reply.put("user",user);
                        reply.put("password",password);
                        ret = reply.toString();
                    }
                    catch (Exception e)
                    {
                        message = null;
                        Log.e("SEND PLANTATIONS",e.toString());
                        if(e instanceof InvalidLoginDetails)
                        {
                            message = "Invalid username or password";
                        }
                        if(e instanceof ServerUnavailable)
                        {
                            message = "Unable to contact server, please check internet connection";
                        }
                    }

                    // reply is null only when the post or the parse failed. If message is still
                    // null, neither known exception occurred, so a generic connection message is
                    // used.
                    if(reply == null) {
                        if(message == null)
                        {
                            message = "Unable to contact server, please check internet connection";
                        }
                        reply = new JSONObject();
                        reply.put("error_msg", message);
                    }
                    else
                    {
                        // ret already carries user and password, so reply is rebuilt from it. The
                        // logged copy drops only the password.
                        reply = new JSONObject(ret);
                        // log the response without the password
                        JSONObject logged = new JSONObject(ret);
                        logged.remove("password");
                        Log.e("LOGIN RESPONSE",logged.toString());
                    }
                }
                catch (Exception e)
                {
                    Log.e("LOGIN",e.toString());
                    callbackContext.error("Failed to login, invalid details ");
                    return false;
                }

                // An error_msg key here comes either from the failure path above or from the
                // server's own login reply. Both are shown to the user as the error.
                if(reply.has("error_msg"))
                {
                    // invalid login details
                    String error = "Login Failed, plz try later";
                    try{ error = reply.getString("error_msg"); } catch(Exception e) {}
                    callbackContext.error(error);
                    return false;
                }


                // addLoginData writes the credentials into reply again and stores the result. On
                // success the caller receives ret, which is the server reply with user and
                // password added.
                DatabaseHandler db = VanamManamService.getDbHandler();
                boolean status = db.addLoginData(last_post,reply);
                if(status)
                {
                    callbackContext.success(ret);
                    return true;
                }
                else
                {
                    callbackContext.error("Login failed");
                    return false;
                }

            }
            else if(action.equals("GET_LOGIN_DETAILS"))
            {
                DatabaseHandler db = VanamManamService.getDbHandler();
                JSONObject reply = db.getLoginData();
                if(reply != null)
                {
                    if(reply.has("data"))
                    {
                        // This is the stored login reply text, which still includes user and
                        // password.
                        String user_data = reply.getString("data");
                        callbackContext.success(user_data);
                        return true;
                    }
                }
                callbackContext.error("Login details not found");

                return false;
            }
            else if(action.equals("SEND_PLANTATION_DATA"))
            {
                // args[0] needs user, password and object keys. Only object is validated, but the
                // whole obj is saved and later sent.
                JSONObject obj = args.getJSONObject(0);
                if(! obj.has("user")) {
                    callbackContext.error("User details not found");
                    return false;
                }
                if(!obj.has("password")) {
                    callbackContext.error("password details not found");
                    return false;
                }
                if(! obj.has("object"))
                {
                    callbackContext.error("Plantation details not found");
                    return false;
                }
                JSONObject data = obj.getJSONObject("object");
                String device_id = VanamManamService.getStoredDeviceId();
                // The device id is written into the object itself, so it becomes part of the JSON
                // that is stored and sent.
                data.put("imei",device_id);

                // Do validations


                JSONObject errors = null;
                PlantationDetailsValidator v = new PlantationDetailsValidator();
                try {
                    errors = v.validate(data);
                }
                catch (Exception e)
                {
                    Log.w("VALIDATIONS",e.toString());
                } finally {
                    // A null result and a validator exception both become one generic error, so
                    // the record is not saved.
                    if(errors == null)
                    {
                        errors = new JSONObject();
                        errors.put("data","Please verify all fields");
                    }
                }

                // An empty errors object means the record is valid. Otherwise only the first key
                // the iterator yields is reported.
                if(errors.length() > 0)
                {
                    Iterator<String> it = errors.keys();
                    if( it.hasNext())
                    {
                        String key = it.next();
                        String value = errors.getString(key);
                        callbackContext.error(value);
                        return false;
                    }
                }


                // if valid

                DatabaseHandler db = VanamManamService.getDbHandler();
                boolean status = db.savePlantationDetails(obj);

                if(status)
                {
                    callbackContext.success("Saved details, will send to sender later");
                    return true;
                }

                callbackContext.error("Failed to save details");
                return false;

            }
            else if(action.equals("TOTAL_PLANTATIONS"))
            {
                DatabaseHandler db = VanamManamService.getDbHandler();
                // result may be -1 after a database error and is passed on unchanged as count.
                int result = db.countTotalPlantations();

                JSONObject reply = new JSONObject();
                reply.put("count",result);

                callbackContext.success(reply.toString());
                return true;
            }
            else if(action.equals("GET_PLANTATIONS"))
            {

                JSONArray reply = null;
                DatabaseHandler db = VanamManamService.getDbHandler();
                JSONObject last_post = null;
                try {
                    last_post = args.getJSONObject(0);
                }
                catch (Exception e)
                {

                }
                // Both limit and id are required. id is the last row id the caller has seen, and 0
                // starts from the lowest ids.
                if((last_post == null) || (!last_post.has("limit")) || (! last_post.has("id")))
                {
                    callbackContext.error("Details not found");
                    return false;
                }
                else
                {

                    int limit = last_post.getInt("limit");
                    int start = last_post.getInt("id");
                    reply = db.getPlantationData(limit,start);
                    callbackContext.success(reply.toString());
                    return true;
                }
            }

            else if(action.equals("LOGOUT"))
            {
                DatabaseHandler db = VanamManamService.getDbHandler();
                int pending_count = db.countTotalPlantations();
                // Only a count of exactly 0 lets the saved login be cleared. The -1 from a
                // database error also blocks logout.
                if(pending_count == 0)
                {
                    db.deleteLoginData();
                    callbackContext.success("No pending records, user can logout");
                    return true;
                }
                else
                {
                    callbackContext.error("Some records need to be synced with server, please wait.");
                    return false;
                }


            }
            else if(action.equals("SEND_PLANTATION_DETAILS_OF_ID"))
            {
                DatabaseHandler db = VanamManamService.getDbHandler();
                // args[0] is a row id as returned in GET_PLANTATIONS results.
                int id = args.getInt(0);
                JSONObject data = db.getPlantationDataById(id);
                if(data != null)
                {
                    // sendData returns null on success. The row may already be deleted even when
                    // an error text comes back.
                    String error = sendData(data,db);
                    if(error == null)
                    {
                        callbackContext.success("Sent Successfully");
                        return true;
                    }
                    callbackContext.error(error);
                    return false;
                }
                callbackContext.error("No plantation details found with id");
                return false;
            }
            else if(action.equals("DELETE_PLANTATION_DETAILS_OF_ID"))
            {
                DatabaseHandler db = VanamManamService.getDbHandler();
                int id = args.getInt(0);
                // status is true even when no row had this id, so the not-found message appears
                // only when the delete itself fails.
                boolean status = db.deletePlantationData(id);
                if(status)
                {
                    callbackContext.success("Deleted plantation details");
                    return true;
                }
                callbackContext.error("No plantation details found with id");
                return false;
            }

            else if(action.equals("DELETE_ALL_PLANTATION_DETAILS"))
            {
                DatabaseHandler db = VanamManamService.getDbHandler();
                // args[0] is read only to require an argument. If it is missing, the read throws
                // into the outer catch and nothing is deleted.
                args.getInt(0);
                boolean status = db.deleteAllPlantations();
                if(status)
                {
                    callbackContext.success("Deleted all plantation details");
                    return true;
                }
                callbackContext.error("No plantation details found");
                return false;
            }
            else
            {
                callbackContext.error("Unknown option");
                return false;
            }

        }
        catch (Exception e)
        {
            Log.w("JS LISTENER",e.toString());
            callbackContext.error(e.toString());
            return false;
        }
    }

    /**
     * Posts one stored record to plantation_url with Basic auth built from its saved credentials
     * and returns null or an error text. If the server replies with error_msg, the row is deleted
     * and 'Server failed to save' is returned. On a 401 the row is deleted and the
     * internet-or-credentials text is returned. On a timeout or refused connection the row is kept
     * and the same text is returned.
     */
    public static String sendData(JSONObject data,DatabaseHandler db)
    {
        String error = null;
        try {
            String url = plantation_url;

            int id = data.getInt("id");
            String user = data.getString("user");
            String password = data.getString("password");

            // data is the JSON text that savePlantationDetails stored: the whole
            // SEND_PLANTATION_DATA request, including user, password and object.
            String plantation_data = data.getString("data");

            String auth_value = HttpUtility.getBasicAuthValue(user,password);
            HashMap<String,String> headers = new HashMap<String, String>();
            headers.put("Authorization",auth_value);

            boolean delete = false;
            JSONObject server_response = null;
            try
            {
                String server_reply = HttpUtility.postDataString(url,headers,plantation_data.getBytes());
                server_response = new JSONObject(server_reply);

            }
            catch (Exception e)
            {
                Log.e("SEND PLANTATIONS",e.toString());
                // A 401 means the stored credentials were rejected, so the row is dropped rather
                // than retried. Timeouts and refused connections leave delete false, which keeps
                // the row for a later attempt.
                if(e instanceof InvalidLoginDetails)
                {
                    delete = true;
                }
                if(e instanceof ServerUnavailable)
                {
                    delete = false;
                }
            }

            // Any reply that parses ends the record's stay in the queue: the row is deleted
            // whether or not the server reported error_msg.
            if(server_response != null)
            {
                if(server_response.has("error_msg"))
                {
                    Log.e("SEND PLANTATIONS FAILED","Server failed to save");
                    delete = true;
                    error = "Server failed to save";
                }
                else
                {
                    // success
                    delete = true;
                }
            }
            else
            {
                Log.e("SEND PLANTATIONS FAILED","Failed may be NO INTERNET | INVALID username or password");
                error = "Failed may be NO INTERNET | INVALID username or password";
            }
            // A failed delete is only logged and does not change the returned error.
            if(delete)
            {
                boolean deleted = db.deletePlantationData(id);
                if(deleted)
                {
                    Log.e("DELETED PLANTATION", "Deleted successfully " +  id);
                }
                else
                {
                    Log.e("DELETED PLANTATION","Failed to delete " +  id);
                }
            }



        }
        catch (Exception e)
        {
            // Errors reading the record or deleting it are logged here. error keeps whatever value
            // it already had, which is null if none was set yet.
            Log.e("SYNC PLANTATIONS",e.toString());
        }
        return error;
    }



}
