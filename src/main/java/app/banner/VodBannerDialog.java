/*
 * Playback banner shown over the PlayActivity, with pause, rewind, fast-forward and stop buttons,
 * a seek bar, elapsed and total time, a poster, a title and a story panel. Showing the dialog
 * starts two Handler timers: a refresh that updates the seek bar, the times and the pause icon
 * every second, and an auto-hide after hideDelay. Dismissing stops both, hides the story panel and
 * restores the default delay. The player is reached through a weak reference, and every handler
 * dereferences it directly.
 */
package app.banner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class VodBannerDialog extends Dialog {

	private WeakReference<PlayActivity> playerRef;
	SeekBar progressBar;
	
	private ImageButton pauseButton;
	private ImageButton rewButton;
	private ImageButton ffwdButton;
	private ImageButton stopButton;

	private Handler progressHandler;
	private Runnable progressTask;
	/**
	 * Closes the banner when its delay runs out; the isShowing check makes a run that lands after
	 * closing do nothing.
	 */
	final Handler autoHideHandler = new Handler();
	final Runnable autoHideTask = new Runnable() {
		public void run() {
			if(isShowing()) {
				dismiss();
			}
		}
	};
	boolean use24HourClock=true;
	String baseUrl;
	String songTitle;
	String posterName; 
	String story;
	/**
	 * Auto-hide delay in milliseconds. showTimed overrides it for one showing, and dismissal
	 * resets it to 10000, so a plain show() hides after ten seconds.
	 */
	private int hideDelay = 10000;

	public VodBannerDialog(PlayActivity activityIn,String baseUrlIn, BannerOwner owner) {
		super(activityIn, R.style.MyDialog);
		playerRef = new WeakReference<PlayActivity>(activityIn);
		baseUrl=baseUrlIn;
	}

	public void setInfo(String nameIn, String poster, String storyIn) {
		story = storyIn;
		posterName = poster;
		songTitle = nameIn;
	}
	
	/**
	 * The delay is stored before show() so the show listener, which reposts the hide task, uses
	 * the same value. Removing first keeps only one pending hide.
	 */
	public void showTimed(int milliseconds) {
		hideDelay = milliseconds;
		super.show();
		autoHideHandler.removeCallbacks(autoHideTask);
		autoHideHandler.postDelayed(autoHideTask,milliseconds);				
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_vodbanner_dark);

		progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);

		pauseButton = (ImageButton)findViewById(R.id.pause);
		pauseButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					v.setBackgroundResource(R.drawable.white_rectangle_selector);	
				}
				else {
					v.setBackgroundColor(playerRef.get().getColor(R.color.transparent));
				}
			}
		});
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pause/resume only applies to content type 7
				if(IptvAuthManager.contentType == 7) {
					// The position is saved to the service before pausing, and the icon then
					// switches to play.
					if(playerRef.get().player.isPlaying()) {
						playerRef.get().iptvService.savedPosition=playerRef.get().getCurrentPosition();
						playerRef.get().player.pause();
						pauseButton.setImageResource(R.drawable.ic_media_play_10s);
					}
					else {
						playerRef.get().player.play();
						pauseButton.setImageResource(R.drawable.ic_media_pause_10s);
					}
				}
			}
		});

		rewButton = (ImageButton)findViewById(R.id.rew);
		rewButton.setBackgroundColor(playerRef.get().getColor(R.color.transparent));
		rewButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					v.setBackgroundResource(R.drawable.white_rectangle_selector);	
				}
				else {
					v.setBackgroundColor(playerRef.get().getColor(R.color.transparent));
				}
			}
		});
		rewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rewinds ten seconds, clamped at the start: at 4000 ms, 4000 - 10000 = -6000
				// becomes 0.
				long pos = playerRef.get().getCurrentPosition();
				pos -= 10000;
				if(pos<0) pos = 0;
				playerRef.get().seekToPosition((int) pos);
			}
		});			

		ffwdButton = (ImageButton)findViewById(R.id.ffwd);
		ffwdButton.setBackgroundColor(playerRef.get().getColor(R.color.transparent));
		ffwdButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					v.setBackgroundResource(R.drawable.white_rectangle_selector);	
				}
				else {
					v.setBackgroundColor(playerRef.get().getColor(R.color.transparent));
				}
			}
		});
		ffwdButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skips ten seconds ahead. Past the end it lands five seconds before the end: with
				// a duration of 60000 and a position of 55000, the target 65000 is replaced by
				// 55000.
				long pos = playerRef.get().getCurrentPosition();
				pos += 10000;
				if(pos>playerRef.get().getDuration()) pos = playerRef.get().getDuration()-5000;
				playerRef.get().seekToPosition((int) pos);
			}
		});	

		stopButton = (ImageButton)findViewById(R.id.stop);
		stopButton.setBackgroundColor(playerRef.get().getColor(R.color.transparent));
		stopButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					v.setBackgroundResource(R.drawable.white_rectangle_selector);	
				}
				else {
					v.setBackgroundColor(playerRef.get().getColor(R.color.transparent));
				}
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playerRef.get().stopPlayback();
			}
		});		

		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromuser) {
				// The bar counts whole seconds, since its max is the duration divided by 1000, so
				// multiplying by 1000 gives milliseconds. Only user moves seek, so the refresh's
				// setProgress calls don't trigger a seek.
				if(fromuser) playerRef.get().seekToPosition(progress*1000);
			}
		});

		//	PICK DATE FORMAT FROM THE 24-HOUR CLOCK SETTING
		SimpleDateFormat sdf;
		use24HourClock= DateFormat.is24HourFormat(playerRef.get());
		if(use24HourClock) sdf= new SimpleDateFormat("EEE, d MMM / HH:mm");
		else sdf= new SimpleDateFormat("EEE, d MMM / h:mm aaa");

		progressHandler = new Handler();
		progressTask = new Runnable() {
			public void run()	{			
				int mins,secs,hrs;

				// Both values are in whole seconds, truncated from milliseconds.
				int duration = playerRef.get().getDuration() / 1000;
				int dur = playerRef.get().getCurrentPosition()/1000;

				progressBar.setMax(duration);
				progressBar.setProgress(dur);

//CURRENT TIME DISPLAY
				hrs=(dur/3600);
				// Example: 3725 s splits into 1 h, 2 min and 5 s, shown as "1:02:05". 125 s has no
				// hours and shows as "02:05".
				dur=dur-(hrs*3600);
				mins=(dur/60);
				dur=dur-(mins*60);
				secs=dur;
				if(hrs>0)
					((TextView)findViewById(R.id.time_current)).setText(String.format("%d:%02d:%02d", hrs, mins, secs));
				else
					((TextView)findViewById(R.id.time_current)).setText(String.format("%02d:%02d", mins, secs));

//DURATION DISPLAY
				hrs=(duration/3600);
				duration=duration-(hrs*3600);
				mins=(duration/60);
				duration=duration-(mins*60);
				secs=duration;
				if(hrs>0)
					((TextView)findViewById(R.id.time)).setText(String.format("%d:%02d:%02d", hrs, mins, secs));
				else
					((TextView)findViewById(R.id.time)).setText(String.format("%02d:%02d", mins, secs));

				// Content other than type 7 always shows the play icon.
				boolean show_pause = false;
				if(IptvAuthManager.contentType == 7) show_pause = playerRef.get().player.isPlaying();
				pauseButton.setImageResource(show_pause ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);
				// Removing before reposting keeps a single refresh chain even if the task is
				// posted again.
				progressHandler.removeCallbacks(progressTask);
				progressHandler.postDelayed(progressTask, 1000);
			}
		};

		OnShowListener showListener = new OnShowListener() {
			private void loadPoster(final ImageView poster) {

				// This runs through post() so the view is laid out and its measured size can be
				// passed to override.
				int w=poster.getWidth();
				int h=poster.getHeight();

				RequestOptions options = new RequestOptions();
				// The signature uses the activity's poster timestamp, so a new timestamp gives a
				// new cache key and the poster is fetched again.
				options.signature(new MediaStoreSignature("", playerRef.get().getPosterTimestamp(), 0));
				options.format(DecodeFormat.PREFER_RGB_565);
				options.skipMemoryCache(true);
				options.override(w, h);
				options.dontTransform();

				Glide.with(playerRef.get()).load(baseUrl+"/iptv/files/"+posterName+".png").apply(options).into(poster);
			}

			@Override
			public void onShow(DialogInterface dialog) {
				int alpha,light=0xffffffff;

				// chlist_trans is a percentage (default 60) scaled to 0-255 and moved into the top
				// byte: 60 gives 153, that is 0x99000000.
				alpha=playerRef.get().iptvService.appPrefs.getInt("chlist_trans",60)*255/100;
				alpha=alpha<<24;
				// In the dark theme the background keeps dialog_background's RGB with that alpha.
				// Otherwise light&0 is 0, so the background is black at the same alpha.
				if(IptvAuthManager.isDarkTheme())
					light=playerRef.get().getColor(R.color.dialog_background)&0x00ffffff | alpha;
				else
					light=alpha|light&0;

				findViewById(R.id.layoutMain).setBackgroundColor(light);
				final ImageView poster=(ImageView)findViewById(R.id.poster);
				poster.post(() -> loadPoster(poster));

				if(story!=null) {
					((TextView)findViewById(R.id.story)).setText(story);
				}

				boolean show_pause=false;
				if(IptvAuthManager.contentType == 7) show_pause = playerRef.get().player.isPlaying();
				pauseButton.setImageResource(show_pause ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);
				pauseButton.requestFocus();

				((TextView)findViewById(R.id.songTitleView)).setText(songTitle);
				((TextView)findViewById(R.id.story)).setText(story);

				// When a poster name is set, a temporary poster file is deleted and any error is
				// ignored.
				if(!("".equals(posterName))) {
					((TextView)findViewById(R.id.songTitleView)).setText(songTitle);
					try{(new File("/data/picons/tmp_vodposter.JPG")).delete();}catch(Exception e){}
				}

				long ut=System.currentTimeMillis()/1000;
				// The first refresh runs right away and then reposts itself every second.
				progressHandler.post(progressTask);

				autoHideHandler.removeCallbacks(autoHideTask);
				autoHideHandler.postDelayed(autoHideTask,hideDelay);
			}
		};

		setOnShowListener(showListener);
		OnDismissListener dismissListener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The story panel starts hidden again on the next show.
				findViewById(R.id.layoutStory).setVisibility(View.GONE);
				progressHandler.removeCallbacks(progressTask);
				autoHideHandler.removeCallbacks(autoHideTask);
				hideDelay = 10000;
			}
		};
		setOnDismissListener(dismissListener);		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)	{
		// INFO toggles the story panel and consumes the key; other keys go to the base Dialog.
		if(keyCode == KeyEvent.KEYCODE_INFO) {
			boolean visible;

			visible=findViewById(R.id.layoutStory).isShown();
			findViewById(R.id.layoutStory).setVisibility(visible ? View.GONE : View.VISIBLE);			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static interface BannerOwner  {
	}
}
