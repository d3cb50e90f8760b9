/*
 * Exposes the pref key/value table of the encrypted PIN database to other components. onCreate
 * opens one writable database, keyed by the native LibLoader method, and every later call reuses
 * it. query returns pref rows. update upserts a fixed set of named keys and notifies observers of
 * the URI. insert, delete and getType do nothing.
 */
package com.jaltavan.iptvauth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import app.ui2.PinDbHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class MyContentProvider extends ContentProvider {
    private SQLiteDatabase database;
    /**
     * Both "pref" and "pref/<anything>" map to code 1. Only update checks the match; query reads
     * pref for any URI.
     */
    static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.jaltavan.iptvauth.MyContentProvider", "pref", 1);
        uriMatcher.addURI("com.jaltavan.iptvauth.MyContentProvider", "pref/*", 1);
    }
    @Override
    public boolean onCreate() {

        // SQLCipher's native libraries must load before the database is opened, because a provider
        // can be created before other startup code has run.
        net.sqlcipher.database.SQLiteDatabase.loadLibs(getContext());
        this.database = PinDbHelper.getInstance(getContext()).getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(getContext()));

        // Returning false tells the system the provider failed to start.
        return (this.database == null)? false:true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
        // Null or empty sort order falls back to ordering by _key.
        String sort_by = sortOrder;
        if (sort_by==null || sort_by.isEmpty()) {
            sort_by = "_key";
        }
        // Selection and arguments are passed through, and a null projection returns every column.
        Cursor c = database.query("pref", projection, selection,selectionArgs,null,null,sort_by);
        //---register to watch a content URI for changes---
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
        // Each key is read as a String; a value of another type for one of these keys throws
        // ClassCastException. Keys outside this list are ignored, as are selection and
        // selectionArgs.
        String access_token = (String)values.get("access_token");
        String refresh_token = (String)values.get("refresh_token");
        String auth_xml= (String)values.get("auth_xml");
        String auth_id = (String)values.get("auth_id");
        String auth_status = (String)values.get("auth_status");
        String auth_ip = (String)values.get("auth_ip");
        String auth_by = (String)values.get("auth_by");
        String auth_expire= (String)values.get("auth_expire");
        String pin_code = (String)values.get("pin_code");


        int count = 0;
        // Each non-null key is upserted in its own statement, and count tracks how many were
        // written. Values holding auth_id and pin_code give 2. A URI that does not match writes
        // nothing and returns 0. A row is replaced only if pref has a unique constraint on _key.
        switch (uriMatcher.match(uri)){
            case 1:
                if (access_token!=null) {
                    // sqlEscapeString wraps the value in single quotes and doubles embedded ones,
                    // so ab'c becomes 'ab''c' before it is placed in the SQL text.
                    String access_token2 = DatabaseUtils.sqlEscapeString(access_token);
                    database.execSQL("insert or replace into pref(_key,_value) values('access_token'," + access_token2 + ")");
                    count++;
                }
                if (refresh_token!=null) {
                    String refresh_token2 = DatabaseUtils.sqlEscapeString(refresh_token);
                    database.execSQL("insert or replace into pref(_key,_value) values('refresh_token'," + refresh_token2 + ")");
                    count++;
                }
                if (auth_xml!=null){
                    String auth_xml2 = DatabaseUtils.sqlEscapeString(auth_xml);
                    database.execSQL("insert or replace into pref(_key,_value) values('auth_xml'," + auth_xml2+")");
                    count++;
                }
                if (auth_id!=null) {
                    String auth_id2 = DatabaseUtils.sqlEscapeString(auth_id);
                    database.execSQL("insert or replace into pref(_key,_value) values('auth_id'," + auth_id2 + ")");
                    count++;
                }
                if (auth_status!=null) {
                    String auth_status2 = DatabaseUtils.sqlEscapeString(auth_status);
                    database.execSQL("insert or replace into pref(_key,_value) values('auth_status'," + auth_status2 + ")");
                    count++;
                }
                if (auth_ip!=null) {
                    String auth_ip2 = DatabaseUtils.sqlEscapeString(auth_ip);
                    database.execSQL("insert or replace into pref(_key,_value) values('auth_ip'," + auth_ip2 + ")");
                    count++;
                }
                if (auth_by!=null) {
                    String auth_by2 = DatabaseUtils.sqlEscapeString(auth_by);
                    database.execSQL("insert or replace into pref(_key,_value) values('auth_by'," + auth_by2 + ")");
                    count++;
                }
                if (auth_expire!=null) {
                    String auth_expire2 = DatabaseUtils.sqlEscapeString(auth_expire);
                    database.execSQL("insert or replace into pref(_key,_value) values('auth_expire'," + auth_expire2 + ")");
                    count++;
                }
                if (pin_code!=null) {
                    String pin_code2 = DatabaseUtils.sqlEscapeString(pin_code);
                    database.execSQL("insert or replace into pref(_key,_value) values('pin_code'," + pin_code2 + ")");
                    count++;
                }
                break;
        }
        // Observers are notified only when at least one key was written.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
