package com.jaltavan.vodauth;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.dialog.AudioSelectDialog;
import app.dialog.BufferAskDialog;
import app.dialog.LiveOptionsDialog;
import app.dialog.SessionHolder;
import app.dialog.SourceLoader;
import app.dialog.VodBannerDialog;
import app.iptv.model.HostCert;
import app.ui.FileBrowserDialog;
import app.ui.FileMediaDataSource;
import app.ui.LoadingDialog;
import app.ui.SubtitleOptionsDialog;
import okhttp3.OkHttpClient;

/**
 * The VOD player that the home screen starts for a title's address (request code 0). It reads the
 * extras its callers put under "com.jaltavan.vod.PlayActivity.": PlayUrl (the address), PlayUrl2
 * (the link it came from, handed on as the source), PlayTitle, Mid, Subtitle (the title's files:
 * "POR.srt", "ENG.AUD", ...), UrlType (2: a resolved file link, which may be buffered locally
 * through VodCacheLoader), PlayUrl3 (1: an HLS stream whose audio tracks are the variants
 * index0.m3u8, index1.m3u8, ...) and AudioTrack; the resume choice comes as the system property
 * sys.jaltavan.vod.resume. It answers 0 when the user leaves or the title ends, -1 when the
 * address does not play and -2 at once for the resolvers' failure marker "http://failed.", and
 * the home screen then tries the title's next address. On leaving, the position goes to the resume
 * list and the history row. AuthManager.maxLevel tells the banners which engine plays: 3
 * ExoPlayer, 1 the platform MediaPlayer (a file still being cached, through FileMediaDataSource).
 */
public class PlayActivity extends Activity implements VodBannerDialog.PlaybackHost, SourceLoader.Host {
    static final String EXTRA = "com.jaltavan.vod.PlayActivity.";
    /** What the resolvers hand on when a link gave no address and another one is left. */
    static final String FAILED = "http://failed.";

    /** The app's AuthManager: preferences, connection state and the position saved at a pause. */
    public AuthManager playerState;
    public ExoPlayer exoPlayer;
    public MediaPlayer mediaPlayer;
    public LoadingDialog loadingDialog;
    /** Caches a resolved file link in ranges (UrlType 2 with local buffering on). */
    public VodCacheLoader localDownloader;
    /** The cached file while it is still being filled, played by mediaPlayer. */
    public FileMediaDataSource localStreamServer;
    /** The subtitle file picker the options dialogs open. */
    public FileBrowserDialog hiPlayerConfig;
    /** Options of a plain stream: subtitle language, size and colour. */
    public SubtitleOptionsDialog optionsMenu;
    /** Options of an HLS stream with audio variants: audio track, subtitles and prebuffer. */
    public LiveOptionsDialog helpDialog;
    /** Picks one of the title's audio variants (its ".AUD" entries). */
    public AudioSelectDialog audioTrackHelper;
    /** Milliseconds ExoPlayer buffers ahead ("vod_prebuffer" seconds); used by the next playback. */
    public int bufferLimit;
    /** The track group and track picked last in the options. */
    public int audioTrackIndex;
    public int secondaryIndex;

