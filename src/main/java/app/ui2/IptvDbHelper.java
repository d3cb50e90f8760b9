package app.ui2;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the SQLCipher-encrypted EPG database "athiptvepg_v2.db" at schema version 2.
 * Key-derivation iterations are fixed at 32000 around keying, WAL journaling is turned on for each
 * connection, the channel, favourite, EPG and genre-order tables are created, and a version 1 file
 * is upgraded by adding the epg filename column.
 */
public class IptvDbHelper extends SQLiteOpenHelper {
    public IptvDbHelper(Context context) {
        // The iteration count must match the one used when the file was created, or the database
        // cannot be opened. preKey sets the default for new keys and postKey sets it for this
        // connection.
        super(context, "athiptvepg_v2.db", null, 2, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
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
        // WAL mode lets readers continue while a writer commits.
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table iptvlist (_id integer primary key autoincrement, mid text, genre text, title text, url text, pglock int, quality int,snap text,category text );");
        db.execSQL("create table favlist (_id integer primary key autoincrement, url text);");
        db.execSQL("create unique index index0 on favlist(url);");

        db.execSQL("create table iptvepg  (_id integer primary key autoincrement, mid text, starttime int, endtime int, duration int, name text, shortText text, extendText text);");

        db.execSQL("create table epg (_id integer primary key autoincrement, type int, chid text, start int, stop int, title text, descr text, session integer default 0,url text,url2 text,filename text)");
        // Each (type, chid, start) may appear only once, so a second EPG row for the same
        // programme slot violates the index.
        db.execSQL("create unique index epgunique on epg(type,chid,start);");

        db.execSQL("create table genreseq(genre text, seq integer default 1000,category text);");
        // Each genre may appear only once per category.
        db.execSQL("create unique index genreseqindex0 on genreseq(genre,category);");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Fresh installs already have filename from onCreate, so only files older than version 2
        // need the column added.
        if (oldVersion < 2) {
            db.execSQL("alter table epg add column filename text;");
        }
    }
}
