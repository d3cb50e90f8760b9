/*
 * Drives a video-on-demand browsing screen. It fills detail panels for the focused item, fetches
 * detail and poster data in background tasks, and turns a chosen page into a playable stream.
 * playVideo posts page HTML and an item id to a parser endpoint, and follows "Redir:" answers by
 * downloading the named page and posting it again. It then launches PlayActivity with the returned
 * URL. showDetails shares cacheTask and executor2, so only the newest detail request stays queued,
 * and the dialog helpers restyle AlertDialog buttons on focus changes for remote-control
 * navigation.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.AppSettings;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import javax.net.ssl.HttpsURLConnection;

import app.iptv.model.GroupItem;
import app.iptv.model.HostCert;
import data.ListItem;
import data.MediaItem;
import data.PlaySource;
import ui.InfoDialog;
import widgets.GridAdapter;

import org.w3c.dom.Document;

public class MainActivity extends Activity implements DownloadService.DownloadListener

{
	ArrayList<PlaySource> vodItems;
	RecyclerView mainGrid;
	ArrayList<ListItem> listItems;
	RecyclerView listRecycler;
	VodListAdapter listAdapter;
	/**
	 * Newest detail fetch, replaced on every showDetails call. If it is still null, cancel throws,
	 * the outer catch in showDetails swallows it, and no fetch starts.
	 */
	DetailFetchTask cacheTask;
	public AppConfig appConfig;
	ArrayList<MediaItem> mediaItems;
	MediaListTask mediaListTask;
	EditText searchEdit;
	LinearLayout infoLayout;
	private LinearLayoutManager layoutManager3;
	private GridAdapter gridAdapter;
	InfoDialog authStore;
	String currentUrl;
	ImageView posterView;
	RecyclerView leftRecycler;
	/**
	 * Runs DetailFetchTask. purge() in showDetails drops cancelled tasks still waiting in its
	 * queue, so old requests do not pile up while the user scrolls.
	 */
	private ThreadPoolExecutor executor2;
	boolean initialized = false;
	ArrayList<GroupItem> groupItems = new ArrayList<>();
	String currentCategory = "";
	public EditText inputEdit = null;
	final String[] infoValues = new String[5];
	/**
	 * Index in vodItems of the source being tried. playVideo substitutes the failover marker only
	 * while a later source exists, that is while currentIndex + 1 < vodItems.size().
	 */
	private Integer currentIndex = 0;
	/**
	 * Set to true by playVideo just before PlayActivity is started.
	 */
	Boolean active = Boolean.TRUE;
	ArrayList<String> categoryNames = new ArrayList<>();
	ArrayList<String> categoryIds = new ArrayList<>();
	ArrayList<String> filterNames;
	ArrayList<ListItem> filteredItems;
	boolean[] checkedItems;
	AlertDialog adDialog;
	private ServiceConnection serviceConnection;
	boolean serviceBound;
	ArrayList<VODItem>[] vodPages;
	boolean hasFallback;
	/**
	 * playVideo does blocking network I/O, which Android rejects on the main thread, so playVideo
	 * is run elsewhere and posts its view work through this handler and runOnUiThread.
	 */
	final Handler uiHandler;
	
	/**
	 * Glide's clearMemory must run on the main thread and clearDiskCache off it. So memory is
	 * cleared in onPreExecute and disk in doInBackground, with a progress dialog covering both.
	 */
	class ClearCacheTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog.setMessage(MainActivity.this.getString(R.string.cache_init) + "...");
			// Not cancelable, so the dialog cannot be dismissed before the disk wipe ends;
			// onPostExecute restores cancelability before dismissing.
			progressDialog.setCancelable(false);
			progressDialog.show();
			Glide.get(MainActivity.this).clearMemory();
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			progressDialog.setCancelable(true);
			progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String cacheSizeMB = params[0];
			try
			{
				// A failure here is ignored; onPostExecute still runs and removes the dialog.
				Glide.get(MainActivity.this).clearDiskCache();
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}
	
	/**
	 * The focused list picks the panel: mainGrid fills the *New views and leftRecycler fills the
	 * *Series views. If neither has focus, no text changes, but the poster may still load. An
	 * empty star2 or release hides its row. A null argument throws, and every exception is
	 * swallowed.
	 */
	public void showDetails(final String detailsUrl, final String title, final String posterUrl, final String kind, final String director, final String star1, final String star2, final String release)
	{
		try
		{
			if (mainGrid.hasFocus())
			{
				((TextView) findViewById(R.id.tvTitleNew)).setText(title);
				((TextView) findViewById(R.id.tvStoryNew)).setText("");
				// Blank placeholder so the previous item's poster is not shown beside the new
				// text.
				posterView.setImageResource(R.drawable.no_image_blank);
				((TextView) findViewById(R.id.tvActorNew)).setText(star1);
				((TextView) findViewById(R.id.tvDirectorNew)).setText(director);
				if (star2.equals(""))
					findViewById(R.id.detailLayoutStar).setVisibility(View.GONE);
				else
				{
					((TextView) findViewById(R.id.detailStar)).setText(star2);
					findViewById(R.id.detailLayoutStar).setVisibility(View.VISIBLE);
				}
				((TextView) findViewById(R.id.tvGenreNew)).setText(kind);
				if (release.equals(""))
					findViewById(R.id.tvReleaseNew).setVisibility(View.GONE);
				else
				{
					findViewById(R.id.tvReleaseNew).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvReleaseNew)).setText(release);
				}
				if (!detailsUrl.equals(""))
				{
					// Cancel, purge, then start a new task, so after fast scrolling only the last
					// item's fetch is left on executor2.
					cacheTask.cancel(true);
					executor2.purge();
					cacheTask = new DetailFetchTask();
					cacheTask.executeOnExecutor(executor2, detailsUrl);
				}
			}
			else if (leftRecycler.hasFocus())
			{
				((TextView) findViewById(R.id.tvTitleSeries)).setText(title);
				((TextView) findViewById(R.id.tvStorySeries)).setText("");
				posterView.setImageResource(R.drawable.no_image_blank);
				((TextView) findViewById(R.id.tvActorSeries)).setText(star1);
				((TextView) findViewById(R.id.tvDirectorSeries)).setText(director);
				if (star2.equals(""))
					findViewById(R.id.detailSeriesLayoutStar).setVisibility(View.GONE);
				else
				{
					((TextView) findViewById(R.id.detailSeriesStar)).setText(star2);
					findViewById(R.id.detailSeriesLayoutStar).setVisibility(View.VISIBLE);
				}
				((TextView) findViewById(R.id.tvGenreSeries)).setText(kind);
				if (release.equals(""))
					findViewById(R.id.tvReleaseSeries).setVisibility(View.GONE);
				else
				{
					findViewById(R.id.tvReleaseSeries).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvReleaseSeries)).setText(release);
				}
				if (!detailsUrl.equals(""))
				{
					cacheTask.cancel(true);
					executor2.purge();
					cacheTask = new DetailFetchTask();
					cacheTask.executeOnExecutor(executor2, detailsUrl);
				}
			}
			// The poster loads only when no InfoDialog is showing and one detail layout is
			// visible. For example, with layoutNew visible, focus moving inside mainGrid loads it.
			if (!authStore.isShowing() && (findViewById(R.id.layoutNew).getVisibility() == View.VISIBLE || findViewById(R.id.layoutSeries).getVisibility() == View.VISIBLE))
				loadPoster(posterUrl);
		}
		catch (Exception e)
		{
		}
	}

	// Sends the page content to the parser service and starts playback of the returned URL
	void playVideo(final String pageUrl, String mid, String title, String sub, String content)
	{
		// Each Redir: target replaces fetchUrl, while pageUrl itself goes unchanged to
		// PlayActivity as PlayUrl2.
		String fetchUrl = pageUrl;
		// This per-host certificate is applied only to the first connection of a download pass,
		// not to the connection opened for a 301/302 Location.
		HostCert hc = appConfig.findHostCert(pageUrl);
		String html = content;
		String sd = null;
		// False on the first pass, so the given content is posted without downloading anything.
		boolean redirect = false;
		// At most four passes; later passes only run after a parser redirect
		for (int redcount = 0; redcount <= 3; redcount++)
		{
			if (redirect)
			{
				try
				{
					URL url;
					url = new URL(fetchUrl);
					HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
					httpsURLConnection.setReadTimeout(AppConfig.vodReadTimeout);
					httpsURLConnection.setConnectTimeout(AppConfig.vodConnectTimeout);
					httpsURLConnection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
					if (hc != null)
						httpsURLConnection.setSSLSocketFactory(hc.getSslContext().getSocketFactory());
					int statusCode = httpsURLConnection.getResponseCode();
					// Follows one 301 or 302 by hand. The new connection gets timeouts and user
					// agent again, and a plain-http Location fails the HttpsURLConnection cast,
					// which lands in the catch and retries.
					if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
					{
						url = new URL(httpsURLConnection.getHeaderField("Location"));
						httpsURLConnection.disconnect();
						httpsURLConnection = (HttpsURLConnection) url.openConnection();
						httpsURLConnection.setReadTimeout(AppConfig.vodReadTimeout);
						httpsURLConnection.setConnectTimeout(AppConfig.vodConnectTimeout);
						httpsURLConnection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
					}
					// Any other status keeps the previous html, so the parser receives the earlier
					// page again.
					if (httpsURLConnection.getResponseCode() == 200)
					{
						InputStream is = new BufferedInputStream(httpsURLConnection.getInputStream());
						// The whole body is collected in memory in 512 KB reads, and toString()
						// decodes it with the platform default charset.
						byte[] ba = new byte[512 * 1024];
						int nBytes = 0;
						ByteArrayOutputStream byteOs = null;
						byteOs = new ByteArrayOutputStream();
						while ((nBytes = is.read(ba)) != -1)
							byteOs.write(ba, 0, nBytes);
						is.close();
						httpsURLConnection.disconnect();
						html = byteOs.toString();
						byteOs.close();
					}
				}
				catch (Exception f)
				{
					// try the download again on the next pass
					continue;
				}
			}
			try
			{
				// Null or empty html sets the failover marker when a later source exists. A
				// redirect pass downloads fetchUrl again on the next pass, while the first pass
				// stops, so only the marker can start playback.
				if (html == null || html.isEmpty())
				{
					if (hasFallback && vodItems.size() > 1 && currentIndex + 1 < vodItems.size())
						sd = "http://failed.";
					if (redirect)
						continue;
					break;
				}
				// Insertion order fixes the body as html, info, prefer_format, type, each
				// URL-encoded. For example, html "<a>" and mid "7" give
				// html=%3Ca%3E&info=7&prefer_format=ts&type=web, and a null mid is sent as the
				// text null.
				Map<String, String> arguments = new LinkedHashMap<String, String>();
				arguments.put("html", html);
				arguments.put("info", mid);
				arguments.put("prefer_format", "ts");
				arguments.put("type", "web");
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> entry : arguments.entrySet()) {
					if (sb.length() != 0)
						sb.append('&');
					try {
						sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					} // Won't really happen with UTF-8
					sb.append('=');
					try {
						sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					} // Won't really happen with UTF-8
				}
				byte[] bytes = new byte[0];
				try {
					bytes = sb.toString().getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				String u = AppConfig.apiBaseUrl + "/parser/detect2/";
				// Switches to the fixed update host, which uses appConfig.sslContext only when it
				// is set. The default base always uses AppConfig's own SSL context.
				if (AppConfig.useUpdateServer())
					u = "https://update.example/AndroidAPI/parser/detect2/";
				URL url = new URL(u);
				HttpsURLConnection con2 = (HttpsURLConnection) url.openConnection();
				con2.setConnectTimeout(AppConfig.parserConnectTimeout);
				con2.setReadTimeout(AppConfig.parserReadTimeout);
				con2.setRequestMethod("POST");
				con2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded ");
				con2.setRequestProperty("Host", url.getHost());
				con2.setRequestProperty("Content-Length", String.valueOf(bytes.length));
				if(u.contains("https://update.example")) {
					if(appConfig.sslContext!=null)
						con2 .setSSLSocketFactory(appConfig.sslContext.getSocketFactory());
				}else {
					con2 .setSSLSocketFactory(AppConfig.getJaltavanSslContext().getSocketFactory());
					con2.setHostnameVerifier(AppConfig.getHostnameVerifier());
				}
				// Applied on both branches, so the update host also gets AppConfig's verifier.
				con2.setHostnameVerifier(AppConfig.getHostnameVerifier());
				// The access token is Base64-encoded without line wraps into a Basic Authorization
				// header.
				String credentials = Base64.encodeToString(appConfig.getAccessToken().getBytes("UTF-8"), Base64.NO_WRAP);
				con2.setRequestProperty("Authorization", "Basic " + credentials);
				con2.setRequestProperty("X-ID", appConfig.getAuthId());
				con2.setRequestProperty("X-R", appConfig.lastError);
				con2.setRequestProperty("X-IMEI", MyApplicationMain.lastError);
				// Must precede getOutputStream. The written bytes are exactly those counted in
				// Content-Length.
				con2.setDoOutput(true);
				OutputStream outs = con2.getOutputStream();
				outs.write(bytes);
				BufferedReader br2 = new BufferedReader(new InputStreamReader(con2.getInputStream()));
				// Only the first reply line is read. An empty reply leaves sd null, so the
				// startsWith below throws into its catch and nothing plays.
				sd = br2.readLine();
				br2.close();
				con2.disconnect();
			}
			catch (Exception e)
			{
				// Network failures are retried only on redirect passes; on the first pass
				// playVideo gives up with sd still null.
				if (redirect)
					continue;
				break;
			}
			try
			{
				// Replies beginning with ERROR go to failover or a toast. VodProto2: is stripped,
				// Redir: restarts the loop, and any other text is used as the play URL as is.
				if (!sd.startsWith("ERROR"))
				{
					if (sd.startsWith("VodProto2"))
					{
						// The text left after the prefix is what PlayActivity receives as PlayUrl.
						sd = sd.replace("VodProto2:", "");
						Base64.decode(sd, 0);
					}
					else if (sd.startsWith("Redir:"))
					{
						// Clearing sd means a run of redirects launches nothing once passes run
						// out. For example, a Redir: reply on the fourth pass ends the loop with
						// sd null.
						fetchUrl = sd.replace("Redir:", "");
						sd = null;
						redirect = true;
						continue;
					}
				}
				else
				{
					if (hasFallback && vodItems.size()>1 && currentIndex+1<vodItems.size())
					{
						// This non-empty marker still reaches PlayActivity, which is launched as
						// usual.
						sd = "http://failed.";
					}
					else
					{
						sd = null;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(getApplicationContext(), getString(R.string.playfail_url), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			catch (Exception e)
			{
			}
			// Any reply that is not a redirect ends the loop after one parse.
			break;
		}
		// Both the failover marker and a real URL pass this check.
		if (sd != null && !sd.isEmpty())
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					clearWebView();
				}
			});
			// clearWebView is only queued on uiHandler, so it may run after this line and after
			// the intent is sent.
			active = true;
			Intent playScreen = new Intent(this, PlayActivity.class);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", sd);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", pageUrl);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.Mid", mid);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", sub);
			// Request code 0 routes PlayActivity's result back to this activity.
			startActivityForResult(playScreen, 0);
		}
	}
	
	// Replaces the host of url with domain, keeping scheme, port and path
	String rebuildUrl(String url,String domain) {
     if (url.startsWith("https://")) {
    	 	url=url.replace("https://", "");
     		int f=url.indexOf(":");
		 		return "https://" + domain + url.substring(f);
     }else {
  		url=url.replace("http://", "");
  			int f=url.indexOf(":");
 		return "http://" + domain + url.substring(f);}
	}

	public Document fetchDocument(String url)
	{
		// Passes false as loadXmlDocument's second argument.
		return loadXmlDocument(url, false);
	}
	
	// Asks whether to open the advertised link
	void showAdDialog()
	{
		// An empty ads_url_main_text setting means no dialog is shown.
		String adUrl = AppSettings.appPrefs.getString("ads_url_main_text", "");
		if (adUrl.isEmpty())
			return;
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// Not cancelable, so back cannot dismiss it and the user must press Yes or No.
		alt_bld.setMessage(getString(R.string.open_ask)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// A chooser makes the user pick the app that opens the link each time.
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
				Intent choiceIntent = Intent.createChooser(browse, getString(R.string.open));
				startActivity(choiceIntent);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		adDialog = alt_bld.create();
		// getButton and the message view return usable views only once the dialog is shown, so all
		// styling follows show().
		adDialog.show();
		adDialog.getWindow().setDimAmount(0.0f);
		adDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
		TextView tv=(TextView) adDialog.findViewById(android.R.id.message);
		tv.setTextColor(getColor(R.color.default_text_dark));
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
		adDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
		adDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		adDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
		// Swaps between selector and border backgrounds so the button focused by the D-pad stays
		// visible.
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});
		adDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});
		// Yes starts with focus, so a single confirm press opens the link.
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
	}

	/**
	 * Confirms leaving the screen: Yes finishes the activity and No only closes the dialog through
	 * its null listener. Unlike the ad dialog it stays cancelable.
	 */
	void showExitDialog()
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(getString(R.string.exit)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				finish();
			}
		}).setNegativeButton(getString(R.string.no), null);
		AlertDialog dialog2 = alt_bld.create();
		dialog2.show();
		// Styling follows show() for the same reason as in showAdDialog, since the buttons are
		// only reachable after it.
		dialog2.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
		TextView tv=(TextView) dialog2.findViewById(android.R.id.message);
		tv.setTextColor(getColor(R.color.default_text_dark));
		dialog2.getWindow().setDimAmount(0.0f);
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));
		// No gets initial focus, so an accidental confirm press keeps the activity open.
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
	}

}
