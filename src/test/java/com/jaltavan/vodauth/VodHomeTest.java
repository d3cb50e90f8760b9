package com.jaltavan.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VodHomeTest {
    StubServer server;

    @Before
    public void pointTheAppAtTheStubServer() throws Exception {
        server = startAsAnActivatedBox();
    }

    /**
     * Starts the stub server and points the app at it, on a box that is activated and lets the app
     * read its videos, as the VOD tests need.
     */
    static StubServer startAsAnActivatedBox() throws Exception {
        StubServer server = StubServer.start(0, Paths.get("stubs/server/data"), StubServer.tls(Paths.get("stubs/server/data")));
        // the app's addresses keep their ports when authip rewrites the host, so both name the stub's port
        AuthManager.primaryServerUrl = server.baseUrl() + "/";
        AuthManager.altServerUrl = server.baseUrl();
        // the images (posters, ads) come from its plain-HTTP file host
        AuthManager.secondaryServerUrl = server.filesUrl() + "/";
        AuthManager.prefsEditor.putString("authip", "127.0.0.1").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        SystemProps.set("persist.sys.activated", "1");
        return server;
    }

    /** Taps a title's tile in the home's popular row, which opens its detail (or episode) dialog. */
    static void openTile(MainActivity activity, String mid) throws Exception {
        int position = 0;
        while (!activity.popularItems.get(position).getId().equals(mid)) {
            position++;
        }
        activity.popularList.scrollToPosition(position);
        for (int i = 0; i < 500 && activity.popularList.findViewHolderForAdapterPosition(position) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        activity.popularList.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Starts the VOD home and waits for the home rows or the fail screen. */
    private MainActivity startAndWait() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTasks(() -> activity.hotItems != null && !activity.hotItems.isEmpty() || activity.findViewById(R.id.pin) != null);
        return activity;
    }

    /** Runs the main looper, its clock going with the real one, until done holds (at most 15 s). */
    private void waitForTasks(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void logsInAndShowsTheHomeRows() throws Exception {
        MyApplicationMain.getVodService().setAuthId("STUBVOD000000001");
        MainActivity activity = startAndWait();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNew).getVisibility());
        // the stub's home list fills the hot and new rows, and the side menu has its entries
        assertTrue(activity.hotItems.size() > 0);
        assertTrue(activity.newItems.size() > 0);
        assertTrue(activity.menuList.getAdapter().getCount() > 0);
    }

    /** Presses and releases each key of the remote on the activity, in order. */
    public static void press(android.app.Activity activity, int... keys) {
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test
    public void theRemoteMovesAlongARowAndOpensTheEntryItStopsOn() throws Exception {
        MyApplicationMain.getVodService().setAuthId("STUBVOD000000001");
        MainActivity activity = startAndWait();
        // the row holds the focus and its adapter moves the selection: RIGHT, then OK
        assertTrue(activity.hotList.requestFocus());
        assertTrue(activity.hotList.isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.detailDialog.isShowing());
        assertEquals(activity.hotItems.get(1).getId(), activity.detailDialog.movieId);
    }

    @Test
    public void aTitleOpenedFromThePopularRowShowsItsStoryOnItsTile() throws Exception {
        MyApplicationMain.getVodService().setAuthId("STUBVOD000000001");
        MainActivity activity = startAndWait();
        // the popular row, best rated first: Quiet Valley, Sky Harbor, then the movie Iron Road
        assertTrue(activity.popularList.requestFocus());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("m1004", activity.detailDialog.movieId);
        // once its details load, the story goes into the tile the row stops on
        waitForTasks(() -> activity.popularList.findViewHolderForAdapterPosition(2) != null
                && ((android.widget.TextView) activity.popularList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.story))
                        .getText().toString().equals("A train crew against a storm."));
    }

    @Test
    public void thePanelAboveTheRowsShowsTheSelectedTitle() throws Exception {
        MyApplicationMain.getVodService().setAuthId("STUBVOD000000001");
        MainActivity activity = startAndWait();
        assertTrue(activity.hotList.requestFocus());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitForTasks(() -> text(activity, R.id.tvStoryNew).equals("Smugglers race the tide."));
        assertEquals("Night Harbor", text(activity, R.id.tvTitleNew));
        assertTrue(text(activity, R.id.tvGenreNew).toLowerCase().contains("action"));
        // DOWN moves to the new row, RIGHT to its second title
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitForTasks(() -> text(activity, R.id.tvStoryNew).equals("Two rival cooks share one kitchen."));
        assertEquals("Second Helping", text(activity, R.id.tvTitleNew));
        assertTrue(text(activity, R.id.tvGenreNew).toLowerCase().contains("comedy"));
        // the series screen's panel names the series its first row selects
        activity.menuList.performItemClick(null, 3, 3);
        waitForTasks(() -> activity.leftRecycler.getAdapter().getItemCount() > 0);
        assertTrue(activity.leftRecycler.requestFocus());
        assertEquals(activity.items.get(0).getTitle(), text(activity, R.id.tvTitleSeries));
    }

    private static String text(MainActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theSideMenuOpensTheMovieAndSeriesScreens() throws Exception {
        MyApplicationMain.getVodService().setAuthId("STUBVOD000000001");
        MainActivity activity = startAndWait();
        // entry 2 of the side menu is the HD movie screen (mode 0): the catalogue's genres, then
        // the first genre's titles in the list and the tile grid
        activity.menuList.performItemClick(null, 2, 2);
        waitForTasks(() -> activity.titleTiles.getAdapter().getItemCount() > 0);
        assertEquals(0, activity.currentScreen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutOld).getVisibility());
        assertTrue(activity.titleTiles.getAdapter().getItemCount() > 0);
        // entry 3 is the series screen (mode 2) with its new, all and popular rows
        activity.menuList.performItemClick(null, 3, 3);
        waitForTasks(() -> !activity.allSeriesItems.isEmpty());
        assertEquals(2, activity.currentScreen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSeries).getVisibility());
        assertTrue(activity.allSeriesItems.size() > 0);
    }

    @Test
    public void anUnknownAuthIdShowsTheFailScreenWithItsPinField() throws Exception {
        MyApplicationMain.getVodService().setAuthId("STUBNONE00000009");
        MainActivity activity = startAndWait();
        assertNotNull(activity.findViewById(R.id.pin));
        assertNull(activity.findViewById(R.id.layoutNew));
    }

    @Test
    public void anExpiredAccountShowsTheSubscriptionDialog() throws Exception {
        MyApplicationMain.getVodService().setAuthId("STUBOLD000000004");
        MainActivity activity = startAndWait();
        // the login fails, and the code typed on the fail screen is checked with the API server
        ((EditText) activity.findViewById(R.id.pin)).setText("STUBOLD000000004");
        activity.findViewById(R.id.btnAuth).performClick();
        waitForTasks(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
