package com.jaltavan.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import app.iptv.model.CacheEntry;
import app.dialog.EpisodeDialog;
import app.dialog.SettingsDialog;
import app.iptv.model.DownloadItem;
import app.iptv.model.Episode;
import app.iptv.model.ItemHolder;
import app.iptv.model.ListItem;
import app.iptv.model.VodItem;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** The VOD home's browsing jobs, each from its trigger to its result, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class VodBrowseTest {
    StubServer server;
    MainActivity activity;

    @Before
    public void pointTheAppAtTheStubServer() throws Exception {
        server = VodHomeTest.startAsAnActivatedBox();
        // a premium account's home binds the download service, as a device would hand it over
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds, for at
     * most 15 seconds.
     */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the VOD home with this access code and waits for the home rows. */
    MainActivity login(String authId) throws Exception {
        MyApplicationMain.getVodService().setAuthId(authId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a TV box is driven by its remote, out of touch mode, so rows take the focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        waitUntil(() -> activity.hotItems != null && !activity.hotItems.isEmpty());
        return activity;
    }

    static int count(net.sqlcipher.database.SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("select * from " + table, null)) {
            return c.getCount();
        }
    }

    static <T> String names(List<T> list, Function<T, String> name) {
        return list.stream().map(name).collect(Collectors.joining("|"));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theMovieScreenShowsGenresTitlesLettersAndTheStory() throws Exception {
        login("STUBVOD000000001");
        activity.menuList.performItemClick(null, 2, 2);
        // the genres are the categories, the first one's titles fill the tile grid with its letters
        waitUntil(() -> activity.episodes.size() == 2 && activity.groupList.size() == 2);
        assertEquals("Action|Drama|Comedy", names(activity.categories, CacheEntry::getName));
        assertEquals("Night Harbor|Iron Road", names(activity.episodes, VodItem::getTitle));
        assertEquals("I|N", names(activity.groupList, DownloadItem::getTitle));
        assertEquals(View.VISIBLE, activity.letterList.getVisibility());
        // moving quickly through the title list beside the genres, row after row as the list
        // selects them, shows the story of the title it stops on
        ListView titleList = activity.findViewById(R.id.title_list);
        View[] rows = {titleList.getAdapter().getView(0, null, titleList), titleList.getAdapter().getView(1, null, titleList)};
        for (int position : new int[] {1, 0, 1, 0, 1}) {
            titleList.getOnItemSelectedListener().onItemSelected(titleList, rows[position], position, position);
        }
        waitUntil(() -> text(R.id.tvStory).equals("A train crew against a storm."));
        assertEquals("Iron Road", text(R.id.tvTitle));
        // a letter narrows the titles to those starting with it
        activity.letterList.performItemClick(null, 1, 1);
        waitUntil(() -> activity.episodes.size() == 1);
        assertEquals("Night Harbor", activity.episodes.get(0).getTitle());
        // another category shows its own titles, and the selected title's story
        activity.categoryList.getOnItemSelectedListener().onItemSelected(activity.categoryList, null, 1, 1);
        waitUntil(() -> activity.episodes.size() == 1 && activity.episodes.get(0).getTitle().equals("Harbor Lights")
                && text(R.id.tvStory).equals("A lighthouse keeper finds a stranded sailor."));
        assertEquals("Harbor Lights", text(R.id.tvTitle));
        activity.findViewById(R.id.tvStory).requestFocus();
        // a tile's first click selects it, the second opens its details with its link
        open(activity.titleTiles, 0);
        open(activity.titleTiles, 0);
        assertTrue(activity.detailDialog.isShowing());
        assertEquals("HD", ((TextView) activity.detailDialog.findViewById(R.id.btn0)).getText().toString());
    }

    @Test
    public void aCodeTypedOnTheFailScreenLogsInWithThatCodeAndKeepsTheParentalPin() throws Exception {
        // the parental PIN the box holds
        String pin = MyApplicationMain.getVodService().getPin();
        MyApplicationMain.getVodService().setAuthId("STUBNONE00000009");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.btnAuth) != null);
        ((EditText) activity.findViewById(R.id.pin)).setText("STUBVOD000000001");
        // presses while a check runs replace it instead of piling up on its one-slot executor
        activity.findViewById(R.id.btnAuth).performClick();
        activity.findViewById(R.id.btnAuth).performClick();
        activity.findViewById(R.id.btnAuth).performClick();
        // the code is checked; the subscription dialog's Yes signs in with it
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.hotItems != null && !activity.hotItems.isEmpty());
        assertEquals("STUBVOD000000001", MyApplicationMain.getVodService().getAuthId());
        assertEquals(pin, MyApplicationMain.getVodService().getPin());
    }

    /** A title played before: playback (saveMediaList, as a title's link calls it) writes its history row. */
    void watched(int type, String mid, String title, String genre) {
        activity.saveMediaList(type, "", "", "", "", mid, title, genre, 1, mid.startsWith("xxx"), "", "");
    }

    /** Long-presses the first entry of a row and answers the removal dialog with "remove". */
    void removeFirst(RecyclerView row) throws Exception {
        waitUntil(() -> row.findViewHolderForAdapterPosition(0) != null);
        row.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCenter).performClick();
    }

    @Test
    public void theSeriesAndAnimeScreensShowTheirGenreRowsAndTheSeriesHistory() throws Exception {
        login("STUBVOD000000001");
        watched(1, "s2001", "Quiet Valley", "Quiet Valley");
        activity.menuList.performItemClick(null, 3, 3);
        // genre rows in the list's order (Action, Drama, Comedy): only Drama has a series, with its "more" entry
        waitUntil(() -> activity.extraRowItemLists[1] != null && activity.extraRowItemLists[1].size() == 2 && activity.filteredVods.size() == 1);
        assertEquals("Quiet Valley|" + activity.getString(R.string.more), names(activity.extraRowItemLists[1], ListItem::getTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSeriesHistory).getVisibility());
        assertEquals("Quiet Valley", activity.filteredVods.get(0).getTitle());
        // the history entry goes with a long press
        removeFirst(activity.seriesHistoryList);
        waitUntil(() -> activity.filteredVods.isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSeriesHistory).getVisibility());

        activity.menuList.performItemClick(null, 4, 4);
        waitUntil(() -> activity.currentScreen == 3 && activity.extraRowItemLists[0] != null && activity.extraRowItemLists[0].size() == 2);
        assertEquals("Sky Harbor", activity.extraRowItemLists[0].get(0).getTitle());
    }

    @Test
    public void searchFindsTheTitlesThatMatchAndNotTheOthers() throws Exception {
        login("STUBVOD000000001");
        activity.menuList.performItemClick(null, 5, 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearch).getVisibility());
        // the keyboard's search action
        activity.searchKeyword.setText("harbor");
        activity.searchKeyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> activity.searchItems.size() == 3);
        assertEquals("Harbor Lights|Night Harbor|Sky Harbor", names(activity.searchItems, ListItem::getTitle));
        // the search button
        activity.searchKeyword.setText("iron");
        activity.searchButton.performClick();
        waitUntil(() -> activity.searchItems.size() == 1);
        assertEquals("Iron Road", activity.searchItems.get(0).getTitle());
        // a keyword typed in the box is searched for once typing pauses
        activity.searchKeyword.setText("valley");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> activity.searchItems.size() == 1 && activity.searchItems.get(0).getTitle().equals("Quiet Valley"));
        assertEquals("valley", AuthManager.sharedPrefs.getString("keyword", ""));
        // fewer than a page of results: no "more" button
        assertEquals(View.INVISIBLE, activity.searchMoreButton.getVisibility());
    }

    /** Types a PIN into the PIN dialog the last menu click opened. */
    void enterPin(String pin) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pincode)).setText(pin);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAdultGridOpensOnlyForAPremiumAccountWithTheRightPin() throws Exception {
        String pin = MyApplicationMain.getVodService().getPin();
        login("STUBPREM00000005");
        activity.menuList.performItemClick(null, 7, 7);
        enterPin("1234");
        assertEquals(View.GONE, activity.findViewById(R.id.layoutLLHot).getVisibility());
        assertTrue(activity.adultGenres.isEmpty());

        activity.menuList.performItemClick(null, 7, 7);
        enterPin(pin);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLLHot).getVisibility());
        // its genres up to age 18, and the first genre's titles
        waitUntil(() -> activity.adultGenres.size() == 2 && activity.adultItems.size() == 2);
        assertEquals("Late Night|Club", names(activity.adultGenres, CacheEntry::getName));
        assertEquals("Late Show One|Late Show Two", names(activity.adultItems, VodItem::getTitle));
        // another genre shows its titles
        activity.adultGenreList.getOnItemSelectedListener().onItemSelected(activity.adultGenreList, null, 1, 1);
        waitUntil(() -> activity.adultItems.size() == 1 && activity.adultItems.get(0).getTitle().equals("Club Night"));
    }

    @Test
    public void anAdultCatalogueImportThatFailsKeepsThePreviousCatalogueAndTheDatabaseFree() throws Exception {
        String pin = MyApplicationMain.getVodService().getPin();
        login("STUBPREM00000005");
        activity.menuList.performItemClick(null, 7, 7);
        enterPin(pin);
        waitUntil(() -> activity.adultGenres.size() == 2 && activity.adultItems.size() == 2);
        // the sd catalogue has a title without srt (Club Rare), where its import stops
        activity.findViewById(R.id.btnHentai).performClick();
        waitUntil(() -> activity.adultGenres.size() == 2);
        // a genre's titles come from the stored catalogue: still the hd one, and read at once
        activity.adultGenreList.getOnItemSelectedListener().onItemSelected(activity.adultGenreList, null, 1, 1);
        waitUntil(() -> activity.adultItems.size() == 1 && activity.adultItems.get(0).getTitle().equals("Club Night"));
        // a title played from the grid goes into the history
        watched(0, "xxx5003", "Club Night", "Club");
        assertEquals(1, count(activity.appConfig.authReadDb, "history where mid='xxx5003'"));
    }

    @Test
    public void theAdultEntryShowsThePrimeNoticeToAnAccountWithoutPremium() throws Exception {
        login("STUBVOD000000001");
        activity.menuList.performItemClick(null, 7, 7);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutLLHot).getVisibility());
        assertEquals(7, activity.currentScreen);
    }

    /** Taps an entry of a home row, which opens it. */
    void open(RecyclerView row, int position) throws Exception {
        row.scrollToPosition(position);
        waitUntil(() -> row.findViewHolderForAdapterPosition(position) != null);
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFavouriteAddedFromTheMenuOrTheDetailDialogShowsInFavouritesAndGoesWhenRemoved() throws Exception {
        login("STUBVOD000000001");
        // the menu's Favorites adds the title selected in a row: Night Harbor in the hot row
        open(activity.hotList, 1);
        // the remote's focus stays in the row (the test's layout passes rebind the tapped entry)
        activity.hotList.requestFocus();
        activity.findViewById(R.id.layoutMenu).performClick();
        ((ListView) activity.keyController.findViewById(R.id.menu)).performItemClick(null, 0, 0);
        assertEquals("Night Harbor", names(activity.favoriteItems, ListItem::getTitle));
        // the new movies row: Harbor Lights opens in the detail dialog with its link and its story
        open(activity.newList, 0);
        PromoInfo detail = activity.detailDialog;
        assertTrue(detail.isShowing());
        assertEquals("HD", ((TextView) detail.findViewById(R.id.btn0)).getText().toString());
        waitUntil(() -> ((TextView) detail.findViewById(R.id.infoStory)).getText().toString().equals("A lighthouse keeper finds a stranded sailor."));
        // its heart adds it, and the home shows it once the dialog closes
        detail.findViewById(R.id.layoutFav).performClick();
        detail.dismiss();
        waitUntil(() -> activity.favoriteItems.size() == 2);
        assertEquals("Harbor Lights|Night Harbor", names(activity.favoriteItems, ListItem::getTitle));
        // the reloaded home fills its genre rows again
        waitUntil(() -> activity.itemLists[1] != null && names(activity.itemLists[1], ListItem::getTitle).startsWith("Night Harbor|Iron Road|Sky Harbor"));
        removeFirst(activity.favoriteList);
        waitUntil(() -> activity.favoriteItems.size() == 1);
        assertEquals("Night Harbor", activity.favoriteItems.get(0).getTitle());
    }

    @Test
    public void aHistoryEntryShowsOnTheHomeAndGoesWhenRemoved() throws Exception {
        login("STUBVOD000000001");
        watched(0, "m1004", "Iron Road", "Action");
        // an adult title stays out of the row unless the settings show them
        watched(0, "xxx5001", "Late Show One", "Late Night");
        activity.reloadHome();
        waitUntil(() -> activity.historyItems.size() == 1);
        assertEquals("Iron Road", activity.historyItems.get(0).getTitle());
        // opened from the row, its details put the title's story on its tile there
        assertTrue(activity.historyRecycler.requestFocus());
        VodHomeTest.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitUntil(() -> activity.historyRecycler.findViewHolderForAdapterPosition(0) != null && ((TextView) activity.historyRecycler
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.story)).getText().toString().equals("A train crew against a storm."));
        activity.detailDialog.dismiss();
        removeFirst(activity.historyRecycler);
        waitUntil(() -> activity.historyItems.isEmpty());
        AuthManager.prefsEditor.putBoolean("showLL", true).commit();
        activity.loadHistory();
        assertEquals("Late Show One", names(activity.historyItems, ListItem::getTitle));
    }

    @Test
    public void aSeriesOpensWithItsEpisodesAndAnEpisodeOpensItsMenuOfLinks() throws Exception {
        login("STUBVOD000000001");
        open(activity.newSeriesList, 0);
        EpisodeDialog dialog = activity.infoDialog;
        ListView episodes = dialog.findViewById(R.id.episode);
        // season 1 of Quiet Valley
        waitUntil(() -> dialog.isShowing() && episodes.getAdapter().getCount() == 2 && episodes.getChildCount() > 0);
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        ListAdapter menu = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();
        assertEquals(1, menu.getCount());
        assertEquals("Arrival", ((ItemHolder) menu.getItem(0)).getTitle());
        assertEquals(server.baseUrl() + "/media/s2001e101.m3u8", ((ItemHolder) menu.getItem(0)).getUrl());
        // its heart adds the series' list to the favourites under its name, shown once the dialog closes
        dialog.findViewById(R.id.layoutFav).performClick();
        dialog.dismiss();
        waitUntil(() -> activity.favoriteItems.size() == 1);
        assertEquals("Quiet Valley", activity.favoriteItems.get(0).getTitle());
        // after another series (the anime Sky Harbor in the Action row), the favourite opens its own episodes
        open(activity.rowViews[1], 2);
        waitUntil(() -> dialog.isShowing() && episodes.getAdapter().getCount() == 1);
        dialog.dismiss();
        open(activity.favoriteList, 0);
        waitUntil(() -> dialog.isShowing() && episodes.getAdapter().getCount() == 2);
        assertEquals("s2001e101", ((Episode) episodes.getAdapter().getItem(0)).getMid());
    }

    @Test
    public void aSeriesWhoseListFailsShowsNoEpisodesOfTheSeriesBefore() throws Exception {
        login("STUBVOD000000001");
        open(activity.newSeriesList, 0);
        EpisodeDialog dialog = activity.infoDialog;
        ListView episodes = dialog.findViewById(R.id.episode);
        waitUntil(() -> dialog.isShowing() && episodes.getAdapter().getCount() == 2);
        dialog.dismiss();
        // a series whose list the server does not have
        dialog.open(1, "s9999", "No Such Series", app.iptv.model.ListItem.buildListUrl(1, "No Such Series"), "");
        dialog.show();
        waitUntil(() -> dialog.findViewById(R.id.pbHeaderProgress).getVisibility() == View.GONE);
        assertEquals(0, episodes.getAdapter().getCount());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.season)).getAdapter().getCount());
    }

    @Test
    public void theHomesAdBannerOffersItsLinkAndItsAdTileOpensThePromo() throws Exception {
        login("STUBVOD000000001");
        // the banner shows once its image has loaded from the file host; a click asks to open its link
        ImageView banner = activity.findViewById(R.id.ivAds);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE && banner.getAlpha() == 1f);
        banner.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/promo", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // the new movies row's ad, after its two movies, opens its promo with its link
        open(activity.newList, 2);
        assertTrue(activity.detailDialog.isShowing());
        assertEquals("HD", ((TextView) activity.detailDialog.findViewById(R.id.btn0)).getText().toString());
    }

    @Test
    public void aRowsMoreEntryOpensTheWholeListInTheMoreDialog() throws Exception {
        login("STUBVOD000000001");
        // the new movies row ends with "more", which lists all the movies
        assertEquals("__MORE__", activity.newItems.get(activity.newItems.size() - 1).getId());
        open(activity.newList, activity.newItems.size() - 1);
        RecyclerView more = activity.authStore.findViewById(R.id.series);
        waitUntil(() -> activity.authStore.isShowing() && more.getAdapter().getItemCount() == 6);
    }

    @Test
    public void theLinkTreeAndWorldCupEntriesShowTheirLists() throws Exception {
        login("STUBVOD000000001");
        // the home's load syncs the link tree into its table, which the dialog shows
        waitUntil(() -> count(activity.appConfig.linkReadDb, "linktree") == 2);
        activity.menuList.performItemClick(null, 9, 9);
        ListView links = activity.linkTreeDialog.findViewById(R.id.listView);
        waitUntil(() -> links.getAdapter() != null && links.getAdapter().getCount() == 2);
        activity.menuList.performItemClick(null, 10, 10);
        assertTrue(activity.worldCupDialog.isShowing());
        waitUntil(() -> ((TextView) activity.worldCupDialog.findViewById(R.id.tv_image_index)).getText().toString().equals("1 / 2"));
    }

    @Test
    public void settingsOpenWithTheParentalPinAndSaveAScannedCodeAsTheLoginId() throws Exception {
        String pin = MyApplicationMain.getVodService().getPin();
        login("STUBVOD000000001");
        activity.menuList.performItemClick(null, 8, 8);
        enterPin(pin);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof SettingsDialog && settings.isShowing());
        // clearing the cache on the default path
        settings.findViewById(R.id.btnClearCache).performClick();
        assertEquals("Clear cache.", ShadowToast.getTextOfLatestToast());
        // a scanned QR code fills the code field
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "STUBPREM00000005"));
        assertEquals("STUBPREM00000005", ((EditText) settings.findViewById(R.id.pin)).getText().toString());
        // Save asks first, then keeps the code as the login id and leaves the parental PIN
        settings.findViewById(R.id.btnSave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STUBPREM00000005", MyApplicationMain.getVodService().getAuthId());
        assertEquals(pin, MyApplicationMain.getVodService().getPin());
    }

    @Test
    public void theFailScreenListsTheAccessCodesNotExpiredTakesOneOrAScanAndUpdatesTheApp() throws Exception {
        // each login's status lookup keeps its code with its period: a valid code, then an expired one
        login("STUBVOD000000001");
        MyApplicationMain.getVodService().setAuthId("STUBOLD000000004");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> count(MyApplicationMain.getVodService().authReadDb, "codelist") == 2);
        MyApplicationMain.getVodService().setAuthId("STUBNONE00000009");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.code_list) != null && activity.codeList.size() == 1);
        ListView codes = activity.findViewById(R.id.code_list);
        codes.performItemClick(null, 0, 0);
        assertEquals("STUBVOD000000001", ((EditText) activity.findViewById(R.id.pin)).getText().toString());
        // so does a scanned QR code
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "STUBPREM00000005"));
        assertEquals("STUBPREM00000005", ((EditText) activity.findViewById(R.id.pin)).getText().toString());
        // the update check downloads the newer version, checks its md5 and offers to install it
        activity.findViewById(R.id.btnUpdate).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("content://com.jaltavan.iptvauth.fileprovider/downloads/jaltavan-26061901.apk", install.getData().toString());
    }

    @Test
    public void theBackKeyAsksBeforeLeaving() throws Exception {
        login("STUBVOD000000001");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
