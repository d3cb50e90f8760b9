package com.jaltavan.vodauth;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Stand-in for the VOD player, which the first commit does not hold: it plays PlayUrl (then
 * PlayUrl2 when the first fails) full screen in a VideoView. Result 0 when playback ends or the
 * user leaves, -1 when no address plays, as the home screen's onActivityResult expects.
 */
public class PlayActivity extends Activity {
    private VideoView videoView;
    private String fallbackUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        setTitle(getIntent().getStringExtra("com.jaltavan.vod.PlayActivity.PlayTitle"));
        fallbackUrl = getIntent().getStringExtra("com.jaltavan.vod.PlayActivity.PlayUrl2");
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setResult(0);
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (fallbackUrl != null && !fallbackUrl.equals("")) {
                    String url = fallbackUrl;
                    fallbackUrl = null;
                    play(url);
                } else {
                    setResult(-1);
                    finish();
                }
                return true;
            }
        });
        setResult(0);
        play(getIntent().getStringExtra("com.jaltavan.vod.PlayActivity.PlayUrl"));
    }

    private void play(String url) {
        videoView.setVideoURI(Uri.parse(url == null ? "" : url));
        videoView.start();
    }
}
