/*
 * Drives the VOD player under Robolectric. Each test asks MainActivity to play, takes the
 * PlayActivity intent it starts for result with request code 0, and builds that activity from the
 * intent. It then waits for ExoPlayer to be ready or for the player to finish, and hands the
 * player's result code back to MainActivity. Result codes 0, -1 and -2 decide whether MainActivity
 * tries another link or stops. The tests check that through later started intents, toasts and the
 * history table.
 */
package com.jaltavan.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Spinner;

import androidx.media3.common.Player;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The VOD player jobs, from the home screen's play entry (saveMediaList, as a title's link calls
 * it, or a link of a title's detail dialog) through PlayActivity and its answer back to the home
 * screen, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class VodPlaybackTest {
    /**
     * Prefix of PlayActivity's intent extra keys; the tests read Mid, PlayUrl and AudioTrack under
     * it.
     */
    static final String EXTRA = "com.jaltavan.vod.PlayActivity.";
    StubServer server;
    ActivityController<MainActivity> home;
    MainActivity main;
    /**
     * Controllers of the PlayActivity instances still alive. answer removes a finished one and
     * stop destroys the rest, so no player outlives the stub server.
     */
    final List<ActivityController<PlayActivity>> players = new ArrayList<>();

    @Before
    public void pointTheAppAtTheStubServer() throws Exception {
        server = VodHomeTest.startAsAnActivatedBox();
        // Set before MainActivity is built, so its setup already sees the stub server's address.
        AuthManager.streamServerUrl = server.baseUrl() + "/";
        MyApplicationMain.getVodService().setAuthId("STUBVOD000000001");
        // setup() takes the activity through create, start and resume, so its startup work begins
        // here; the wait below lets it finish.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        // the login hands over the stream host's certificate; the home rows follow
        waitUntil(() -> main.appConfig.findHostCert(server.baseUrl()) != null && main.hotItems != null && main.hotItems.size() > 0);
    }

    @After
    public void stop() {
        for (ActivityController<PlayActivity> player : players) {
            player.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Polls done up to 1000 times. Each round runs 10 ms of queued main-looper work, then sleeps
     * 10 ms of real time so other threads can progress, about 10 s at most. The final assert turns
     * a timeout into a failure instead of letting the test go on half-ready.
     */
    private void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The player the home screen starts next (request code 0). */
    private Intent nextPlay() throws Exception {
        List<Intent> started = new ArrayList<>();
        waitUntil(() -> {
            // Each call takes the entry it returns off Robolectric's list, so an intent is seen
            // once; entries with another request code are dropped while polling.
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.requestCode == 0) {
                started.add(next.intent);
            }
            return !started.isEmpty();
        });
        // Checks the intent really targets PlayActivity before a test builds a player from it.
        assertEquals(PlayActivity.class.getName(), started.get(0).getComponent().getClassName());
        return started.get(0);
    }

    private PlayActivity start(Intent intent) {
        // setup() runs the player through resume, so it starts on the intent's address; the
        // controller is kept so answer or stop can destroy it.
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        players.add(player);
        return player.get();
    }

    private PlayActivity startAndPlay(Intent intent) throws Exception {
        PlayActivity player = start(intent);
        waitUntil(() -> player.exoPlayer.getPlaybackState() == Player.STATE_READY);
        return player;
    }

    /** The finished player goes away and its answer reaches the home screen, which comes back. */
    private void answer(Intent intent, PlayActivity player) {
        // A player that has not finished has no final answer, so this refuses to pass on a result
        // code that was never set.
        assertTrue(player.isFinishing());
        // The player is destroyed and dropped from players before its answer goes home, so stop()
        // does not destroy it twice. The break right after remove keeps the for-each from going on
        // over the changed list, which would throw ConcurrentModificationException.
        for (ActivityController<PlayActivity> controller : players) {
            if (controller.get() == player) {
                controller.pause().stop().destroy();
                players.remove(controller);
                break;
            }
        }
        // receiveResult finds the request code MainActivity used for this intent and calls its
        // onActivityResult with the player's result code and no data.
        shadowOf(main).receiveResult(intent, shadowOf(player).getResultCode(), null);
        // Pausing and resuming brings the home screen back to the foreground, as when the player
        // closes.
        home.pause().resume();
    }

    private String url(String path) {
        return server.baseUrl() + path;
    }

    @Test
    public void aTitlesLinkPlaysInThePlayerAndBackAnswersTheHomeScreen() throws Exception {
        main.saveMediaList(0, "", url("/media/m1001.m3u8"), "", "", "m1001", "Harbor Lights", "Drama", 0, false, "", "");
        Intent intent = nextPlay();
        assertEquals("m1001", intent.getStringExtra(EXTRA + "Mid"));
        PlayActivity player = startAndPlay(intent);
        assertTrue(player.exoPlayer.getPlayWhenReady());
        // The played URI is exactly the link given to saveMediaList.
        assertEquals(url("/media/m1001.m3u8"), player.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());

        // Back opens a confirmation dialog; its yes button finishes the player with result 0.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(0, shadowOf(player).getResultCode());
        answer(intent, player);
        // 0 keeps the title: nothing else is tried; the title stands in the history
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The history row is read straight from the app's database.
        try (Cursor c = main.appConfig.authReadDb.rawQuery("select title from history where mid='m1001'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Harbor Lights", c.getString(0));
        }
    }

    @Test
    public void aDeadSourceComesBackAsAFailureAndTheNextOneIsTried() throws Exception {
        // Links are joined by '|'. The test expects the first to fail and the second to be the one
        // MainActivity tries next.
        main.saveMediaList(0, "", url("/gone/m1002.m3u8") + "|" + url("/media/m1002.m3u8"), "", "", "m1002", "Night Harbor", "Action", 0, false, "", "");
        Intent first = nextPlay();
        PlayActivity dead = start(first);
        waitUntil(dead::isFinishing);
        // -1 is the player's failure answer, which makes MainActivity start the next link.
        assertEquals(-1, shadowOf(dead).getResultCode());
        answer(first, dead);

        Intent second = nextPlay();
        assertEquals(url("/media/m1002.m3u8"), second.getStringExtra(EXTRA + "PlayUrl"));
        startAndPlay(second);
    }

    @Test
    public void aTitleWithSeveralAudioTracksAsksWhichAndPlaysThatOne() throws Exception {
        // Two Voices' second link, from its tile's detail dialog, is its audio variants' address
        VodHomeTest.openTile(main, "m1005");
        main.detailDialog.findViewById(R.id.btn1).performClick();
        // Runs the click's queued main-thread work so the track dialog is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // the second track's button (its id is its track index)
        ask.findViewById(1).performClick();
        Intent intent = nextPlay();
        // The chosen button's index travels as the AudioTrack extra; for track 1 the player plays
        // index1.m3u8.
        assertEquals(1, intent.getIntExtra(EXTRA + "AudioTrack", -1));
        PlayActivity player = startAndPlay(intent);
        assertEquals(url("/hls2/MYKEY/m1005/index1.m3u8"), player.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void aSubtitleIsLoadedAndItsSizeAndColourChangeFromTheOptions() throws Exception {
        // Quiet Words' link, from its tile's detail dialog, carries the title's subtitle list
        VodHomeTest.openTile(main, "m1006");
        main.detailDialog.findViewById(R.id.btn0).performClick();
        PlayActivity player = startAndPlay(nextPlay());
        android.widget.TextView subtitle = player.findViewById(R.id.subtitle);
        // No subtitle text shows until a language is picked in the options menu.
        assertEquals("", subtitle.getText().toString());

        player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) player.optionsMenu.findViewById(R.id.live_option_subtitle_lang_spinner)).setSelection(1);
        // The cue text arrives some time after the selection, so the test polls for it.
        waitUntil(() -> subtitle.getText().toString().equals("A translator hears more than she should."));

        player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        // Size before the change. Size position 0 is expected to give 40 sp, and colour position 1
        // white.
        float normal = subtitle.getTextSize();
        ((Spinner) player.optionsMenu.findViewById(R.id.live_option_subtitle_size_spinner)).setSelection(0);
        ((Spinner) player.optionsMenu.findViewById(R.id.live_option_subtitle_color_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subtitle.getTextSize() > normal);
        // 40 sp converted to pixels for the display's metrics, compared with half a pixel of
        // slack; for example, at density 1 and font scale 1 it is 40 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, player.getResources().getDisplayMetrics()), subtitle.getTextSize(), 0.5f);
        assertEquals(Color.WHITE, subtitle.getCurrentTextColor());
    }

    // ---- the rules the jobs rest on ---------------------------------------------------------

    @Test
    public void aLinkTheResolverCannotReadAnswersMinusTwoAndTheNextLinkIsResolved() throws Exception {
        // These links go in a later argument, one MainActivity resolves into a stream address
        // before it starts the player.
        main.saveMediaList(0, "", "", "", url("/gone/page.html") + "|" + url("/media/m1004.m3u8"), "m1004", "Iron Road", "Action", 0, false, "", "");
        Intent marker = nextPlay();
        assertEquals("http://failed.", marker.getStringExtra(EXTRA + "PlayUrl"));
        PlayActivity failed = start(marker);
        // Asserted right after start with no wait, so the player answers -2 during its own setup.
        assertEquals(-2, shadowOf(failed).getResultCode());
        answer(marker, failed);

        // the second page has no address in it; the detect answer is the title's (mid) stream
        Intent next = nextPlay();
        assertEquals(url("/media/m1004.m3u8"), next.getStringExtra(EXTRA + "PlayUrl"));
        startAndPlay(next);
    }

    @Test
    public void aCloudSharesPagePlaysTheFileTheDetectAnswerNamesInItsEncodedForm() throws Exception {
        // the share page links its file; the detect answer gives that address as VodProto2 (Base64)
        main.saveMediaList(0, "", "", "", url("/cloud/https://cloud.mail.ru/public/m1003"), "m1003", "Second Helping", "Comedy", 0, false, "", "");
        // The resolved address of the share page's file is what the player is given.
        assertEquals(url("/cloud/file/m1003.mp4"), nextPlay().getStringExtra(EXTRA + "PlayUrl"));
    }

    @Test
    public void theLastLinksFailureIsShownAndNothingMoreIsTried() throws Exception {
        main.saveMediaList(0, "", url("/gone/m1001.m3u8"), "", "", "m1001", "Harbor Lights", "Drama", 0, false, "", "");
        Intent intent = nextPlay();
        PlayActivity dead = start(intent);
        waitUntil(dead::isFinishing);
        answer(intent, dead);
        // With no link left after the failure, MainActivity shows the playfail toast.
        assertEquals(main.getString(R.string.playfail), ShadowToast.getTextOfLatestToast());
        // Lets any queued start run first, so the null check below would catch a late retry.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void theSavedPositionOutlivesAReplayButATitleStartsFromTheBeginning() throws Exception {
        // the title is left at 1.5 s: the player keeps the position in the resume list and the history
        main.saveMediaList(0, "", url("/media/m1003.m3u8"), "", "", "m1003", "Second Helping", "Comedy", 0, false, "", "");
        Intent intent = nextPlay();
        PlayActivity first = startAndPlay(intent);
        first.seekTo(1500);
        // Paused so the position stays at 1500 while polling.
        first.exoPlayer.pause();
        waitUntil(() -> first.getCurrentPosition() == 1500);
        // confirmExit opens the same yes dialog that back opens.
        first.confirmExit();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        answer(intent, first);

        // played again, the history row keeps the position, but nothing in the app chooses to resume
        main.saveMediaList(0, "", url("/media/m1003.m3u8"), "", "", "m1003", "Second Helping", "Comedy", 0, false, "", "");
        // Read after the replay call, showing the second saveMediaList keeps the 1500 written when
        // the first player exited.
        try (Cursor c = main.appConfig.authReadDb.rawQuery("select resumePos from history where mid='m1003'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1500, c.getInt(0));
        }
        PlayActivity player = startAndPlay(nextPlay());
        // Below 1500 shows the new player started from the beginning, not the saved position.
        assertTrue(player.getCurrentPosition() < 1500);
    }
}
