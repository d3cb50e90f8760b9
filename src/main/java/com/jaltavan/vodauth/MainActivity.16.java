/*
 * MainActivity drives a video-on-demand screen. It clears Glide images from whichever layout is
 * showing, deletes watch-history rows and reloads them, and wipes Glide's caches behind a
 * non-cancelable progress dialog. Before opening PlayActivity, it checks that the stream's host
 * answers over HTTPS. Its AsyncTasks share the activity's appConfig, progressDialog and database
 * handles, and CheckStreamTask keeps its arguments in fields so its UI-thread callback can forward
 * them. purgeOldCache drops cache rows older than one day and then the matching files.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import app.iptv.model.HostCert;
import app.iptv.model.ListItem;
import ui.LoadingDialog;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import javax.net.ssl.HttpsURLConnection;
import net.sqlcipher.database.SQLiteDatabase;

public class MainActivity extends Activity implements DownloadService.DownloadListener {

	public int currentScreen;
	public AppConfig appConfig;
	public MyListView channelListView;
	RecyclerView listMovies;
	
	
	ImageView imageNew;
	ImageView posterView;
	ImageView backdropView;
	
	/**
	 * Only images in a visible layout are cleared, so views in hidden layouts keep their Glide
	 * requests.
	 */
	public void clearGlideImages()
	{
		if (findViewById(R.id.layoutNew).getVisibility() == View.VISIBLE) Glide.with(this).clear(imageNew);
		if (findViewById(R.id.layoutOld).getVisibility() == View.VISIBLE) Glide.with(this).clear(posterView);
		if (findViewById(R.id.layoutSeries).getVisibility() == View.VISIBLE) Glide.with(this).clear(backdropView); 
	}
	
	void deleteHistory(String mid, int position)
	{
		// The "__ALL__" marker deletes every row of one type: type 1 when currentScreen is 2,
		// otherwise type 2. For example, currentScreen 3 deletes type 2 rows.
		if (mid.equals("__ALL__"))
		{
			int type = (currentScreen == 2) ? 1 : 2;
			appConfig.authWriteDb.execSQL("delete from history where type=" + type);
		}
		else
		{
			// sqlEscapeString wraps mid in single quotes and doubles any quote inside it, so a mid
			// like O'Neil cannot break the statement.
			String escapedMid = DatabaseUtils.sqlEscapeString(mid);
			appConfig.authWriteDb.execSQL("delete from history where mid=" + escapedMid);
		}
		
		// The history list is reloaded after either branch, so the view matches the table.
		loadHistory2();
	}
	
	
	
	public EditText inputField = null;
	LinearLayoutManager layoutManager3;
	SQLiteDatabase writeDb;
	
	 /**
	  * Glide's memory cache must be cleared on the main thread and its disk cache on a background
	  * thread, which is why the two calls sit in onPreExecute and doInBackground.
	  */
	 class ClearCacheTask extends AsyncTask<String, Void, String>
	    {
	        @Override
	        protected String doInBackground(String... args)
	        {
	        	String url = args[0];
	        	
	        	try
	        	{
	        		// A failure here is swallowed, and onPostExecute still dismisses the dialog.
	        		Glide.get(MainActivity.this).clearDiskCache();
	        	}
	        	catch (Exception ignored) { }
	        	
	        	return null;
	        }

	    	@Override
	        protected void onPostExecute(String result)
	        {
	        	super.onPostExecute(result);

	        	// Cancelability is restored because onPreExecute turned it off.
	        	progressDialog.setCancelable(true);
				progressDialog.dismiss();
	        }
	        
	        @Override
	        protected void onPreExecute()
	        {
	        	progressDialog.setMessage(getString(R.string.cache_init) + "...");
	        	progressDialog.setCancelable(false);
	        	progressDialog.show();
	        	
	        	Glide.get(MainActivity.this).clearMemory();
	        }
	    }
	 
	 boolean loading = false;
	 private LoadingDialog progressDialog;
	 final String[] slots = new String[5];
	 private ItemLoadTask loadTask2;
	 Spinner genreSpinner;
	 
	 ItemAdapter historyAdapter2;
	 RecyclerView categoryList2;
	 RecyclerView detailRowView;
	 ArrayList<ListItem> items = new ArrayList<>();
	 
	 private ThreadPoolExecutor downloadExecutor;
	 private ThreadPoolExecutor cacheExecutor2;
	 
	 ItemAdapter historyAdapter;
	 
	 DownloadService downloadService;
	 

	 public void reloadLists() {
		    if (isFilterReady()) {
		        clearPendingState();
		        setCancelRequested(false);
		    }
		    playAppearAnimation(channelListView);
		    // The cancel flag ends up false whether or not the filter was ready; the ready branch
		    // only adds clearing the pending state first.
		    setCancelRequested(false);
		}
	
	
	ArrayList<String> recentList = new ArrayList<>();  	
	
	 
	AuthTask authTask;
	
	public void stopDownloads() {
		// This does nothing until a download service is bound.
		if (downloadService != null) downloadService.scheduleNextCheck();
	}
	
	ArrayList<String> downloadIds;
	
	class AuthTask extends AsyncTask<String, Void, String> {
        boolean finished = false;
        int attempt = 0;
        String errorMessage = "";
        long startTime = 0;
        long endTime = 0;
        long daysLeft = 0;
    }
	
	/**
	 * Arguments must arrive in this order: play URL, second URL, title, mid, subtitle.
	 */
	class CheckStreamTask extends AsyncTask<String, Void, String>
    {
    	String status = "0";
    	String playUrl = "";
    	String playUrl2 = "";
    	String title = "";
		String mid = "";
		String subtitle = "";
    	
        @Override
        protected String doInBackground(String... args)
        {
        	 // The status starts at "0", so an exception or any non-200 reply leaves it at "0".
        	 status = "0";
        	 playUrl = args[0];
        	 playUrl2 = args[1];
        	 title = args[2];
        	 mid = args[3];
        	 subtitle = args[4];
        	
        	// The probe targets the URL from the matching HostCert's getSchema, not playUrl
        	// itself.
        	HostCert hostCert = appConfig.findHostCert(playUrl);
        	
        	HttpsURLConnection connection = null;
        	
	        try
	        {
              URL url = new URL(hostCert.getSchema());
              connection = (HttpsURLConnection)url.openConnection();
              
              connection.setConnectTimeout(AppConfig.connectTimeoutMs);
              connection.setReadTimeout(AppConfig.readTimeoutMs);
              
              connection.setSSLSocketFactory(hostCert.getSslContext().getSocketFactory());
              
              connection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
              
              // getResponseCode is what actually sends the request and waits within the timeouts
              // set above.
              int response = connection.getResponseCode();
              
              if (response == HttpsURLConnection.HTTP_OK)
              {
            	  status = "1";
              }
                
	        }
	        catch (Exception ignored)
	        {
	        	
	        }
        	finally
        	{
        		// The connection is released in finally, so a failed probe still disconnects.
        		if(connection != null)
                {
                    try
                    {
                        connection.disconnect();
                    }
                    catch (Exception ignored) { }
                }
        	}
        	
	        return status;
	    	
        	
        }

        @Override
        protected void onPostExecute(String result)
        {
        	super.onPostExecute(result);
        	        	        	
        	// Only a successful probe opens the player; otherwise nothing happens.
        	if (result.equals("1"))
        	{
        		
            	Intent i = new Intent(MainActivity.this, PlayActivity.class);
    			i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", playUrl);
    			i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", playUrl2);
    			i.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
    			i.putExtra("com.jaltavan.vod.PlayActivity.Mid", mid);
    			i.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", subtitle);
    			startActivityForResult(i, 0);
            	
        	}
	        
        }
        
        @Override
        protected void onPreExecute()
        {
        	super.onPreExecute();
            
        	
        }
        
    }
	
	public void purgeOldCache() {
	    // The cutoff is in seconds, one day back. For example, now = 1,000,000 gives mtime =
	    // 913,600, and rows with lastmod below that are deleted.
	    long now = System.currentTimeMillis() / 1000L;
	    long mtime = now - 3600 * 24;

	    writeDb.execSQL("delete from cache where lastmod<" + mtime);

	    // The same cutoff is used for files, so rows and files are removed together.
	    deleteOldCacheFiles(mtime);
	}
}
