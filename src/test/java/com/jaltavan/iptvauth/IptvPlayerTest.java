/*
 * Drives the live player end to end under Robolectric. Each test wipes the channel tables, points
 * the app at the stub server and opens PlayActivity from the home's live tile through
 * IptvStartTest. It then presses keys, clicks dialog rows and types PINs, and checks what plays,
 * the banner texts, toasts and database rows. Keys go to whichever dialog is in front, as a
 * remote's would. The main looper is run by hand, in steps tied to the real clock wherever the
 * player loads over the network. The databases stay open across tests, so the @Before cleanup must
 * run before anything starts.
 */
package com.jaltavan.iptvauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.banner.ChannelNumberDialog;
import app.banner.ExitConfirmDialog;
import app.banner.FootballDialog;
import app.banner.HistoryDialog;
import app.banner.MenuDialog;
import app.banner.PinChangeDialog;
import app.banner.ReservationAskDialog;
import app.banner.SettingsDialog;
import app.iptv.ChannelItem;
import com.jaltavan.vodauth.PinDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The IPTV live player's jobs: started from the VOD home's live tile of Stub News, through the
 * IPTV screen (IptvStartTest), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class IptvPlayerTest {
    /**
     * Reused for its stub server setup and its path from the home's live tile to the player;
     * teardown is handed back to it.
     */
    final IptvStartTest start = new IptvStartTest();
    /**
     * Kept to build stream URLs from its base address.
     */
    StubServer server;
    ActivityController<PlayActivity> controller;
    PlayActivity player;

    @Before
    public void startThePlayerFromALiveTileOfTheHome() throws Exception {
        // the channel database stays open across the tests (PinDbHelper and SoccerDbHelper are one a
        // process): each test starts with the empty tables of a new box
        for (String table : new String[]{"iptvlist", "favlist", "reservation", "recentwatch"}) {
            // Rows are deleted rather than tables dropped, so the open handles and their schemas
            // stay usable.
            IptvAuthManager.prefDb.execSQL("delete from " + table);
        }
        // The football schedule and guide tables live in the IPTV service's own databases, so they
        // are cleared there.
        MyApplicationMain.getIptvService().soccerDb.execSQL("delete from soccertv");
        MyApplicationMain.getIptvService().iptvDb.execSQL("delete from epg");
        // Must come before playLiveTile, so that the player's loads go to the stub server.
        start.pointTheAppAtTheStubServer();
        server = start.server;
        controller = start.playLiveTile();
        player = controller.get();
        // the guide and the football schedule are loaded, and the banner shows the guide
        waitUntil(() -> player.banner.isShowing() && text(player.banner, R.id.epgNow).length() > 0);
    }

    /** iptvlist._id of a channel. */
    static String id(String mid) {
        // count returns the first column of the first row, so this is the _id itself, or "0" when
        // no channel has that mid; the empty-string prefix gives the text form that
        // currentChannelId holds.
        return "" + count(IptvAuthManager.prefDb, "select _id from iptvlist where mid=?", mid);
    }

    @After
    public void stop() {
        // Leaves teardown to IptvStartTest, which did the setup.
        start.stop();
    }

    String url(String mid) {
        // The stub server's stream path for a mid; for example c101 gives the base address plus
        // /media/c101.m3u8, the URI the player is expected to load.
        return server.baseUrl() + "/media/" + mid + ".m3u8";
    }

    /** Runs the main looper, its clock going with the real one, until done holds (at most 15 s). */
    void waitUntil(BooleanSupplier done) throws Exception {
        // A wall-clock deadline, because the looper's clock is advanced separately and loads
        // finish on other threads.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Fails the test instead of looping forever when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the looper by 10 ms and then sleeps 10 ms, so posted delays and background
            // work both move on at about real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    String playing() {
        // The loaded item's URI, compared with url(mid) to tell which channel plays.
        return player.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** A key pressed on the dialog in front, else on the player. */
    void press(int keyCode) {
        // Looked up for the down press first, because that press may open or close a dialog.
        Dialog front = ShadowDialog.getLatestDialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        if (front != null && front.isShowing()) {
            front.dispatchKeyEvent(down);
        } else {
            player.dispatchKeyEvent(down);
        }
        // Fetched again: a down press that opened a dialog, such as the number entry, sends its up
        // to that dialog, and one that closed a dialog sends it to the player.
        front = ShadowDialog.getLatestDialog();
        (front != null && front.isShowing() ? front : player).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Runs what the key posted without moving the clock, so timed actions such as the banner's
        // close stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWaiterTakesTheDataLockOnceItsHolderLetsGo() throws Exception {
        // Holds the data lock for about 300 ms on another thread, so the main thread's try has to
        // wait for it.
        Thread holder = new Thread(() -> {
            IptvAuthManager.tryLockData(0);
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            IptvAuthManager.unlockData();
        });
        holder.start();
        // Gives the holder time to take the lock before the main thread tries.
        Thread.sleep(100);
        // A wait of up to 5000 ms must succeed once the holder unlocks at about 300 ms.
        assertTrue(IptvAuthManager.tryLockData(5000));
        IptvAuthManager.unlockData();
        // Joined so that the holder thread has ended before the next test.
        holder.join();
    }

    @Test
    public void theChannelPlaysAndItsBannerShowsNumberNameAndTheGuideNowAndNext() throws Exception {
        assertEquals(url("c101"), playing());
        assertTrue(player.player.getPlayWhenReady());
        // Hours since the epoch; the expected guide titles are named by hour, so now is hour % 24
        // and next is (hour + 1) % 24, and hour 23 gives a next entry of 00:00.
        long hour = System.currentTimeMillis() / 1000 / 3600;
        assertTrue(player.banner.isShowing());
        assertEquals("101", text(player.banner, R.id.chNum));
        assertEquals("Stub News", text(player.banner, R.id.songTitleView));
        assertEquals(String.format("Stub News %02d:00", hour % 24), text(player.banner, R.id.epgNow));
        assertEquals(String.format("Stub News %02d:00", (hour + 1) % 24), text(player.banner, R.id.epgNext));
    }

    /** The banner a channel start shows closes by itself after 5 s. */
    void closeBanner() {
        // 6 s rather than 5 leaves a margin past the close delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(player.banner.isShowing());
    }

    <T extends Dialog> T front(Class<T> type) {
        Dialog front = ShadowDialog.getLatestDialog();
        // The failure message shows which dialog was in front.
        assertTrue(String.valueOf(front), type.isInstance(front) && front.isShowing());
        return type.cast(front);
    }

    void click(Dialog dialog, int listId, int position) {
        ((ListView) dialog.findViewById(listId)).performItemClick(null, position, position);
        // Runs the work the item click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void typePin(String pin) {
        ((EditText) front(PinDialog.class).findViewById(R.id.pincode)).setText(pin);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu entry with that answer (0 favourite, 1 sort, 2 settings, 3 the football schedule). */
    void menu(int answer) throws Exception {
        // A showing banner would be the front dialog and take the menu key, so it is left to close
        // first.
        if (player.banner.isShowing()) {
            closeBanner();
        }
        press(KeyEvent.KEYCODE_MENU);
        MenuDialog menu = front(MenuDialog.class);
        // with a football schedule the menu has its reservation entry: the settings are its last row
        assertEquals(4, menu.items.size());
        // Maps the answer to its row: menu(2) clicks row 3 and menu(3) clicks row 2, while 0 and 1
        // stay as they are.
        click(menu, R.id.menu, answer == 2 ? 3 : answer == 3 ? 2 : answer);
    }

    static int count(net.sqlcipher.database.SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // Gives 0 when the query yields no rows, so a missing row reads as a zero count or id.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @Test
    public void channelUpAndDownFollowTheKeymapAndTypedDigitsChangeChannel() throws Exception {
        // key map 1 (the default): the arrow keys, which the banner hands on
        assertTrue(player.banner.isShowing());
        press(KeyEvent.KEYCODE_DPAD_UP);
        // A wait rather than an assert, because the new channel loads asynchronously.
        waitUntil(() -> playing().equals(url("c102")));
        assertEquals("102", text(player.banner, R.id.chNum));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        waitUntil(() -> playing().equals(url("c101")));

        // key map 2, chosen in the settings: the page keys; the arrows no longer change channel
        menu(2);
        // The settings sit behind the PIN, and the service's current PIN opens them.
        typePin(player.iptvService.getPinCode());
        SettingsDialog settings = front(SettingsDialog.class);
        ((android.widget.Spinner) settings.findViewById(R.id.option_keymap_spinner)).setSelection(1);
        // Runs the spinner's selection handling, which stores key map 2, before the dialog closes.
        shadowOf(Looper.getMainLooper()).idle();
        settings.dismiss();
        press(KeyEvent.KEYCODE_DPAD_UP);
        // No wait is needed: the arrow is not expected to start any load, so the channel is still
        // 101 at once.
        assertEquals(url("c101"), playing());
        press(KeyEvent.KEYCODE_PAGE_UP);
        waitUntil(() -> playing().equals(url("c102")));

        // digits: the number entry shows the channel's name and plays it 3 s after the last digit
        closeBanner();
        press(KeyEvent.KEYCODE_1);
        ChannelNumberDialog entry = front(ChannelNumberDialog.class);
        press(KeyEvent.KEYCODE_0);
        press(KeyEvent.KEYCODE_3);
        assertEquals("103", text(entry, R.id.chNum));
        assertEquals("Stub Kids", text(entry, R.id.chName));
        // 4 s passes the 3 s delay after the last digit; the wait that follows covers the stream
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitUntil(() -> playing().equals(url("c103")));
        // The iptvlist row id, as text, shows that the player switched its own state and not only
        // its stream.
        assertEquals(id("c103"), player.currentChannelId);
    }

    @Test
    public void theNumberEntryConfirmsOnOkCancelsOnAFourthDigitAndLockedOrMissingChannelsDoNotPlay() throws Exception {
        closeBanner();
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_0);
        press(KeyEvent.KEYCODE_2);
        // OK confirms at once, without the 3 s wait.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitUntil(() -> playing().equals(url("c102")));

        closeBanner();
        // A fourth digit (1034) cancels the entry: no dialog stays in front, and nothing changes
        // after the 3 s delay either.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
            press(key);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(url("c102"), playing());

        press(KeyEvent.KEYCODE_9);
        // 9 matches no stub channel, so OK shows the no-channel toast.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(player.getString(R.string.no_channel), ShadowToast.getTextOfLatestToast());

        // the locked channel asks for the PIN: a wrong one keeps the channel, the right one plays it
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_0);
        press(KeyEvent.KEYCODE_4);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Channel 104 is locked, so OK brings up the PIN dialog; 1111 serves as a wrong PIN
        // throughout these tests.
        typePin("1111");
        assertEquals(url("c102"), playing());
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_0);
        press(KeyEvent.KEYCODE_4);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        typePin(player.iptvService.getPinCode());
        waitUntil(() -> playing().equals(url("c104")));
    }

    @Test
    public void theMenuEntriesKeepAFavouriteSortOpenTheSettingsBehindThePinAndTheFootballSchedule() throws Exception {
        menu(0);
        // The first favourite press stores the playing channel's stream URL; the second press on
        // the same channel removes it and leaves the table empty.
        assertEquals(1, count(IptvAuthManager.prefDb, "select count(*) from favlist where url=?", url("c101")));
        menu(0);
        assertEquals(0, count(IptvAuthManager.prefDb, "select count(*) from favlist"));

        // sorted by name, the channel after "Stub News" (101) is "Stub Oldies" (100), not 102
        menu(1);
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Once sorted, up moves to the next name, so c100 plays.
        waitUntil(() -> playing().equals(url("c100")));

        menu(2);
        typePin("1111");
        // A wrong PIN leaves no settings dialog in front.
        assertFalse(ShadowDialog.getLatestDialog() instanceof SettingsDialog);
        menu(2);
        typePin(player.iptvService.getPinCode());
        SettingsDialog settings = front(SettingsDialog.class);
        assertTrue(text(settings, R.id.tvVersion).startsWith("1.10.6"));
        // its code field is the login code that its save stores as auth_id, not the parental PIN
        assertEquals("STUBPREM00000005", text(settings, R.id.pin));

        settings.dismiss();
        menu(3);
        front(FootballDialog.class);
    }

    @Test
    public void aReservationMadeInTheFootballScheduleIsStoredAndAsksWhenItsMatchStarts() throws Exception {
        menu(3);
        FootballDialog football = front(FootballDialog.class);
        // tomorrow's matches all start later than five minutes from now: a click reserves one
        click(football, R.id.listViewEpgDate, 4);
        ListView matches = football.findViewById(R.id.listViewMatch);
        waitUntil(() -> matches.getAdapter().getCount() > 0);
        // Read before the click, because the click changes the item's selected state, which is
        // checked afterwards.
        ChannelItem match = (ChannelItem) matches.getAdapter().getItem(0);
        click(football, R.id.listViewMatch, 0);
        assertEquals(player.getString(R.string.reservation) + " : " + match.getChannelId(), ShadowToast.getTextOfLatestToast());
        assertTrue(match.isSelected());
        // The reservation keeps the channel id, its number and the match's start in seconds; the
        // start is passed as text for the query argument.
        assertEquals(1, count(IptvAuthManager.prefDb, "select count(*) from reservation where chid='c102' and num=102 and starttime=?", "" + match.getStartTime()));
        football.dismiss();

        // the match starts: the player asks, and yes plays its channel
        IptvAuthManager.prefDb.execSQL("update reservation set starttime=?", new Object[]{System.currentTimeMillis() / 1000 - 60});
        // Called directly, so the test does not depend on when the player checks on its own.
        player.updateReservations();
        shadowOf(Looper.getMainLooper()).idle();
        ReservationAskDialog ask = front(ReservationAskDialog.class);
        assertEquals(match.getChannelId(), text(ask, R.id.tvTitle));
        ((Button) ask.findViewById(R.id.yes)).performClick();
        waitUntil(() -> playing().equals(url("c102")));
        // Answering yes uses up the reservation.
        assertEquals(0, count(IptvAuthManager.prefDb, "select count(*) from reservation"));
    }

    @Test
    public void aMatchThatStartsWithinFiveMinutesPlaysInsteadOfBeingReservedAndASecondClickCancels() throws Exception {
        menu(3);
        FootballDialog football = front(FootballDialog.class);
        // yesterday's matches have begun: a click plays the match's channel
        click(football, R.id.listViewEpgDate, 2);
        ListView matches = football.findViewById(R.id.listViewMatch);
        waitUntil(() -> matches.getAdapter().getCount() > 0);
        // A match that has already begun plays at once, and nothing is stored in reservation.
        click(football, R.id.listViewMatch, 0);
        waitUntil(() -> playing().equals(url("c102")));
        // playingDbId, like currentChannelId, holds the iptvlist _id as text.
        assertEquals(id("c102"), player.playingDbId);
        assertEquals(0, count(IptvAuthManager.prefDb, "select count(*) from reservation"));

        // a reserved match clicked again is no longer reserved
        click(football, R.id.listViewEpgDate, 4);
        // Also waits for future matches, because the adapter may still hold yesterday's rows right
        // after the date click.
        waitUntil(() -> matches.getAdapter().getCount() > 0 && ((ChannelItem) matches.getAdapter().getItem(0)).getStartTime() > System.currentTimeMillis() / 1000);
        click(football, R.id.listViewMatch, 0);
        assertEquals(1, count(IptvAuthManager.prefDb, "select count(*) from reservation"));
        // A second click on the same row takes the reservation off again.
        click(football, R.id.listViewMatch, 0);
        assertEquals(0, count(IptvAuthManager.prefDb, "select count(*) from reservation"));
    }

    @Test
    public void theHistoryListsTheChannelsPlayedAndPlaysOneAgain() throws Exception {
        // Plays a second channel, so the history holds 101 and 102 with the newest first.
        press(KeyEvent.KEYCODE_DPAD_UP);
        waitUntil(() -> playing().equals(url("c102")));
        closeBanner();
        // With no banner and no dialog in front, OK on the player opens the history.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        HistoryDialog history = front(HistoryDialog.class);
        assertEquals(2, history.items.size());
        assertEquals("Stub Sports", history.items.get(0).getLogoUrl());
        assertEquals("Stub News", history.items.get(1).getLogoUrl());
        // Row 1 is the older entry, Stub News.
        click(history, R.id.historyList, 1);
        waitUntil(() -> playing().equals(url("c101")));
        assertEquals(id("c101"), player.currentChannelId);
    }

    @Test
    public void theHistoryKeepsTheTenChannelsPlayedLastOnceEach() {
        for (int i = 0; i < 12; i++) {
            // Twelve distinct channels: the first two, m0 and m1, fall out of the ten that are
            // kept.
            player.history.add("m" + i, "News", "Title " + i, "url" + i);
        }
        // Adding m5 again moves it to the front instead of storing a second copy, so count2 stays
        // at 10: m5, then m11 down to m6, then m4 to m2, which leaves m2 last.
        player.history.add("m5", "News", "Title 5", "url5");
        assertEquals(10, player.history.count2());
        assertEquals("m5", player.history.getMid(0));
        assertEquals("m11", player.history.getMid(1));
        assertEquals("m2", player.history.getMid(9));
    }

    @Test
    public void thePinChangeTakesANewPinOnlyWhenTheCurrentOneIsRightAndTheNewOneIsTypedTwice() throws Exception {
        // the box's PIN, as the app holds it
        String pin = player.iptvService.getPinCode();
        menu(2);
        typePin(pin);
        SettingsDialog settings = front(SettingsDialog.class);
        settings.findViewById(R.id.btnChangePin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PinChangeDialog change = front(PinChangeDialog.class);
        // Four tries, in order: a wrong current PIN, a new PIN that differs from its repeat, a
        // three-digit new PIN, and then a valid change.
        String[][] tries = {{"1111", "5678", "5678"}, {pin, "5678", "5679"}, {pin, "567", "567"}, {pin, "5678", "5678"}};
        int[] answers = {R.string.current_ping_wrong, R.string.check_new_pin, R.string.check_new_pin, R.string.pin_changed};
        for (int i = 0; i < tries.length; i++) {
            ((EditText) change.findViewById(R.id.current_pin)).setText(tries[i][0]);
            ((EditText) change.findViewById(R.id.new_pin)).setText(tries[i][1]);
            ((EditText) change.findViewById(R.id.new_pin_again)).setText(tries[i][2]);
            change.findViewById(R.id.btnOk).performClick();
            assertEquals(player.getString(answers[i]), ShadowToast.getTextOfLatestToast());
            // Only the fourth try stores 5678; the first three leave the old PIN.
            assertEquals(i < 3 ? pin : "5678", player.iptvService.getPinCode());
        }
        // The successful change closes the dialog.
        assertFalse(change.isShowing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        closeBanner();
        press(KeyEvent.KEYCODE_BACK);
        ExitConfirmDialog ask = front(ExitConfirmDialog.class);
        ask.findViewById(R.id.no).performClick();
        // No closes the dialog and keeps the player running.
        assertFalse(ask.isShowing());
        assertFalse(player.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        // Only yes finishes the activity.
        front(ExitConfirmDialog.class).findViewById(R.id.yes).performClick();
        assertTrue(player.isFinishing());
    }
}
