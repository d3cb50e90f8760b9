/*
 * Opens the encrypted URL cache database at version 2, with the same key-derivation settings and
 * WAL mode as the other helpers. Each row is keyed by a unique url and holds the cached data with
 * lastmod and lastchk integer timestamps.
 */
package app.ui;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CacheDbHelper extends SQLiteOpenHelper {
    public CacheDbHelper(Context activity) {
         super(
                activity,
                "cache_v2.db",
                null,
                 2,
                 new SQLiteDatabaseHook() {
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
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table cache (_id integer primary key autoincrement, url text, lastmod integer, lastchk integer, data text);");
        db.execSQL("create unique index urlunique on cache(url);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int ov, int nv) {
        if (ov < 2) {
            db.execSQL("alter table cache add column lastchk integer;");
            // Backfills the new column from lastmod, so rows cached before version 2 start with a
            // check time equal to their modification time instead of null.
            db.execSQL("update cache set lastchk=lastmod;");
        }
    }
}