    String url;
    String source;
    String title;
    String mid;
    String subtitles;
    int urlType;
    boolean audioVariants;
    int audioTrack;
    /** The subtitle file or address shown with the stream, or null. */
    String subtitleUri;
    TextView subtitleView;
    SurfaceView surface;
    VodBannerDialog banner;
    SourceLoader variantBanner;
    CacheCleaner cacheCleaner;
    String cacheDir;
    boolean ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerState = MyApplicationMain.getVodService();
        url = getIntent().getStringExtra(EXTRA + "PlayUrl");
        source = getIntent().getStringExtra(EXTRA + "PlayUrl2");
        title = getIntent().getStringExtra(EXTRA + "PlayTitle");
        mid = getIntent().getStringExtra(EXTRA + "Mid");
        subtitles = getIntent().getStringExtra(EXTRA + "Subtitle");
        urlType = getIntent().getIntExtra(EXTRA + "UrlType", 0);
        audioVariants = getIntent().getIntExtra(EXTRA + "PlayUrl3", 0) == 1;
        audioTrack = getIntent().getIntExtra(EXTRA + "AudioTrack", -1);
        if (FAILED.equals(url)) {
            setResult(-2);
            finish();
            return;
        }
        setResult(0);
        setContentView(R.layout.vod_activity_play);
        surface = findViewById(R.id.surface);
        subtitleView = findViewById(R.id.subtitle);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.preparing));
        bufferLimit = AuthManager.sharedPrefs.getInt("vod_prebuffer", 100) * 1000;
        exoPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpFactory())))
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(Math.min(50000, bufferLimit), bufferLimit, 2500, 5000).build())
                .build();
        exoPlayer.setVideoSurfaceView(surface);
        exoPlayer.addListener(new PlayerEvents());
        mediaPlayer = new MediaPlayer();
        banner = new VodBannerDialog(this, title, this);
        variantBanner = new SourceLoader(this, source, this);
        optionsMenu = new SubtitleOptionsDialog(this);
        helpDialog = new LiveOptionsDialog(this);
        ArrayList<String> tracks = new ArrayList<>();
        for (String name : (subtitles == null ? "" : subtitles).split(",")) {
            if (name.endsWith(".AUD")) {
                tracks.add(name.replace(".AUD", ""));
            }
        }
        audioTrackHelper = new AudioSelectDialog(this, tracks.toArray(new String[0]), new AudioSelectDialog.AudioSelectListener() {
            @Override
            public void onSelect(int track) {
                audioTrack = track;
                playerState.savedPosition = getCurrentPosition();
                url = url.replaceFirst("/index\\d*\\.m3u8$", "/index" + track + ".m3u8");
                prepare(playerState.savedPosition);
            }
        });
        cacheCleaner = new CacheCleaner(this);
        applySubtitleStyle();
        subtitleUri = findSubtitle();
        playerState.savedPosition = 0;
        if ("true".equals(SystemProps.get("sys.jaltavan.vod.resume", "false"))) {
            playerState.savedPosition = savedPosition();
        }
        loadingDialog.show();
        if (url != null && urlType == 2 && url.startsWith("https://") && !url.contains(".m3u8")
                && AuthManager.sharedPrefs.getBoolean("local_buffer", true)) {
            if (AuthManager.sharedPrefs.getInt("buffer_size_ask", 0) == 3) {
                startCache();
            } else {
                new BufferAskDialog(this, new BufferAskDialog.Listener() {
                    @Override
                    public void onResult(boolean yes) {
                        if (yes) {
                            startCache();
                        } else {
                            playUrl(url, title, source);
                        }
                    }
                }).show();
            }
        } else {
            playUrl(url, title, source);
        }
    }

    /**
     * Streams are fetched over OkHttp: a host with a certificate of the login's "cert" list is
     * checked against that certificate (as CheckStreamTask probes it), any other host as the
     * platform checks it.
     */
    private OkHttpDataSource.Factory httpFactory() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        HostCert cert = url != null ? playerState.findHostCert(url) : null;
        if (cert != null && cert.getTrustManager() != null) {
            client.sslSocketFactory(cert.getSslContext().getSocketFactory(), cert.getTrustManager());
        }
        return new OkHttpDataSource.Factory(client.build()).setUserAgent(MyApplicationMain.getUserAgent());
    }

    /** Caches the file in the app's external cache folder and plays it from there (VodCacheLoader). */
    void startCache() {
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        cacheDir = dir.getAbsolutePath();
        localDownloader = new VodCacheLoader(this);
        localDownloader.start(url, cacheDir, title, source);
    }

    /** Plays url with ExoPlayer (maxLevel 3), from the saved position. */
    public void playUrl(String url, String title, String source) {
        AuthManager.maxLevel = 3;
        this.url = url;
        this.source = source;
        prepare(playerState.savedPosition);
    }

    /** Plays a file that VodCacheLoader is still filling with the platform player (maxLevel 1). */
    public void playLocal(MediaDataSource dataSource, String title, String source) {
        AuthManager.maxLevel = 1;
        exoPlayer.stop();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.setDisplay(surface.getHolder());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    loadingDialog.dismiss();
                    mp.seekTo(playerState.savedPosition);
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ended = true;
                    finish();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fail();
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    /** (Re)starts ExoPlayer on url with the current subtitle, at position (ms). */
    void prepare(int position) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        if (subtitleUri != null) {
            item.setSubtitleConfigurations(Collections.singletonList(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUri))
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
        }
        subtitleView.setText("");
        exoPlayer.setMediaItem(item.build(), position);
        exoPlayer.prepare();
        exoPlayer.play();
    }

    private void fail() {
        setResult(-1);
        finish();
    }

    class PlayerEvents implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                loadingDialog.dismiss();
            } else if (state == Player.STATE_ENDED) {
                ended = true;
                finish();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            fail();
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            StringBuilder text = new StringBuilder();
            for (Cue cue : cueGroup.cues) {
                text.append(text.length() > 0 ? "\n" : "").append(cue.text);
            }
            subtitleView.setText(text);
        }

        /** The stream's own audio tracks go to the options dialog. */
        @Override
        public void onTracksChanged(Tracks tracks) {
            helpDialog.clearAudioTracks(audioTrackIndex);
            for (int g = 0; g < tracks.getGroups().size(); g++) {
                Tracks.Group group = tracks.getGroups().get(g);
                if (group.getType() == C.TRACK_TYPE_AUDIO) {
                    for (int t = 0; t < group.length; t++) {
                        String language = group.getTrackFormat(t).language;
                        helpDialog.addAudioTrack(g, t, language == null ? "" : language);
                    }
                }
            }
        }
    }

    /** Plays track of the stream's audio group. */
    public void selectTrack(int group, int track) {
        Tracks.Group audio = exoPlayer.getCurrentTracks().getGroups().get(group);
        exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(audio.getMediaTrackGroup(), track)).build());
    }

    /** In milliseconds. */
    public int getCurrentPosition() {
        return AuthManager.maxLevel == 1 ? mediaPlayer.getCurrentPosition() : (int) exoPlayer.getCurrentPosition();
    }

    /** In milliseconds; 0 while unknown. */
    public int getDuration() {
        if (AuthManager.maxLevel == 1) {
            return mediaPlayer.getDuration();
        }
        return exoPlayer.getDuration() == C.TIME_UNSET ? 0 : (int) exoPlayer.getDuration();
    }

    /** The duration in milliseconds, as the banner's seek arithmetic takes it. */
    public int getDurationSeconds() {
        return getDuration();
    }

    public void seekTo(int position) {
        if (AuthManager.maxLevel == 1) {
            mediaPlayer.seekTo(position);
        } else {
            exoPlayer.seekTo(position);
        }
    }

    /** Asks before leaving; "Yes" answers 0. */
    public void confirmExit() {
        new SessionHolder(this).show();
    }

    /** Subtitle size and colour from the options ("subtitle_size", "subtitle_color"). */
    public void applySubtitleStyle() {
        String size = AuthManager.sharedPrefs.getString("subtitle_size", "normal");
        int sp = size.equals("bigger") ? 40 : size.equals("big") ? 32 : size.equals("small") ? 20 : 26;
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        subtitleView.setTextColor(AuthManager.sharedPrefs.getString("subtitle_color", "yellow").equals("white") ? Color.WHITE : Color.YELLOW);
    }

    /** Shows the subtitle of the language chosen in the options, from the title's files. */
    public void loadSubtitles() {
        subtitleUri = findSubtitle();
        prepare(getCurrentPosition());
    }

    /** Shows a subtitle file picked on this device. */
    public void loadSubtitleFile(String path) {
        subtitleUri = Uri.fromFile(new File(path)).toString();
        prepare(getCurrentPosition());
    }

    /**
     * The title's subtitle file in the "subtitle_lang" language ("por" matches "POR.srt"), under the
     * title's folder on the list server, or null.
     */
    String findSubtitle() {
        String lang = AuthManager.sharedPrefs.getString("subtitle_lang", "");
        for (String name : (subtitles == null ? "" : subtitles).split(",")) {
            int dot = name.lastIndexOf('.');
            if (!lang.equals("") && dot > 0 && !name.endsWith(".AUD") && name.substring(0, dot).equalsIgnoreCase(lang)) {
                return name.startsWith("http") ? name : AuthManager.primaryServerUrl + "/vod/files/" + mid + "/" + name;
            }
        }
        return null;
    }

    /** The position the resume list holds for this title (ms), or 0. */
    int savedPosition() {
        try (Cursor c = playerState.authReadDb.rawQuery("select position from resumelist where mid=?", new String[]{mid})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Keeps where the title was left (0 once it ended) in the resume list and its history row. */
    void savePosition() {
        int duration = getDuration();
        if (mid == null || mid.equals("") || duration <= 0) {
            return;
        }
        int position = ended ? 0 : getCurrentPosition();
        try {
            playerState.authWriteDb.execSQL("insert or replace into resumelist(mid,position,duration) values(?,?,?)", new Object[]{mid, position, duration});
            playerState.authWriteDb.execSQL("update history set resumePos=?, duration=? where mid=?", new Object[]{position, duration, mid});
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (audioVariants) {
                helpDialog.show();
            } else {
                optionsMenu.show();
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && getDuration() >= 1000) {
            if (audioVariants) {
                variantBanner.bind(title, mid, mid);
                variantBanner.show();
            } else {
                banner.setMediaInfo(title, mid, "");
                banner.showWithTimeout(5000);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (exoPlayer != null && isFinishing()) {
            savePosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exoPlayer == null) {
            return;
        }
        loadingDialog.dismiss();
        exoPlayer.release();
        mediaPlayer.release();
        if (localDownloader != null) {
            localDownloader.stop();
        }
        cacheCleaner.cacheDir = cacheDir;
        cacheCleaner.release();
    }
}
