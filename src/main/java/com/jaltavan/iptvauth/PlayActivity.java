package com.jaltavan.iptvauth;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import app.banner.BannerDialog;
import app.banner.ChannelNumberDialog;
import app.banner.ExitConfirmDialog;
import app.banner.FootballDialog;
import app.banner.HistoryDialog;
import app.banner.LoadingDialog;
import app.banner.MenuDialog;
import app.banner.ReservationAskDialog;
import app.banner.SearchDialog;
import app.banner.SettingsDialog;
import app.banner.VodBannerDialog;
import app.iptv.ChannelEntry;
import app.ui2.RecentWatchStore;
import com.jaltavan.vodauth.PinDialog;
import okhttp3.OkHttpClient;

/**
 * The IPTV live player that the IPTV screen (MainActivity) starts with the channel it picked, in the
 * extras "com.jaltavan.iptv.PlayActivity." PlayUrl, PlayUrl2, PlayTitle, Mid, dbID, ChNum and
 * PosterVersion. It plays the channel's HLS stream with ExoPlayer, shows the banner (number, name,
 * guide now/next) on each channel start and keeps each channel played in the history. Keys: digits
 * open the number entry, channel up/down follow the "keymap" setting (0: arrow keys, 1: page keys),
 * OK opens the history, INFO the banner, MENU the menu (favourite, sort, settings behind the PIN,
 * the football schedule whose reservations ask when their match starts), SEARCH the search, BACK
 * asks before leaving. Locked channels (pglock) play only after the PIN. The guide (epg) and the
 * football schedule (soccertv) are loaded from the list server once the player starts.
 */
