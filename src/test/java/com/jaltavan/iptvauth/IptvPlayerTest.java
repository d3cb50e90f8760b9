package com.jaltavan.iptvauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.jaltavan.vodauth.SystemProps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The IPTV live player's jobs: started as the IPTV screen starts it (behind the activation check,
 * with the channel list stored where the IPTV screens read it), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class IptvPlayerTest {
    static final String EXTRA = "com.jaltavan.iptv.PlayActivity.";
    static final String[][] CHANNELS = {
            {"c101", "News", "Stub News", "0", "101"},
            {"c102", "Sports", "Stub Sports", "0", "102"},
            {"c103", "Kids,Movies", "Stub Kids", "0", "103"},
            {"c104", "Movies", "Stub Late", "1", "104"},
    };
    StubServer server;
    ActivityController<PlayActivity> controller;
    PlayActivity player;

    @Before
    public void startThePlayerOnTheFirstChannel() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/data"), StubServer.tls(Paths.get("stubs/server/data")));
        IptvAuthManager.primaryUrl = server.baseUrl() + "/";
        IptvAuthManager.prefsEditor.putString("authip", "127.0.0.1").putString("lang", "brazil").putInt("keymap", 0).commit();
        SystemProps.set("persist.sys.activated", "1");
        for (String[] c : CHANNELS) {
            IptvAuthManager.prefDb.execSQL("insert into iptvlist(mid,genre,title,url,pglock,category,sc,num) values(?,?,?,?,?,'brazil','',?)",
                    new Object[]{c[0], c[1], c[2], url(c[0]), c[3], c[4]});
        }
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra(EXTRA + "PlayUrl", url("c101")).putExtra(EXTRA + "PlayUrl2", "").putExtra(EXTRA + "PlayTitle", "Stub News")
                .putExtra(EXTRA + "Mid", "c101").putExtra(EXTRA + "dbID", "1").putExtra(EXTRA + "ChNum", 101)
                .putExtra(EXTRA + "PosterVersion", (java.io.Serializable) 1L);
        controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        player = controller.get();
        waitUntil(() -> player.player.getPlaybackState() == Player.STATE_READY);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }

    String url(String mid) {
        return server.baseUrl() + "/media/" + mid + ".m3u8";
    }

    /** Runs the main looper, its clock going with the real one, until done holds (at most 15 s). */
    void waitUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    String playing() {
        return player.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** A key pressed on the dialog in front, else on the player. */
    void press(int keyCode) {
        Dialog front = ShadowDialog.getLatestDialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        if (front != null && front.isShowing()) {
            front.dispatchKeyEvent(down);
        } else {
            player.dispatchKeyEvent(down);
        }
        front = ShadowDialog.getLatestDialog();
        (front != null && front.isShowing() ? front : player).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChannelPlaysAndItsBannerShowsNumberNameAndTheGuideNowAndNext() throws Exception {
        assertEquals(url("c101"), playing());
        assertTrue(player.player.getPlayWhenReady());
        long hour = System.currentTimeMillis() / 1000 / 3600;
        waitUntil(() -> player.banner.isShowing() && text(player.banner, R.id.epgNow).length() > 0);
        assertEquals("101", text(player.banner, R.id.chNum));
        assertEquals("Stub News", text(player.banner, R.id.songTitleView));
        assertEquals(String.format("Stub News %02d:00", hour % 24), text(player.banner, R.id.epgNow));
        assertEquals(String.format("Stub News %02d:00", (hour + 1) % 24), text(player.banner, R.id.epgNext));
    }
}
