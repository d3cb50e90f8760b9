package app.ui2;

import android.content.Context;

import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Provides one shared SQLCipher helper for the encrypted "soccertv_v2.db" match database at schema
 * version 2. The first getInstance call runs MyApplicationMain.migrateDatabase for "soccertv"
 * before the helper is built. The helper fixes key-derivation iterations at 32000, turns on WAL,
 * and creates the soccertv table with a unique index. An older file is upgraded by dropping and
 * recreating that table.
 */
public class SoccerDbHelper extends SQLiteOpenHelper {
    private static SoccerDbHelper instance = null;

    /**
     * The method is synchronized, so concurrent first calls run the migration and construction
     * once. Later calls return the same instance and ignore their context. The public constructor
     * can still create separate helpers.
     */
    public static synchronized SoccerDbHelper getInstance(Context context) {
        if (instance == null) {
            // The migration runs before the helper exists, so it completes before anything opens
            // soccertv_v2.db through this instance.
            MyApplicationMain.migrateDatabase(context, "soccertv", 2, LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(context));
            instance = new SoccerDbHelper(context);
        }
        return instance;
    }

    public SoccerDbHelper(Context context) {
        // The iteration count must match the one used when the file was created. preKey sets the
        // default and postKey sets it for this connection.
        super(context, "soccertv_v2.db", null, 2, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                database.execSQL("PRAGMA cipher_default_kdf_iter = 32000");
            }
            @Override
            public void postKey(SQLiteDatabase database){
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
        db.execSQL("create table soccertv(country text, competition text, title text, start int default 0, start_epg int default 0, stop_epg int default 0, competition_icon text, t1_icon text, t2_icon text, chid text, chname text, chnum int default 0,session int default 0,url text, db_id int default 0);");
        // A match may appear only once per (country, competition, start, chid), so inserting the
        // same combination again violates the index.
        db.execSQL("create unique index soccertvunique on soccertv(country,competition,start,chid);");

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 1 drops every stored match and rebuilds the table and index
        // exactly as onCreate does.
        if (oldVersion<2) {
            db.execSQL("drop table soccertv");
            db.execSQL("create table soccertv(country text, competition text, title text, start int default 0, start_epg int default 0, stop_epg int default 0, competition_icon text, t1_icon text, t2_icon text, chid text, chname text, chnum int default 0,session int default 0,url text, db_id int default 0);");
            db.execSQL("create unique index soccertvunique on soccertv(country,competition,start,chid);");
        }
    }
}
