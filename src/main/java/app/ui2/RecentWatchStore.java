/*
 * Keeps the recently watched list in the recentwatch table of the app service's prefDb, newest
 * first by rowid. Each getter reads one column of the row at a given offset from the newest. add()
 * inserts a row and trims the table to 10 rows by dropping the lowest rowid. Apart from add(),
 * every method swallows database errors and returns 0, "" or nothing.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.jaltavan.iptvauth.MyApplicationMain;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Recently watched channels kept in the service's prefDb, newest first by rowid.
 */
public class RecentWatchStore {
    com.jaltavan.iptvauth.IptvAuthManager database;
    public RecentWatchStore(Context context, String name) {
        // The constructor stores the service object from MyApplicationMain, and all queries go
        // through its prefDb.
        this.database = MyApplicationMain.getIptvService();
        final WeakReference<Context> activityRef = new WeakReference<Context>(context);

        {
            // getFilesDir().getParent() is the app's data directory, so this removes
            // shared_prefs/iptv.recentbrazil.xml if it exists. The weak reference is read at once,
            // so the context must be non-null.
            File file = new File(activityRef.get().getFilesDir().getParent() + "/shared_prefs/" + "iptv.recentbrazil" + ".xml");
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns the row count, or 0 if the query fails.
     */
    public int count2() {
        int count = 0;
        try {
            Cursor cursor = this.database.prefDb.rawQuery("select count(*) from recentwatch;", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception exception) {
        }
        return count;
    }

    /**
     * The bound argument removes every row whose mid equals the given value.
     */
    public void remove(String mid) {
        String[] args = new String[1];
        args[0] = mid;
        try {
            this.database.prefDb.execSQL("delete from recentwatch where mid= ?", args);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Offset 0 is the newest row. An offset at or past the row count, or any error, returns "".
     * Each getter runs its own query, so reading several columns across a call to add() may mix
     * values from different rows.
     */
    public String getGenre(int offset) {
        String genre = "";
        try {
            Cursor cursor = this.database.prefDb.rawQuery("select genre from recentwatch order by rowid desc limit 1 offset " + offset, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                genre = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return genre;
    }

    public String getMid(int offset) {
        String mid = "";
        try {
            Cursor cursor = this.database.prefDb.rawQuery("select mid from recentwatch order by rowid desc limit 1 offset " + offset, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                mid = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return mid;
    }

    public String getTitle(int offset) {
        String title = "";
        try {
            Cursor cursor = this.database.prefDb.rawQuery("select title from recentwatch order by rowid desc limit 1 offset " + offset, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                title = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return title;
    }

    public String getUrl(int offset) {
        String url = "";
        try {
            Cursor cursor = this.database.prefDb.rawQuery("select url from recentwatch order by rowid desc limit 1 offset " + offset, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                url = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return url;
    }

    public void add(String mid, String genre, String title, String url) {
        String sMid = DatabaseUtils.sqlEscapeString(mid);
        String sGenre = DatabaseUtils.sqlEscapeString(genre);
        String sTitle = DatabaseUtils.sqlEscapeString(title);
        String sUrl = DatabaseUtils.sqlEscapeString(url);
        // On a uniqueness conflict, REPLACE deletes the old row and inserts a new one with a fresh
        // rowid, which moves that entry to the newest position.
        this.database.prefDb.execSQL("insert or replace into recentwatch(mid,title,url,genre) values("+sMid+","+sTitle+","+sUrl+","+sGenre+");");
        // Only one row is removed per call. With 11 rows, the lowest rowid goes and 10 remain.
        // Errors from these statements are not caught.
        if (count2() > 10) {
            this.database.prefDb.execSQL("DELETE FROM recentwatch WHERE rowid = (SELECT MIN(rowid) FROM recentwatch);");
        }
    }
}
