/*
 * Tests playing a torrent through a local HTTP playlist server. Setup starts the stub server,
 * swaps the default HTTPS socket factory and points Constants.playlistUrl at a free local port;
 * teardown restores the factory and stops both servers. Two tests follow a series episode's magnet
 * link to PlayActivity. They compare what the local server returns with the seed files, then
 * inspect the cache entry and check that a second title sharing the address plays from it. A third
 * test drives HttpServer alone with one kept-alive OkHttp client.
 */
package com.jaltavan.vodauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.ui2.HttpServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TorrentPlayTest {
    /**
     * The path is relative to the working directory; its index.m3u8 and 1.ts are the reference
     * bytes for the comparisons below.
     */
    static final Path SEED = Paths.get("stubs/server/data/media/t5001");
    StubServer server;
    /**
     * Captured when the test instance is built, so stop can put it back.
     */
    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void pointTheAppAtTheStubServer() throws Exception {
        server = VodHomeTest.startAsAnActivatedBox();
        // the torrent's host is trusted as a device trusts a public one
        HttpsURLConnection.setDefaultSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
        // the local playlist on a free port of this machine
        try (ServerSocket free = new ServerSocket(0)) {
            // Port 0 picks a free port. The socket closes on leaving the try block, so the app's
            // server can bind the port later.
            Constants.playlistUrl = "http://127.0.0.1:" + free.getLocalPort() + "/index.m3u8";
        }
        MyApplicationMain.getVodService().setAuthId("STUBVOD000000001");
    }

    @After
    public void stop() {
        // Stopping the playlist server first releases the port before the next test picks one.
        HttpServer.stopServer();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop();
    }

    /** From its series' home tile, plays the second link of the episode The Well: the magnet of the seed t5001. */
    MainActivity startAndPlay() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadsTest.poll(() -> activity.popularItems != null && !activity.popularItems.isEmpty());
        VodHomeTest.openTile(activity, "s2001");
        ListView episodes = activity.infoDialog.findViewById(R.id.episode);
        // Both counts must be 2 so that getChildAt(1) returns a laid-out row.
        DownloadsTest.poll(() -> episodes.getAdapter().getCount() == 2 && episodes.getChildCount() == 2);
        // Position 1 is the second episode, The Well.
        episodes.performItemClick(episodes.getChildAt(1), 1, 1);
        // the episode's menu: its stream, then its magnet
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        return activity;
    }

    static String played(MainActivity activity, String title) throws Exception {
        // Play starts asynchronously, so the test polls until a started activity is recorded.
        DownloadsTest.poll(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(title, play.getStringExtra("com.jaltavan.vod.PlayActivity.PlayTitle"));
        return play.getStringExtra("com.jaltavan.vod.PlayActivity.PlayUrl");
    }

    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anEpisodesMagnetLinkPlaysThroughTheLocalPlaylist() throws Exception {
        MainActivity activity = startAndPlay();
        String url = played(activity, "The Well");
        assertEquals(Constants.playlistUrl.replace("index.m3u8", "t5001/index.m3u8"), url);
        // the local playlist serves the torrent's files as the seed holds them
        assertArrayEquals(Files.readAllBytes(SEED.resolve("index.m3u8")), fetch(url));
        assertArrayEquals(Files.readAllBytes(SEED.resolve("1.ts")), fetch(url.replace("index.m3u8", "1.ts")));
    }

    @Test
    public void theCacheKeepsTheTorrentsPiecesAndPlaysAFinishedEntryAtOnce() throws Exception {
        MainActivity activity = startAndPlay();
        String url = played(activity, "The Well");
        // the entry has the torrent's 512-byte pieces, all four of them, and its done marker
        String base = Constants.cacheDir + "t5001";
        Constants cache = AuthManager.session;
        assertEquals(512, cache.getPieceSize(base));
        boolean[] mask = cache.getPieceMask(base);
        // Four pieces set and the fifth clear means the entry holds exactly four 512-byte pieces.
        assertEquals(List.of(true, true, true, true, false), List.of(mask[0], mask[1], mask[2], mask[3], mask[4]));
        assertTrue(new File(base + ".done").exists());
        // False from offset 0 means nothing is left to fetch.
        assertFalse(cache.needsDownload(base, 0));
        // the torrent's own address, Iron Road's second link, plays from the finished entry without a second transfer
        VodHomeTest.openTile(activity, "m1004");
        activity.detailDialog.findViewById(R.id.btn1).performClick();
        assertEquals(url, played(activity, "Iron Road"));
        // One entry means the second play reused the first one instead of creating a new entry.
        assertEquals(1, cache.entries.size());
    }

    /** The player's client (OkHttp, one kept-alive connection) gets each file whole, and a 404 for a missing one. */
    @Test
    public void theLocalPlaylistServerAnswersAKeptAliveClientByteForByte() throws Exception {
        Path root = Files.createTempDirectory("cache");
        Files.createDirectories(root.resolve("t"));
        // The non-ASCII title makes the byte comparison cover UTF-8 encoding.
        byte[] playlist = "#EXTM3U\n#EXTINF:2,Épisode 1\n0.ts\n".getBytes("UTF-8");
        Files.write(root.resolve("t/index.m3u8"), playlist);
        Files.copy(SEED.resolve("1.ts"), root.resolve("t/0.ts"));
        // The same bytes under a .mp4 name check a second extension.
        Files.copy(SEED.resolve("1.ts"), root.resolve("t/0.mp4"));
        android.net.Uri local = android.net.Uri.parse(Constants.playlistUrl);
        HttpServer.startServer(local.getHost(), local.getPort(), root.toString());
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
        String base = Constants.playlistUrl.replace("index.m3u8", "t/");
        // index.m3u8 is asked for again after the 404, so the kept-alive connection must still
        // answer correctly.
        for (String name : new String[]{"index.m3u8", "0.ts", "0.mp4", "missing.ts", "index.m3u8"}) {
            // try-with-resources closes each response, which returns the connection to the
            // client's pool for the next request.
            try (okhttp3.Response r = client.newCall(new okhttp3.Request.Builder().url(base + name).build()).execute()) {
                if (name.startsWith("missing")) {
                    assertEquals(404, r.code());
                } else {
                    assertEquals(200, r.code());
                    assertArrayEquals(Files.readAllBytes(root.resolve("t/" + name)), r.body().bytes());
                }
            }
        }
    }
}
