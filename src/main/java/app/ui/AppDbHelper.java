/*
 * Opens the app's main SQLCipher-encrypted database at schema version 8, with WAL journaling and a
 * fixed key-derivation iteration count. onCreate builds the whole current schema in one pass.
 * onUpgrade replays each numbered step above the stored version, so both paths must end with the
 * same tables, columns and indexes. A schema change needs its statement in onCreate, a matching ov
 * < N block in onUpgrade, and a higher version number in the constructor.
 */
package app.ui;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {
    public AppDbHelper(Context activity) {
        // SQLiteOpenHelper compares version 8 with the version stored in the file to choose
        // between onCreate and onUpgrade. The null argument selects the default cursor factory.
        super(
                activity,
                "jaltavan_v2.db",
                null,
                8,
                new SQLiteDatabaseHook() {
                    // preKey runs before the key is applied and sets the default iteration count;
                    // postKey runs after it and sets the count for this database. The file opens
                    // only with the same count it was created with, so changing 32000 makes
                    // existing databases unreadable.
                    @Override
                    public void preKey(SQLiteDatabase database) {
                        database.execSQL("PRAGMA cipher_default_kdf_iter = 32000");
                    }

                    @Override
                    public void postKey(SQLiteDatabase database) {
                        database.execSQL("PRAGMA kdf_iter = 32000");
                    }
                }
        );
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Puts the file in write-ahead logging mode when the helper configures a connection, so
        // readers are not blocked by a writer.
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique index below allows one favbygenre row per (type, genreUrl) pair.
        db.execSQL("create table favbygenre(_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int);");
        db.execSQL("create unique index favbygenreunique on favbygenre(type,genreUrl);");
        db.execSQL("create table genreinfo(_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int, subgenre text, isNew int)");

        // resumelist keeps at most one resume position per mid. duration defaults to 0 when an
        // insert omits it.
        db.execSQL("create table resumelist(_id integer primary key autoincrement, mid text, position int, duration int  default 0);");
        db.execSQL("create unique index resumelistunique on resumelist(mid);");

        db.execSQL("create table episode(_id integer primary key autoincrement, mid text, name text, url text, url2 text, pg int, srt text, genre text, season int," +
                "urlXML text, movie int,urlmap text,isNew int default 0)");
        // Two episode rows conflict only when mid, genre, url, url2 and urlmap all match.
        db.execSQL("create unique index episodeunique on episode(mid,genre,url,url2,urlmap);");

        db.execSQL("create table favlist (_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int,star text);");
        db.execSQL("create unique index favlistunique on favlist(genre);");

        // history keeps one row per (mid, genre) pair. resumePos and duration default to 0 and
        // pg_mode to 18 for inserts that leave them out.
        db.execSQL("create table history(_id integer primary key autoincrement, type int, mid text, title text, url text, url2 text, pg int, srt text, genre text, " +
                "season int, urlXML text, movie int, urlmap text, regdate int, resumePos int default 0, duration int default 0, quality text, slide text, pg_mode int default 18, "+
                "star text)");
        db.execSQL("create unique index historyunique on history(mid, genre);");
        db.execSQL("create table channelnew(_id integer primary key autoincrement, mid text, genre text, title genre, url text,url2 text,srt text, pg int default 0, genreUrl text, "+
                "urlmap text, movie int default 1, season int default 0)");
        db.execSQL("create unique index channelnewunique on channelnew(mid);");
        db.execSQL("create table favmovie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, "+
                "urlmap text, quality text, pg_mode int default 18, star text)");
        db.execSQL("create unique index favmovieunique on favmovie(mid);");
        // voddown has no _id column, so the unique mid index is its only key. Here extend_count
        // and pg are created directly; on upgraded installs the version-6 step adds them.
        db.execSQL("create table voddown(mid text, title text, genre text, movie int default 1, url text, path text, totalSize int default 0, regdate int default 0, "+
                "extend_count int default 0, status int default 0, pg int default 0)");
        db.execSQL("create unique index voddownunique on voddown(mid)");
        db.execSQL("create table movie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, "+
                "isNew int, urlmap text, star text)");
        // Each access code may appear once. startdate and enddate are stored as integers.
        db.execSQL("create table codelist(code char(32), startdate int, enddate int);");
        db.execSQL("create unique index codelistunique on codelist(code);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int ov, int nv) {
        // Each block is independent and runs when the stored version is below its number. An
        // install at version 5 runs the 6, 7 and 8 blocks in order: it gains voddown.pg and
        // extend_count, then the movie table, then codelist.
        if(ov < 2) {
            db.execSQL("create table channelnew(_id integer primary key autoincrement, mid text, genre text, title genre, url text,url2 text,srt text, pg int default 0, genreUrl text, " +
                    "urlmap text, movie int default 1, season int default 0)");
            db.execSQL("create unique index channelnewunique on channelnew(mid);");
        }

        if(ov < 3) {
            db.execSQL("alter table episode add column isNew int default 0");
        }

        if(ov < 4) {
            db.execSQL("create table favmovie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, "+
                    "urlmap text, quality text, pg_mode int default 18, star text)");
            db.execSQL("create unique index favmovieunique on favmovie(mid);");
            // favlist is dropped and recreated with a star column, so any rows it held before
            // version 4 are discarded.
            db.execSQL("drop table favlist");
            db.execSQL("create table favlist (_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int,star text);");
            db.execSQL("create unique index favlistunique on favlist(genre);");
        }

        if(ov < 5) {
            // Created without pg and extend_count; the version-6 block adds both, so a database
            // upgraded from below 5 ends with the same columns as one built by onCreate.
            db.execSQL("create table voddown(mid text, title text, genre text, movie int default 1, url text, path text, totalSize int default 0, regdate int default 0, "+
                    "status int default 0)");
            db.execSQL("create unique index voddownunique on voddown(mid)");
        }

        if(ov < 6) {
            db.execSQL("alter table voddown add column pg int default 0");
            db.execSQL("alter table voddown add column extend_count int default 0");
        }

        if(ov < 7) {
            db.execSQL("create table movie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, "+
                    "isNew int, urlmap text, star text)");
        }

        if(ov < 8) {
            db.execSQL("create table codelist(code char(32), startdate int, enddate int);");
            db.execSQL("create unique index codelistunique on codelist(code);");
        }
    }
}
