package com.jaltavan.iptvauth;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import okhttp3.OkHttpClient;

/**
 * The IPTV live player: plays the channel that MainActivity hands it (PlayUrl) with ExoPlayer,
 * over the app's trust for the IPTV servers.
 */
public class PlayActivity extends Activity {

    static final String EXTRA = "com.jaltavan.iptv.PlayActivity.";

    IptvAuthManager settings;
    String url;
    String url2;
    String title;
    String mid;
    String dbId;
    int chNum;
    long posterVersion;
    SurfaceView surface;
    public ExoPlayer exoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = MyApplicationMain.getIptvService();
        url = getIntent().getStringExtra(EXTRA + "PlayUrl");
        url2 = getIntent().getStringExtra(EXTRA + "PlayUrl2");
        title = getIntent().getStringExtra(EXTRA + "PlayTitle");
        mid = getIntent().getStringExtra(EXTRA + "Mid");
        dbId = getIntent().getStringExtra(EXTRA + "dbID");
        chNum = getIntent().getIntExtra(EXTRA + "ChNum", 0);
        posterVersion = getIntent().getLongExtra(EXTRA + "PosterVersion", 0L);
        surface = new SurfaceView(this);
        setContentView(surface);
        exoPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpFactory())))
                .build();
        exoPlayer.setVideoSurfaceView(surface);
        exoPlayer.setMediaItem(MediaItem.fromUri(url));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /** HTTP(S) for the stream, trusting the server as the IPTV login does (IptvAuthManager). */
    private OkHttpDataSource.Factory httpFactory() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        try {
            client.sslSocketFactory(IptvAuthManager.selectSslContext(url).getSocketFactory(), settings.selectTrustManager(url));
            client.hostnameVerifier(IptvAuthManager.getHostnameVerifier());
        } catch (Exception e) {
        }
        return new OkHttpDataSource.Factory((okhttp3.Call.Factory) client.build()).setUserAgent(MyApplicationMain.getUserAgent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exoPlayer.release();
    }
}
