/*
 * Opens the encrypted linktree database at version 1, with the same key-derivation and WAL
 * settings as the other helpers. Its single table stores title, thumbnail and url with no key or
 * index, so identical rows can coexist.
 */
package app.ui;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class LinktreeDbHelper extends SQLiteOpenHelper {
    public LinktreeDbHelper(Context activity) {
        super(
                activity,
                "linktree_v2.db",
                null,
                1,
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
        db.execSQL("create table linktree(title text, thumbnail text, url text);");
    }

    /**
     * Empty, so raising the version number alone leaves the linktree table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int ov, int nv) {
    }
}
