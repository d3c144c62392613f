/*
 * Keeps a local SQLite store with two tables: a cached login holding the credentials plus the
 * server's login reply as JSON text, and a queue of plantation records waiting to be posted. Each
 * method opens the writable database itself and turns rows into org.json objects. Failures are
 * caught and logged, and the method returns false, -1, null or an empty array instead of throwing.
 * Records are addressed by SQLite rowid, which the paged reader uses as a cursor: the caller
 * passes the last id it has seen and gets rows with larger ids. addLoginData clears the login
 * table before inserting, so it leaves a single login row.
 */
package com.example.hello;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper

{
    // we need to update the version to update the schema
    private static final int DB_VERSION = 2;
    // database name
    private static final String DB_NAME = "vanammanam";
    // login table
    private static final String TABLE_LOGIN = "login";
    // plantations table
    private static final String TABLE_DATA = "data";



    /**
     * Used only to log the database file path in deletePlantationData.
     */
    private Context ctx;
    /**
     * Passing DB_VERSION makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * schema version. No cursor factory is used.
     */
    public DatabaseHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.ctx = context;
    }

    /**
     * Runs when the database file is first created. Each CREATE has its own try block, so a
     * failure on one table is logged and the other table is still attempted.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        /* Create tables */
        String CREATE_TABLE_LOGIN = "CREATE TABLE "+TABLE_LOGIN+"( user TEXT, password TEXT, data TEXT)";
        // rowid is declared as the primary key and status defaults to 0. SQLite stamps created_on
        // as 'YYYY-MM-DD HH:MM:SS' text in UTC, which getPlantationData(limit,start) later parses.
        String CREATE_TABLE_DATA = "CREATE TABLE "+TABLE_DATA+" (rowid INTEGER PRIMARY KEY, user TEXT, password TEXT, status INTEGER DEFAULT 0, created_on TIMESTAMP DEFAULT CURRENT_TIMESTAMP, data TEXT NOT NULL, error TEXT)";
        try
        {
            db.execSQL(CREATE_TABLE_LOGIN);
        }
        catch (Exception e)
        {
            Log.i(TABLE_LOGIN, e.toString());
        }
        try
        {
            db.execSQL(CREATE_TABLE_DATA);
        }
        catch (Exception e)
        {
            Log.i(TABLE_DATA, e.toString());
        }
    }

    /**
     * Upgrading discards all data: both tables are dropped, with any error ignored, and onCreate
     * rebuilds them. Queued plantation rows and the saved login are removed whatever the old and
     * new versions are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        try
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        }
        catch (Exception e)
        {

        }
        try
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATA);
        }
        catch (Exception e)
        {

        }
        onCreate(db);
    }

    /* stores user, password and the login response (with user and password added) as data */
    public boolean addLoginData(JSONObject js,JSONObject reply)
    {
        boolean status = false;

        SQLiteDatabase db = this.getWritableDatabase();

        // This runs before user and password are read. If js lacks either key, the old login is
        // already gone and false is returned.
        this.deleteLoginData(); // clean up previous data

        try
        {
            String username = js.getString("user");
            String password = js.getString("password");
            // Writes the credentials into the caller's reply object itself, so the caller sees
            // them too. The stored data column holds this merged JSON text.
            reply.put("user", username);
            reply.put("password", password);
            String data = reply.toString();


            ContentValues values = new ContentValues();
            values.put("user", username);
            values.put("password", password);
            values.put("data", data);

            // inserting row
            db.insert(TABLE_LOGIN, null, values);
            // The database is closed only on the success path. SQLiteOpenHelper reopens it on the
            // next getWritableDatabase call.
            db.close();
            status = true;

        }
        catch (Exception e)
        {
            Log.e("addLoginData", e.toString());
        }
        return status;
    }

    public JSONObject getLoginData()
    {
        // Stays null when the table is empty or the query fails. GET_LOGIN_DETAILS reports that as
        // login details not found.
        JSONObject json = null;

        try
        {
            // The indexes 0 to 2 below depend on the column order from onCreate: user, password,
            // data. With LIMIT 1 the do-while body runs at most once.
            String selectQuery = "SELECT * FROM " + TABLE_LOGIN + " LIMIT 1";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst())
            {
                do
                {
                    json = new JSONObject();
                    String user       = cursor.getString(0);
                    String password       = cursor.getString(1);
                    String data = cursor.getString(2);
                    json.put("user", user);
                    json.put("password", password);
                    json.put("data", data);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Log.e("getLoginData", e.toString());
        }

        return json;
    }

    /**
     * Returns true once the DELETE runs, even when there was no row to remove.
     */
    public boolean deleteLoginData()
    {
        boolean status = false;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + TABLE_LOGIN );
            status = true;
        }
        catch (Exception e)
        {
            Log.e("deleteLoginData", e.toString());
        }


        return status;
    }

    public boolean savePlantationDetails(JSONObject js)
    {
        boolean status = false;

        SQLiteDatabase db = this.getWritableDatabase();


        try
        {
            String username = js.getString("user");
            String password = js.getString("password");

            // data is the whole js object, so it still holds user and password alongside whatever
            // else the caller put in it.
            String data = js.toString();


            ContentValues values = new ContentValues();
            values.put("user", username);
            values.put("password", password);
            values.put("status", 0);
            values.put("data", data);

            // inserting row
            db.insert(TABLE_DATA, null, values);
            db.close();
            status = true;

        }
        catch (Exception e)
        {
            Log.e("savePlantationDetails", e.toString());
        }
        return status;
    }

    /**
     * Returns -1 when the count query fails. LOGOUT allows logging out only on a count of exactly
     * 0, so -1 blocks it.
     */
    public int countTotalPlantations()
    {
        int reply = -1;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor mCount= db.rawQuery("select count(*) from "+TABLE_DATA, null);
            mCount.moveToFirst();
            int count= mCount.getInt(0);
            mCount.close();
            reply = count;

        }
        catch (Exception e)
        {
            Log.e("countTotalPlantations", e.toString());
        }


        return reply;
    }

    public JSONArray getPlantationData(int limit)
    {
        JSONArray reply = new JSONArray();
        try
        {
            // Returns up to limit rows in whatever order SQLite yields, without created_on. In
            // SQLite a negative LIMIT means no limit.
            String selectQuery = "SELECT rowid,user,password,data FROM " + TABLE_DATA + " LIMIT " + limit;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst())
            {
                do
                {
                    JSONObject json = new JSONObject();
                    int id            = cursor.getInt(0);
                    String user       = cursor.getString(1);
                    String password   = cursor.getString(2);
                    String data       = cursor.getString(3);
                    json.put("id", id);
                    json.put("user", user);
                    json.put("password", password);
                    json.put("data", data);
                    reply.put(json);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Log.e("getPlantationData", e.toString());
        }

        return reply;
    }

    /**
     * Returns true whenever the statement runs, even if no row had that id.
     */
    public boolean deletePlantationData(int id)
    {
        boolean status = false;
        try
        {
            // Logs the database file path at error level on every call. It has no effect on the
            // result.
            Log.e("DB PATH",ctx.getDatabasePath(DB_NAME).getAbsolutePath());
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + TABLE_DATA + " WHERE rowid = "+id);
            status = true;
        }
        catch (Exception e)
        {
            Log.e("deletePlantationData", e.toString());
        }


        return status;
    }

    /**
     * Returns true once the DELETE runs, including when the table was already empty.
     */
    public boolean deleteAllPlantations()
    {
        boolean status = false;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + TABLE_DATA );
            status = true;
        }
        catch (Exception e)
        {
            Log.e("deleteAllPlantations", e.toString());
        }


        return status;
    }

    /**
     * Returns null when no row has that id or when the query fails.
     */
    public JSONObject getPlantationDataById(int id)
    {
        JSONObject json = null;
        try
        {
            String selectQuery = "SELECT rowid,user,password,data FROM " + TABLE_DATA + " WHERE rowid = "+ id +" LIMIT 1";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst())
            {
                do
                {
                    json = new JSONObject();
                    int _id           = cursor.getInt(0);
                    String user       = cursor.getString(1);
                    String password       = cursor.getString(2);
                    String data = cursor.getString(3);
                    json.put("id", _id);
                    json.put("user", user);
                    json.put("password", password);
                    json.put("data", data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Log.e("getPlantationDataById", e.toString());
        }

        return json;
    }

    /**
     * Pages the queue by id: it returns rows with rowid greater than start, up to limit rows. For
     * example, limit 20 and start 0 give up to 20 rows with ids above 0. Passing the last id
     * returned as the next start fetches the following page.
     */
    public JSONArray getPlantationData(int limit,int start)
    {
        JSONArray reply = new JSONArray();
        try
        {
            // rows after the given id
            String selectQuery = "SELECT rowid,user,password,data,created_on FROM " + TABLE_DATA + " WHERE rowid > "+start+" LIMIT " + limit;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst())
            {
                do
                {
                    JSONObject json = new JSONObject();
                    int id            = cursor.getInt(0);
                    String user             = cursor.getString(1);
                    String password         = cursor.getString(2);
                    String data             = cursor.getString(3);
                    String date               = cursor.getString(4);
                    // ts stays 0 when created_on is null or cannot be parsed, so a date of 0
                    // stands for an unknown time.
                    long ts = 0;
                    try {
                        // Timestamp.valueOf reads 'yyyy-mm-dd hh:mm:ss' as local time, and getTime
                        // returns epoch milliseconds.
                        Timestamp sqlTS = Timestamp.valueOf(date);
                        ts = sqlTS.getTime();
                    } catch (Exception EX)
                    {

                    }
                    json.put("id", id);
                    json.put("user", user);
                    json.put("password",password);
                    json.put("data", data);
                    json.put("date",ts);
                    reply.put(json);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Log.e("getPlantationData", e.toString());
        }

        return reply;
    }

}
