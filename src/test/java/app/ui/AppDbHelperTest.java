package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.jaltavan.iptvauth.LibLoader;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDbHelperTest {
    @Test
    public void mainDatabaseWritesAndReadsThroughTheSqlcipherStandIn() {
        String key = LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(RuntimeEnvironment.getApplication());
        assertEquals(32, key.length());
        AppDbHelper helper = new AppDbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase(key);
        db.execSQL("insert into codelist(code, startdate, enddate) values(?, ?, ?)", new Object[]{"1234", 1L, 2L});
        // the unique index on genre turns a second favourite of the same genre into an error
        db.execSQL("insert into favlist(genre, genreUrl, type, pg) values(?, ?, 1, 0)", new Object[]{"Drama", "u1"});
        try {
            db.execSQL("insert into favlist(genre, genreUrl, type, pg) values(?, ?, 1, 0)", new Object[]{"Drama", "u2"});
            throw new AssertionError("duplicate favourite was stored");
        } catch (android.database.SQLException expected) {
        }
        try (Cursor c = helper.getReadableDatabase(key).rawQuery("select code, enddate from codelist", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("1234", c.getString(0));
            assertEquals(2L, c.getLong(1));
        }
        assertEquals(8, db.getVersion());
        helper.close();
    }
}
