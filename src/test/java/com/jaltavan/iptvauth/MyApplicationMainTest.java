package com.jaltavan.iptvauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationMainTest {
    @Test
    public void startsBothServicesWithTheirDatabases() {
        // Robolectric starts the manifest's Application
        MyApplicationMain app = (MyApplicationMain) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplicationMain.getInstance());
        assertTrue(MyApplicationMain.getIptvService().isInitialized());
        assertNotNull(MyApplicationMain.getVodService());
        // the IPTV preferences database is open and keeps what is written to it
        MyApplicationMain.getIptvService().setRefreshToken("r-1");
        assertEquals("r-1", MyApplicationMain.getIptvService().getRefreshToken());
        // the VOD side writes the same preferences through MyContentProvider
        MyApplicationMain.getVodService().setRefreshToken("v-2");
        assertEquals("v-2", MyApplicationMain.getIptvService().getRefreshToken());
        // the VOD database was created with its tables
        try (Cursor c = MyApplicationMain.getVodService().authReadDb.rawQuery("select count(*) from codelist", null)) {
            assertTrue(c.moveToFirst());
        }
        assertEquals(app.getString(R.string.auth_fail_expired), MyApplicationMain.getErrorMessage("ERROR_3"));
    }
}
