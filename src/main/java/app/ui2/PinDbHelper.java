/*
 * Opens and versions the SQLCipher-encrypted database "athiptv_v2.db" at schema version 14, shared
 * through one lazily created instance. getInstance first calls MyApplicationMain.migrateDatabase
 * for "athiptv" at version 13, and only then builds the helper on the application context.
 * onCreate lays down the full current schema for a new file. onUpgrade applies numbered steps in
 * ascending order, so a database at any older version ends with the same tables. Write-ahead
 * logging is turned on in onConfigure, which runs before the create or upgrade work.
 */
package app.ui2;

import android.content.Context;

import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PinDbHelper extends SQLiteOpenHelper{

    /**
     * Created at most once; the synchronized getInstance guards the check and the assignment
     * together.
     */
    private static PinDbHelper instance;

    public static synchronized PinDbHelper getInstance(Context ctx) {
        if (instance == null) {

            // migrate from old db first
            MyApplicationMain.migrateDatabase(ctx, "athiptv", 13, LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(ctx));

            // The application context lets the long-lived singleton avoid holding an Activity.
            instance = new PinDbHelper(ctx.getApplicationContext());
        }

        return instance;
    }

    public PinDbHelper(Context context) {
        // Version 14 must equal the highest oldVersion step in onUpgrade; raising it needs a new
        // step there and the same change in onCreate.
        super(context, "athiptv_v2.db", null, 14, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                // preKey sets the default key-derivation iteration count to 32000 before the key
                // is applied, and postKey sets the same count on this connection afterwards.
                database.execSQL("PRAGMA cipher_default_kdf_iter = 32000");
            }
            @Override
            public void postKey(SQLiteDatabase database) {
                database.execSQL("PRAGMA kdf_iter = 32000");
            }
        });
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // WAL lets readers keep reading while a writer commits.
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    /**
     * The tables here must match what onUpgrade produces at version 14: iptvlist, genreseq and the
     * rest carry exactly the columns the upgrade steps add.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table iptvlist (_id integer primary key autoincrement, mid text, genre text, title text, url text, pglock int, quality int,snap text,category text,playback int default 0,sc text,num int,ts_duration int default 10,ts_count int default 6);");
        db.execSQL("create table favlist (_id integer primary key autoincrement, url text);");
        // Unique index on url keeps a URL from appearing twice in favourites; inserting a
        // duplicate fails.
        db.execSQL("create unique index index0 on favlist(url);");

        db.execSQL("create table iptvepg  (_id integer primary key autoincrement, mid text, starttime int, endtime int, duration int, name text, shortText text, extendText text);");

        db.execSQL("create table epg (_id integer primary key autoincrement, chid text, start int, stop int, title text, descr text)");
        // At most one programme per channel per start time; ChannelListAdapter2 reads this table
        // by chid, start and stop.
        db.execSQL("create unique index epgunique on epg(chid,start);");

        db.execSQL("create table genreseq(genre text, seq integer default 1000,category text,pglock int default 0);");
        db.execSQL("create unique index genreseqindex0 on genreseq(genre,category);");

        db.execSQL("create table reservation(_id integer primary key autoincrement, type int, chid text, title text,sid int, num int, starttime int, endtime int, eventTitle text);");
        db.execSQL("create unique index reservationunique on reservation(chid,starttime);");

        db.execSQL("create table pref(_key char(64), _value text);");
        db.execSQL("create unique index prefkey0 on pref(_key);");

        db.execSQL("create table recentwatch(mid char(128), title text, url text, genre text);");
        db.execSQL("create unique index recentwatchkey0 on recentwatch(mid);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block tests only oldVersion, so a database at version 7 runs every block from
        // oldVersion < 8 through oldVersion < 14 in order.
        if (oldVersion < 2) {
            db.execSQL("create table epg (_id integer primary key autoincrement, chid text, start int, stop int, title text, descr text)");
            db.execSQL("create unique index epgunique on epg(chid,start);");
        }

        if (oldVersion < 3) {
            db.execSQL("alter table iptvlist add column snap text;");
        }

        if (oldVersion < 4) {
            db.execSQL("create table genreseq(genre text, seq integer default 1000);");
            db.execSQL("create unique index genreseqindex0 on genreseq(genre);");
        }

        if (oldVersion < 5) {
            db.execSQL("alter table iptvlist add column category text;");
            // genreseq is dropped and recreated with category, so its rows are lost, and the
            // unique index is rebuilt over (genre, category).
            db.execSQL("drop table genreseq");
            db.execSQL("create table genreseq(genre text, seq integer default 1000,category text);");
            db.execSQL("create unique index genreseqindex0 on genreseq(genre,category);");
        }

        if (oldVersion < 6) {
            db.execSQL("alter table genreseq add column pglock int default 0;");
        }

        if (oldVersion < 7) {
            db.execSQL("alter table iptvlist add column playback int default 0;");
        }

        if (oldVersion < 8) {
            db.execSQL("alter table iptvlist add column sc text");
        }

        if (oldVersion < 9) {
            // iptvlist is dropped and recreated, discarding its rows; the new definition already
            // has the columns from steps 3, 5, 7 and 8, and steps 10 and 12 add the rest.
            db.execSQL("drop table iptvlist");
            db.execSQL("create table iptvlist (_id integer primary key autoincrement, mid text, genre text, title text, url text, pglock int, quality int,snap text,category text,playback int default 0,sc text);");
        }

        if (oldVersion < 10) {
            db.execSQL("alter table iptvlist add column num int;");
        }

        if (oldVersion < 11) {
            db.execSQL("create table reservation(_id integer primary key autoincrement, type int, chid text, title text,sid int, num int, starttime int, endtime int, eventTitle text);");
            db.execSQL("create unique index reservationunique on reservation(chid,starttime);");
        }

        if (oldVersion < 12) {
            db.execSQL("alter table iptvlist add column ts_duration int default 10;");
            db.execSQL("alter table iptvlist add column ts_count int default 6;");
        }

        if (oldVersion < 13) {
            db.execSQL("create table pref(_key char(64), _value text);");
            db.execSQL("create unique index prefkey0 on pref(_key);");
        }

        if (oldVersion < 14) {
            db.execSQL("create table recentwatch(mid char(128), title text, url text, genre text);");
            db.execSQL("create unique index recentwatchkey0 on recentwatch(mid);");
        }
    }
}
