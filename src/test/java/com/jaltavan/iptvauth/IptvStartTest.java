package com.jaltavan.iptvauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.Player;

import com.jaltavan.vodauth.AuthManager;
import com.jaltavan.vodauth.DownloadService;
import com.jaltavan.vodauth.SystemProps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The IPTV side's start: the VOD home's IPTV entry opens the IPTV screen, which logs in against
 * the stub server, picks a channel of the list the VOD home loaded and starts the live player.
 */
@RunWith(RobolectricTestRunner.class)
public class IptvStartTest {
    static final String EXTRA = "com.jaltavan.iptv.PlayActivity.";
    StubServer server;
    com.jaltavan.vodauth.MainActivity home;
    ActivityController<MainActivity> iptv;
    ActivityController<PlayActivity> player;

    @Before
    public void pointTheAppAtTheStubServer() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/data"), StubServer.tls(Paths.get("stubs/server/data")));
        // the addresses keep their ports when authip rewrites the host, so they name the stub's port
        AuthManager.primaryServerUrl = server.baseUrl() + "/";
        AuthManager.altServerUrl = server.baseUrl();
        IptvAuthManager.primaryUrl = server.baseUrl() + "/";
        IptvAuthManager.secondaryUrl = server.baseUrl();
        AuthManager.prefsEditor.putString("authip", "127.0.0.1").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        SystemProps.set("persist.sys.activated", "1");
        // a premium account's home binds the download service, as a device would hand it over
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        // the premium account's VOD home, once its load has written the channel list
        MyApplicationMain.getVodService().setAuthId("STUBPREM00000005");
        home = Robolectric.buildActivity(com.jaltavan.vodauth.MainActivity.class).setup().get();
        waitUntil(() -> home.menuList != null && channels() == 6);
    }

    @After
    public void stop() {
        if (player != null) {
            player.pause().stop().destroy();
        }
        if (iptv != null) {
            iptv.pause().stop().destroy();
        }
        server.stop();
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (at most 15 s). */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static int channels() {
        try (Cursor c = IptvAuthManager.prefDb.rawQuery("select * from iptvlist", null)) {
            return c.getCount();
        }
    }

    /** Clicks the VOD home's IPTV entry and starts the IPTV screen it asks for. */
    MainActivity openIptv() {
        home.menuList.performItemClick(null, 0, 0);
        // no connectivity broadcast has told the app of a Wi-Fi or Ethernet network: it asks first
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.wifi_only_confirm), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return iptvAsked(shadowOf(home).getNextStartedActivityForResult());
    }

    /** Starts the IPTV screen the VOD home asked for. */
    MainActivity iptvAsked(ShadowActivity.IntentForResult asked) {
        assertEquals(32768, asked.requestCode);
        assertEquals(MainActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(asked.intent, shadowOf(home).getNextStartedActivity());
        iptv = Robolectric.buildActivity(MainActivity.class, asked.intent).setup();
        return iptv.get();
    }

    /** The player the IPTV screen starts, once its login and channel pick are done. */
    Intent started(MainActivity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(PlayActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void theIptvEntryLogsInAndPlaysTheFirstOpenChannel() throws Exception {
        // the VOD home's session has lapsed: the IPTV screen logs in itself (hello, reissue, login)
        MyApplicationMain.getIptvService().setAccessToken("");
        MyApplicationMain.getIptvService().setRefreshToken("");
        MainActivity screen = openIptv();
        Intent play = started(screen);
        // no channel watched yet: the first open one by title (Stub Kids, c103)
        assertEquals(server.baseUrl() + "/media/c103.m3u8", play.getStringExtra(EXTRA + "PlayUrl"));
        assertEquals("Stub Kids", play.getStringExtra(EXTRA + "PlayTitle"));
        assertEquals("c103", play.getStringExtra(EXTRA + "Mid"));
        assertEquals(103, play.getIntExtra(EXTRA + "ChNum", 0));
        assertTrue(screen.isFinishing());
        player = Robolectric.buildActivity(PlayActivity.class, play).setup();
        waitUntil(() -> player.get().player.getPlaybackState() == Player.STATE_READY);
        assertEquals(server.baseUrl() + "/media/c103.m3u8", player.get().player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** Opens the hot row's live tile at position with the remote: the player the IPTV screen then starts. */
    Intent openLiveTile(int position) throws Exception {
        // the hot row, once loaded, has its live tiles after its two movies: RIGHT to the tile, then OK
        androidx.recyclerview.widget.RecyclerView hot = home.findViewById(R.id.vod_list_hot);
        waitUntil(() -> hot.getAdapter() != null && hot.getAdapter().getItemCount() > position);
        assertTrue(hot.requestFocus());
        int[] keys = new int[position + 1];
        java.util.Arrays.fill(keys, KeyEvent.KEYCODE_DPAD_RIGHT);
        keys[position] = KeyEvent.KEYCODE_DPAD_CENTER;
        com.jaltavan.vodauth.VodHomeTest.press(home, keys);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (asked[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        return started(iptvAsked(asked[0]));
    }

    /** Opens the first live tile (Stub News) and starts the player on it. */
    ActivityController<PlayActivity> playLiveTile() throws Exception {
        Intent play = openLiveTile(2);
        assertEquals("c101", play.getStringExtra(EXTRA + "Mid"));
        player = Robolectric.buildActivity(PlayActivity.class, play).setup();
        waitUntil(() -> player.get().player.getPlaybackState() == Player.STATE_READY);
        return player;
    }

    @Test
    public void aLiveTileOfTheHomePlaysItsChannelInTheIptvPlayer() throws Exception {
        assertEquals(server.baseUrl() + "/media/c101.m3u8", playLiveTile().get().player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void aLockedLastWatchedChannelIsPassedOverForTheFirstOpenOne() throws Exception {
        // the locked channel's live tile (Stub Late) is stored as the last watched, but the start
        // never opens a locked channel: it clears its address and takes the first open one
        Intent play = openLiveTile(4);
        assertEquals("c104", IptvAuthManager.appPrefs.getString("lastChId", ""));
        assertEquals(server.baseUrl() + "/media/c103.m3u8", play.getStringExtra(EXTRA + "PlayUrl"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof com.jaltavan.vodauth.PinDialog);
    }

    @Test
    public void aFailedLoginIsAnsweredToTheVodHomeWhichShowsIt() throws Exception {
        // the session is gone and the account has expired since the VOD home loaded
        IptvAuthManager iptvService = MyApplicationMain.getIptvService();
        iptvService.setAccessToken("");
        iptvService.setRefreshToken("");
        iptvService.setAuthId("STUBOLD000000004");
        MainActivity screen = openIptv();
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(home).receiveResult(iptv.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(home.getString(R.string.playfail), ShadowToast.getTextOfLatestToast());
    }
}
