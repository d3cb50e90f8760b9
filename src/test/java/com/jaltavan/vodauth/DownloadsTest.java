package com.jaltavan.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.iptv.model.Episode;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    StubServer server;
    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    ServiceController<DownloadService> service;

    @Before
    public void pointTheAppAtTheStubServer() throws Exception {
        server = VodHomeTest.startAsAnActivatedBox();
        Application app = RuntimeEnvironment.getApplication();
        // the file host's certificate is trusted as a device trusts a public one
        HttpsURLConnection.setDefaultSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
        // 800 MB free
        ShadowStatFs.registerStats(app.getFilesDir(), 400000, 200000, 200000);
        // the system binds the activity to the running download service
        service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.get().onBind(new Intent(app, DownloadService.class)));
        MyApplicationMain.getVodService().setAuthId("STUBPREM00000005");
    }

    @After
    public void stop() {
        // the login's services stay in a static field; the next test's app starts without them
        MyApplicationMain.serviceFlags = 0;
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop();
    }

    static void poll(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // logged in, with the service bound and the home rows loaded (the first row's focus
        // previews its first title in the detail dialog)
        poll(() -> activity.downloadService != null && activity.detailDialog.movieId != null);
        return activity;
    }

    /** Opens the title's detail dialog from its home tile and taps the download icon of its cloud share, its second link. */
    void download(MainActivity activity, String mid) throws Exception {
        VodHomeTest.openTile(activity, mid);
        View icon = activity.detailDialog.findViewById(R.id.ivbtn1Down);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        activity.detailDialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The side menu's Downloads entry. */
    static void openDownloads(MainActivity activity) {
        activity.menuList.performItemClick(null, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's poll, 2 s after a download is queued. */
    static void runQueue() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static View row(MainActivity activity, int position) {
        return activity.downloadListView.getChildAt(position - activity.downloadListView.getFirstVisiblePosition());
    }

    static String sizeText(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.size)).getText().toString();
    }

    static void click(MainActivity activity, int position) {
        activity.downloadListView.performItemClick(row(activity, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTitleDownloadsShowsItsProgressPlaysExpiresAndIsDeleted() throws Exception {
        MainActivity activity = start();
        download(activity, "m1001");
        assertEquals(activity.getString(R.string.download) + " : Harbor Lights", ShadowToast.getTextOfLatestToast());
        openDownloads(activity);
        assertEquals(1, activity.downloads.size());
        // a title's download is listed by its link's name, with the title's name below it
        assertEquals("Cloud", activity.downloads.get(0).getTitle());
        assertEquals("Harbor Lights", activity.downloads.get(0).getGenre());

        // the service runs it with its notification (the detect answer gives the share's file in
        // its encoded form, VodProto2), and the row shows the share done so far
        runQueue();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.notice_downloading),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        poll(() -> activity.downloads.get(0).getStatus() == 1 && sizeText(activity, 0).endsWith(" %"));
        poll(() -> activity.downloads.get(0).getStatus() == 2);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.ivDownloadCompleted).getVisibility());
        assertEquals("1MB", sizeText(activity, 0));
        File file = new File(activity.downloads.get(0).getPath());
        assertEquals(StubServer.CLOUD_FILE_SIZE, file.length());
        poll(() -> activity.getString(R.string.notice_no_download).equals(
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText()));

        // a pg title plays from its file only once the PIN is typed
        click(activity, 0);
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
        PinDialog pin = (PinDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.pincode)).setText(MyApplicationMain.getVodService().getPin());
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getPath(), play.getStringExtra("com.jaltavan.vod.PlayActivity.PlayUrl"));
        assertEquals(1, play.getIntExtra("com.jaltavan.vod.PlayActivity.UrlType", 0));
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, play).setup();
        // the player plays the file to its end, which answers 0 (a failure answers -1)
        poll(player.get()::isFinishing);
        assertEquals(0, shadowOf(player.get()).getResultCode());
        player.pause().stop().destroy();

        // a week later it shows as expired, and its dialog deletes it with its file
        age("m1001", 8);
        openDownloads(activity);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.ivDownloadExpired).getVisibility());
        click(activity, 0);
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.downloads.size());
        assertFalse(file.exists());
    }

    @Test
    public void anExpiredDownloadIsExtendedBySevenDaysOnceWhereTheSettingsAllowIt() throws Exception {
        MainActivity activity = start();
        download(activity, "m1001");
        download(activity, "m1002");
        age("m1001", 8);
        openDownloads(activity);
        click(activity, 0);
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, expired.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        expired.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // seven days from now, so it stays in force for two weeks more
        try (Cursor c = MyApplicationMain.getVodService().authReadDb.rawQuery("select regdate,extend_count from voddown", null)) {
            c.moveToFirst();
            assertEquals(System.currentTimeMillis() / 1000 + 7 * 86400, c.getLong(0), 5);
            assertEquals(1, c.getInt(1));
        }
        assertFalse(activity.downloads.get(0).isExpired());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.ivDownloadExpired).getVisibility());

        // once extended, an expired download can only be deleted
        age("m1001", 15);
        openDownloads(activity);
        click(activity, 0);
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // and none is extended where the settings do not allow it
        age("m1002", 8);
        AuthManager.verifyEnabled = false;
        try {
            openDownloads(activity);
            click(activity, 1);
            assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        } finally {
            AuthManager.verifyEnabled = true;
        }
    }

    @Test
    public void aDownloadNeedsRoomForItselfAnd300MbMore() throws Exception {
        // free: exactly the file's 1.5 MB and 300 MB
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 400000,
                (StubServer.CLOUD_FILE_SIZE + 300 * 1024 * 1024) / 4096, (StubServer.CLOUD_FILE_SIZE + 300 * 1024 * 1024) / 4096);
        MainActivity activity = start();
        download(activity, "m1001");
        openDownloads(activity);
        runQueue();
        poll(() -> activity.downloads.get(0).getStatus() == -2);
        assertEquals(activity.getString(R.string.download_need_more_space), sizeText(activity, 0));
        poll(() -> activity.getString(R.string.download_need_more_storage).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new File(activity.downloads.get(0).getPath()).length());
    }

    @Test
    public void aFinishedDownloadWhoseFileIsGoneIsRemovedFromTheList() throws Exception {
        MainActivity activity = start();
        download(activity, "m1001");
        openDownloads(activity);
        runQueue();
        poll(() -> activity.downloads.get(0).getStatus() == 2);
        assertTrue(new File(activity.downloads.get(0).getPath()).delete());
        click(activity, 0);
        assertEquals(activity.getString(R.string.download_again), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.downloads.size());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aDownloadTheDetectEndpointFindsNoAddressForFailsAndTheNextOneRuns() throws Exception {
        MainActivity activity = start();
        // Sky Harbor's second season: its episode has no stream and its share has been removed,
        // so the detect answer is an ERROR line
        VodHomeTest.openTile(activity, "a3001");
        ListView seasons = activity.infoDialog.findViewById(R.id.season);
        ListView episodes = activity.infoDialog.findViewById(R.id.episode);
        poll(() -> seasons.getAdapter().getCount() == 2 && episodes.getChildCount() == 1);
        seasons.performItemClick(seasons.getChildAt(1), 1, 1);
        poll(() -> episodes.getChildCount() == 1 && "a3001e201".equals(((Episode) episodes.getAdapter().getItem(0)).getMid()));
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
        activity.infoDialog.dismiss();
        download(activity, "m1001");
        openDownloads(activity);
        assertEquals("Lost Signal", activity.downloads.get(0).getTitle());
        runQueue();
        poll(() -> activity.downloads.get(0).getStatus() == -1);
        assertEquals(activity.getString(R.string.download_failed), sizeText(activity, 0));
        // the poll 10 s on runs the download queued after it
        poll(() -> !activity.downloadService.downloading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        poll(() -> activity.downloads.get(1).getStatus() == 2);
        assertEquals(-1, activity.downloads.get(0).getStatus());
    }

    @Test
    public void destroyingTheServiceStopsTheRunningDownload() throws Exception {
        MainActivity activity = start();
        download(activity, "m1001");
        openDownloads(activity);
        runQueue();
        poll(() -> activity.downloads.get(0).getStatus() == 1);
        // the system destroys the service while the file is still coming
        service.destroy();
        assertTrue(service.get().downloadTask.isCancelled());
        poll(() -> !service.get().downloading);
        assertTrue(new File(activity.downloads.get(0).getPath()).length() < StubServer.CLOUD_FILE_SIZE);
    }

    @Test
    public void theGenreFilterLongPressAndTrashBinActOnTheList() throws Exception {
        MainActivity activity = start();
        download(activity, "m1001");
        download(activity, "m1002");
        // an episode's cloud share, from its series' tile: the episode's menu has its stream, its share and the download
        VodHomeTest.openTile(activity, "a3001");
        ListView episodes = activity.infoDialog.findViewById(R.id.episode);
        poll(() -> episodes.getChildCount() == 1);
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
        activity.infoDialog.dismiss();
        openDownloads(activity);
        assertEquals(3, activity.downloads.size());
        // the spinner: all, HD movies (the titles' downloads), then the series of the episodes
        assertEquals(3, activity.downloadGenres.size());
        assertEquals("Sky Harbor", activity.downloadGenres.get(2));
        activity.downloadGenreSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.downloads.size());
        assertEquals("Lift Off", activity.downloads.get(0).getTitle());
        activity.downloadGenreSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.downloads.size());
        activity.downloadGenreSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.downloads.size());

        // a long press on the running download cancels and deletes it
        runQueue();
        poll(() -> activity.downloads.get(0).getStatus() == 1);
        File first = new File(activity.downloads.get(0).getPath());
        activity.downloadListView.getOnItemLongClickListener().onItemLongClick(activity.downloadListView, row(activity, 0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.downloads.size());
        poll(() -> !activity.downloadService.downloading);
        assertFalse(first.exists());
        assertTrue(activity.downloadService.downloadTask.isCancelled());

        // the trash bin deletes them all
        activity.findViewById(R.id.trashbin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.downloads.size());
        assertEquals(0, activity.getDir("vod_download", Context.MODE_PRIVATE).list().length);
    }

    /** Moves a download's date the given number of days back, as that much time passing does. */
    static void age(String mid, int days) {
        MyApplicationMain.getVodService().authWriteDb.execSQL("update voddown set regdate=regdate-? where mid=?",
                new Object[]{days * 86400L, mid});
    }
}