public class PlayActivity extends Activity implements BannerDialog.KeyHandler, ChannelNumberDialog.ChannelSelectListener,
        MenuDialog.MenuSelectListener, ReservationAskDialog.AskListener, FootballDialog.DialogHost, VodBannerDialog.BannerOwner {
    static final String EXTRA = "com.jaltavan.iptv.PlayActivity.";

    /** The one IptvAuthManager, under the three names the dialogs use. */
    public IptvAuthManager authManager, iptvManager, iptvService;
    public RecentWatchStore history;
    public ExoPlayer player;
    /** iptvlist._id of the playing channel, as the history and the football schedule compare it. */
    public String currentChannelId = "", playingDbId = "";
    public long lastInteractionTime;

    String url, title, mid;
    int chNum;
    long posterVersion;
    boolean sortByTitle;
    final Handler handler = new Handler(Looper.getMainLooper());
    BannerDialog banner;
    VodBannerDialog vodBanner;
    MenuDialog menu;
    LoadingDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authManager = iptvManager = iptvService = MyApplicationMain.getIptvService();
        history = new RecentWatchStore(this, "recent");
        setContentView(R.layout.vod_activity_play);
        OkHttpClient.Builder client = new OkHttpClient.Builder().hostnameVerifier(IptvAuthManager.getHostnameVerifier());
        String playUrl = getIntent().getStringExtra(EXTRA + "PlayUrl");
        if (IptvAuthManager.selectSslContext(playUrl) != null) {
            client.sslSocketFactory(IptvAuthManager.selectSslContext(playUrl).getSocketFactory(), iptvService.selectTrustManager(playUrl));
        }
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this,
                new OkHttpDataSource.Factory(client.build()).setUserAgent(MyApplicationMain.getUserAgent())))).build();
        player.setVideoSurfaceView((SurfaceView) findViewById(R.id.surface));
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) loading.dismiss();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                loading.dismiss();
                Toast.makeText(PlayActivity.this, getString(R.string.can_not_watch), Toast.LENGTH_SHORT).show();
            }
        });
        banner = new BannerDialog(this, this);
        vodBanner = new VodBannerDialog(this, IptvAuthManager.primaryUrl, this);
        menu = new MenuDialog(this, this);
        loading = new LoadingDialog(this);
        loading.setMessage(getString(R.string.preparing));
        posterVersion = getIntent().getLongExtra(EXTRA + "PosterVersion", 0);
        chNum = getIntent().getIntExtra(EXTRA + "ChNum", 0);
        playChannel(playUrl, getIntent().getStringExtra(EXTRA + "Mid"), getIntent().getStringExtra(EXTRA + "PlayTitle"));
        currentChannelId = playingDbId = getIntent().getStringExtra(EXTRA + "dbID");
        updateReservations();
        new Thread(this::loadGuide).start();
    }

    /** The channel list ("lang") the IPTV screen shows. */
    static String category() {
        return IptvAuthManager.appPrefs.getString("lang", "brazil");
    }

    /** Plays url, the stream of the channel mid, and shows its banner; the channel goes to the history. */
    public void playChannel(String url, String mid, String title) {
        this.url = url;
        this.mid = mid;
        this.title = title;
        String genre = "";
        try (Cursor c = IptvAuthManager.prefDb.rawQuery("select _id,num,genre from iptvlist where mid=? and category=?", new String[]{mid, category()})) {
            if (c.moveToFirst()) {
                currentChannelId = playingDbId = "" + c.getInt(0);
                chNum = c.getInt(1);
                genre = c.getString(2);
            }
        }
        history.add(mid, genre, title, url);
        loading.show();
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
        showBanner();
    }

    public void stopPlayback() {
        player.stop();
    }

    /** The banner of the playing channel: VodBannerDialog for a VOD item (content type 7), else BannerDialog. */
    void showBanner() {
        if (IptvAuthManager.contentType == 7) {
            vodBanner.setInfo(title, mid, "");
            vodBanner.showTimed(5000);
        } else {
            banner.setChannel(mid, title, chNum);
            banner.show();
        }
    }

    /** The channel of the list matching where (iptvlist columns), or null. */
    ChannelEntry channel(String where, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = category();
        System.arraycopy(args, 0, all, 1, args.length);
        try (Cursor c = IptvAuthManager.prefDb.rawQuery("select mid,genre,title,pglock,url,_id,sc,num from iptvlist where category=? and " + where, all)) {
            return c.moveToFirst() ? new ChannelEntry(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) != 0, c.getString(4), 0, c.getInt(5), 0, "", false, c.getString(6), c.getInt(7)) : null;
        }
    }

    /** Plays a channel of the list, after the PIN when it is locked. */
    void play(ChannelEntry entry) {
        if (entry == null) {
            Toast.makeText(this, getString(R.string.no_channel), Toast.LENGTH_SHORT).show();
        } else if (entry.isEnabled()) {
            new PinDialog(this).setListener(new PinDialog.PinListener() {
                @Override
                public void onPinFailed(int state) {
                }

                @Override
                public void onPinSuccess() {
                    stopPlayback();
                    playChannel(entry.resolveUrl(), entry.getName(), entry.getLogoUrl());
                }
            }).show();
        } else {
            stopPlayback();
            playChannel(entry.resolveUrl(), entry.getName(), entry.getLogoUrl());
        }
    }

    /** The next channel up (by number, or by name after the menu's sort), round the list's end. */
    void zap(boolean up) {
        String key = sortByTitle ? "title" : "num";
        String value = sortByTitle ? title : "" + chNum;
        String order = " order by " + key + (up ? " asc" : " desc") + " limit 1";
        ChannelEntry next = channel(key + (up ? ">?" : "<?") + order, value);
        play(next != null ? next : channel("1=1" + order));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastInteractionTime = SystemClock.elapsedRealtime();
        boolean arrows = IptvAuthManager.appPrefs.getInt("keymap", 0) == 0;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            new ChannelNumberDialog(this, keyCode - KeyEvent.KEYCODE_0, this).show();
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == (arrows ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_PAGE_UP)) {
            zap(true);
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == (arrows ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_PAGE_DOWN)) {
            zap(false);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            new HistoryDialog(this).show();
        } else if (keyCode == KeyEvent.KEYCODE_INFO) {
            showBanner();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            boolean schedule;
            try (Cursor c = iptvService.soccerDb.rawQuery("select count(*) from soccertv", null)) {
                schedule = c.moveToFirst() && c.getInt(0) > 0;
            }
            menu.showForType(schedule ? MenuDialog.TYPE_RESERVATION : MenuDialog.TYPE_NORMAL);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            SearchDialog search = new SearchDialog(this);
            search.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (IptvAuthManager.appPrefs.getBoolean("newSearch", false)) {
                        play(channel("title like ? order by num limit 1", "%" + getCurrentKeyword() + "%"));
                    }
                }
            });
            search.show();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            new ExitConfirmDialog(this).show();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /** The keys the banner hands on after closing itself. */
    @Override
    public void onKeyPressed(int keyCode, KeyEvent event) {
        onKeyDown(keyCode, event);
    }

    /** The number typed in ChannelNumberDialog (0: none). */
    @Override
    public void onChannelSelected(int channel) {
        if (channel != 0) {
            play(channel("num=?", "" + channel));
        }
    }

    /** 0 favourite (the playing channel in or out of favlist), 1 sort, 2 settings, 3 the football schedule. */
    @Override
    public void onMenuItemSelected(int menuItem) {
        if (menuItem == 0) {
            boolean favourite;
            try (Cursor c = IptvAuthManager.prefDb.rawQuery("select _id from favlist where url=?", new String[]{url})) {
                favourite = c.moveToFirst();
            }
            IptvAuthManager.prefDb.execSQL(favourite ? "delete from favlist where url=?" : "insert into favlist(url) values(?)", new Object[]{url});
            Toast.makeText(this, getString(R.string.favorite) + (favourite ? " -" : " +") + " : " + title, Toast.LENGTH_SHORT).show();
        } else if (menuItem == 1) {
            sortByTitle = !sortByTitle;
            Toast.makeText(this, getString(R.string.sort) + (sortByTitle ? " : A-Z" : " : 1-9"), Toast.LENGTH_SHORT).show();
        } else if (menuItem == 2) {
            new PinDialog(this).setListener(new PinDialog.PinListener() {
                @Override
                public void onPinFailed(int state) {
                }

                @Override
                public void onPinSuccess() {
                    new SettingsDialog(PlayActivity.this).showWithPglock(false);
                }
            }).show();
        } else if (menuItem == 3) {
            new FootballDialog(this, this).show();
        }
    }

    /** Schedules the question for the reservation that starts next. */
    public void updateReservations() {
        handler.removeCallbacks(reservationCheck);
        try (Cursor c = IptvAuthManager.prefDb.rawQuery("select min(starttime) from reservation", null)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                handler.postDelayed(reservationCheck, Math.max(0, c.getLong(0) * 1000 - System.currentTimeMillis()));
            }
        }
    }

    /** Asks to play a reserved match that has started (and not ended); started reservations go. */
    final Runnable reservationCheck = new Runnable() {
        @Override
        public void run() {
            String now = "" + System.currentTimeMillis() / 1000;
            try (Cursor c = IptvAuthManager.prefDb.rawQuery("select num,title from reservation where starttime<=? and endtime>? order by starttime desc", new String[]{now, now})) {
                if (c.moveToFirst() && !isFinishing()) {
                    new ReservationAskDialog(PlayActivity.this, c.getInt(0), c.getString(1), PlayActivity.this).show();
                }
            }
            IptvAuthManager.prefDb.execSQL("delete from reservation where starttime<=?", new Object[]{now});
            updateReservations();
        }
    };

    @Override
    public void onResult(boolean ok, int channel) {
        if (ok) {
            onChannelSelected(channel);
        }
    }

    /** Fills the guide (epg, type 0) and the football schedule (soccertv) from the list server. */
    void loadGuide() {
        try {
            NodeList events = fetch(IptvAuthManager.primaryUrl + "/iptv/epg_" + category() + ".xml").getElementsByTagName("Event");
            NodeList matches = fetch(IptvAuthManager.primaryUrl + "/iptv/soccertv.xml").getElementsByTagName("Match");
            if (IptvAuthManager.tryLockData(10000)) {
                try {
                    for (int i = 0; i < events.getLength(); i++) {
                        Element e = (Element) events.item(i);
                        iptvService.iptvDb.execSQL("insert or replace into epg(type,chid,start,stop,title,descr) values(0,?,?,?,?,?)",
                                new Object[]{e.getAttribute("chid"), e.getAttribute("start"), e.getAttribute("stop"), e.getAttribute("title"), e.getAttribute("descr")});
                    }
                    for (int i = 0; i < matches.getLength(); i++) {
                        Element m = (Element) matches.item(i);
                        ChannelEntry ch = channel("mid=?", m.getAttribute("chid"));
                        iptvService.soccerDb.execSQL("insert or replace into soccertv(country,competition,title,start,start_epg,stop_epg,competition_icon,chid,chname,chnum,url,db_id)"
                                + " values(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{m.getAttribute("country"), m.getAttribute("competition"), m.getAttribute("title"),
                                m.getAttribute("start"), m.getAttribute("start_epg"), m.getAttribute("stop_epg"), m.getAttribute("competition_icon"), m.getAttribute("chid"),
                                ch == null ? "" : ch.getLogoUrl(), ch == null ? 0 : ch.getPosition(), ch == null ? "" : ch.resolveUrl(), ch == null ? 0 : ch.getNumber()});
                    }
                } finally {
                    IptvAuthManager.unlockData();
                }
            }
        } catch (Exception e) {
        }
        runOnUiThread(() -> {
            if (!isFinishing()) showBanner();
        });
    }

    /** An XML document of the list server, over the app's trust for that server. */
    static org.w3c.dom.Document fetch(String address) throws Exception {
        URLConnection con = new URL(address).openConnection();
        if (con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(IptvAuthManager.selectSslContext(address).getSocketFactory());
            ((HttpsURLConnection) con).setHostnameVerifier(IptvAuthManager.getHostnameVerifier());
        }
        con.setConnectTimeout(IptvAuthManager.connectTimeoutMs);
        con.setReadTimeout(IptvAuthManager.readTimeoutMs);
        try (InputStream in = con.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    public void seekTo(long position) {
        player.seekTo(position);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /** The Glide signature of the channel icons and posters: the list server's poster version. */
    public long getCacheStamp() {
        return posterVersion;
    }

    public long getIconSignature() {
        return posterVersion;
    }

    public long getPosterTimestamp() {
        return posterVersion;
    }

    /** The "keymap" setting; 0 (the arrow keys change channel) shows the banner's key hints. */
    public int getNavigationMode() {
        return IptvAuthManager.appPrefs.getInt("keymap", 0);
    }

    /** The guide id (mid) of the playing channel. */
    public String getCurrentEpgId() {
        return mid;
    }

    /** The last keyword searched in this channel list. */
    public String getCurrentKeyword() {
        return IptvAuthManager.appPrefs.getString("lastSearch." + category(), "");
    }

    /** In milliseconds. */
    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    public int getDuration() {
        return (int) Math.max(0, player.getDuration());
    }

    public void seekToPosition(int position) {
        player.seekTo(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(reservationCheck);
        banner.dismiss();
        loading.dismiss();
        player.release();
    }
}
