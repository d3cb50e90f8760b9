/*
 * Backs the main screen: it holds the lists, adapters and layout managers of several screen
 * sections and keeps them in step with tables in an SQLCipher database reached through appConfig's
 * readDb and writeDb. Changes follow one pattern: a method changes the database, then calls a
 * loader or resetFilter and stopDownloads so the visible lists are rebuilt. clearViews empties or
 * releases only the sections whose layout is currently visible. The cache task, the access-code
 * list, the download-path check and the saved auth address each work alone on this shared state,
 * apart from the progressDialog that the cache task drives.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import adapters.CategoryListAdapter;
import app.ui.CodeAdapter;
import adapters.DownloadAdapter;

import app.iptv.model.AccessCode;
import data.CategoryEntry;
import data.DownloadItem;
import app.iptv.model.GroupItem;
import data.ListItem;
import data.MediaItem;
import app.iptv.model.SeasonItem;
import app.iptv.model.VodItem;

import app.dialog.LinkTreeDialog;
import app.dialog.SettingsDialog;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Most fields come in sets of a backing list, an adapter, a layout manager and a view. clearViews
 * either empties each set or drops all of its references, so a new set added here also needs its
 * own clearing step there.
 */
public class MainActivity extends Activity implements DownloadService.DownloadListener {
	ArrayList<VodItem> vodItems;
	RecyclerView listMovies;
	VodPosterAdapter historyAdapter;
	RecyclerView hotList;
	LinearLayoutManager mainLayoutManager;
	RecyclerView detailRowView;
	VodPosterAdapter adapterFirst;
	ArrayList<ListItem> categories2;
	VodPosterAdapter allSeriesAdapter;
	private LinearLayoutManager gridLayoutManager;
	LinearLayoutManager allSeriesLayoutManager;
	RecyclerView newList;
	MyListView categoryList;
	VodPosterAdapter adapterSecond;
	RecyclerView categoryList2;
	ArrayList<ListItem> itemsSecond;
	VodPosterAdapter adapter;
	private LinearLayoutManager layoutManager;
	LinearLayoutManager layoutManager2;
	MyListView seasonList;
	RecyclerView episodesRecycler;
	ArrayAdapter<SeasonItem> seasonAdapter;
	VodPosterAdapter adapterThird;
	ArrayList<SeasonItem> categoryItems;
	ArrayList<ListItem> channelList;
	private MyListView episodeList;
	private LinearLayoutManager newLayout3;
	public RecyclerView mainRecycler;
	RecyclerView channelsRecycler;
	DetailAdapter detailSource;
	VodPosterAdapter historyAdapter2;
	ArrayList<ListItem> historyItems;
	private LinearLayoutManager historyLayoutManager;
	MyListView listView;
	RecyclerView genresRecycler;
	ArrayList<DownloadItem> downloadItems;
	MyListView codeListView;
	VodPosterAdapter adapterFifth;
	DownloadAdapter downloadAdapter;
	private boolean stateFlag;
	CodeAdapter codeAdapter;
	ArrayList<ListItem> genresList;
	Spinner spinnerAdult;
	private LinearLayoutManager newLayout5;
	ArrayList<String> allGenresList;
	private ImageLoadTask detailLoadTask;
	ArrayAdapter<String> spinnerAdapter;
	DetailFetchTask cacheTask;
	RecyclerView recyclerView;
	MyListView listView2;
	VodPosterAdapter favoriteAdapter;
	CategoryListAdapter cacheStore;
	ArrayList<ListItem> favoriteItems;
	ArrayList<CategoryEntry> cacheEntries;
	public AppConfig appConfig;
	private LinearLayoutManager favLayout;
	RecyclerView genreRecycler;
	RecyclerView detailRecycler;
	ArrayList<MediaItem> episodes;
	SQLiteDatabase readDb;
	VodPosterAdapter adapterSixth;
	HotGridAdapter downloadHelper;
	SQLiteDatabase writeDb;
	ArrayList<ListItem> favoritesList;
	GridLayoutManager gridLayoutManager3;
	private LinearLayoutManager historyLayout;
	RecyclerView historyRecycler;
	VodPosterAdapter searchAdapter;
	LinearLayout rowLayout;
	ArrayList<ListItem> channels;
	private LinearLayoutManager layoutManager3;
	LinkTreeDialog accountInfo;
	SettingsDialog settingsDialog;
	ImageView imageNew;
	private ThreadPoolExecutor detailExecutor;
	private ThreadPoolExecutor dbExecutor;
	ImageView posterView;
	RecyclerView leftRecycler;
	private ThreadPoolExecutor executorD;
	CategoryListAdapter categoryAdapter;
	VodPosterAdapter listAdapter;
	private ThreadPoolExecutor moreExecutor;
	ArrayAdapter<MediaItem> episodeAdapter;
	ImageView backdropView;
	ArrayList<CategoryEntry> categoryList3;
	LinearLayoutManager layoutManager4;
	ArrayList<MediaItem> episodeItems;
	AuthTask authTask;
	ArrayList<GroupItem> categories = new ArrayList<>();
	ArrayList<String> history  =new ArrayList<>();
	ArrayList<String> favNames = new ArrayList<>();
	ArrayList<String> recentNames = new ArrayList<>();
	ArrayList<String> historyList = new ArrayList<>();
	ArrayList<String> playlist = new ArrayList<>();
	/**
	 * These four arrays run in parallel, 15 slots each: slot i of rowViews, adapters, itemLists
	 * and flags describes the same row, and clearViews walks all 15 slots.
	 */
	RecyclerView[] rowViews = new RecyclerView[15];
	VodPosterAdapter[] adapters = new VodPosterAdapter[15];
	ArrayList<VODItem>[] itemLists = new ArrayList[15];
	boolean[] flags = new boolean[15];
	ArrayList<ListItem> items = new ArrayList<>();
	ArrayList<ListItem> filteredVods = new ArrayList<>();
	ArrayList<ListItem> allSeriesItems;
	ArrayList<ListItem> allCategories;
	/**
	 * These arrays have no initializer, so they are null until something assigns them.
	 */
	RecyclerView[] extraRecyclers;
	VodPosterAdapter[] extraRowAdapters;
	ArrayList<VODItem>[] extraRowItemLists;
	ArrayList<VODItem>[] moreItemLists;
	ArrayList<AccessCode> codeList;

	/**
	 * Clears Glide's image cache in two stages with a non-cancelable progress dialog in front. The
	 * memory cache is cleared on the main thread in onPreExecute, and the disk cache is cleared in
	 * doInBackground, because Glide wants disk clearing off the main thread.
	 */
	class ClearCacheTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {


			String rnd1 = params[0];
			// A failure while clearing the disk is swallowed and null is returned anyway, so
			// onPostExecute still runs and the dialog is always dismissed.
			try {
				Glide.get(MainActivity.this).clearDiskCache();
			}catch (Exception z){}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cancelable is turned back on before dismissing, because the same dialog was made
			// non-cancelable in onPreExecute and may be shown again later.
			progressDialog.setCancelable(true);
			progressDialog.dismiss();


		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.cache_init)+ "...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			// Glide requires clearMemory to run on the main thread, which is why it is here and
			// not in doInBackground.
			Glide.get(MainActivity.this).clearMemory();
		}
	}

	/**
	 * Purges expired access codes, rebinds the code list view, reloads codeList from the codelist
	 * table and then shows or hides the code panel depending on how many rows were read.
	 */
	void refreshCodeList(){
		// enddate is compared in whole seconds, and the test is strictly less than. If now is 1000
		// seconds, a code with enddate 999 is deleted and one with enddate 1000 is kept.
		long tms = System.currentTimeMillis()/1000;
		appConfig.writeDb.execSQL("delete from codelist where enddate < "+tms);
		// The adapter wraps the same codeList instance that is cleared and refilled below, so the
		// notifyDataSetChanged call further down is what makes the new rows appear.
		codeAdapter = new CodeAdapter(MainActivity.this,codeList);
		codeListView = (MyListView) findViewById(R.id.code_list);
		codeListView.setAdapter(codeAdapter);
		codeListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
						// Tapping a code copies its name into the pin field, so the user does not
						// have to type it.
						EditText pinv = (EditText) findViewById(R.id.pin);
						pinv.setText(codeList.get(position).getName());
					}
				});

		codeList.clear();
		int rowCount=0;
		Cursor cursor = null;
		try {
			// The column order in this select fixes the getString(0), getLong(1) and getLong(2)
			// indices below.
			cursor = appConfig.readDb.rawQuery("select code,startdate,enddate from codelist",null);
			cursor.moveToFirst();
			// rowCount only goes up after a row has been added. If reading stops with an
			// exception, the error is swallowed and rowCount equals the rows loaded so far.
			for(int a=0;a<cursor.getCount();a++){
				String code = cursor.getString(0);
				long sd  =cursor.getLong(1);
				long ed  =cursor.getLong(2);


				AccessCode cm=new AccessCode(code,sd,ed);
				codeList.add(cm);
				cursor.moveToNext();
				rowCount++;
			}
		} catch (Exception e){

		}finally {
			if(cursor!=null){
				cursor.close();
				cursor=null;
			}
		}
		// With zero rows the whole panel is hidden. Otherwise the summary shows the count and the
		// key_summary text, for example "3 " followed by that string.
		if(rowCount==0){

			findViewById(R.id.layoutCodelist).setVisibility(View.GONE);
		}else{

			TextView tvk = (TextView) findViewById(R.id.tvKeySummary);
			String suffix = getString(R.string.key_summary);
			tvk.setText(rowCount+" "+suffix);
			codeAdapter.notifyDataSetChanged();
			findViewById(R.id.layoutCodelist).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With free false, each visible section's lists are emptied and its adapters notified, so the
	 * views show nothing but stay bound. With free true, the adapters are also detached and the
	 * adapter, layout manager and view references are nulled so they can be collected. Sections
	 * whose layout is not visible are left untouched.
	 */
	void clearViews(boolean free){
		Context t= getApplicationContext();
		history.clear();
		favNames.clear();
		recentNames.clear();
		historyList.clear();
		playlist.clear();
		if(vodItems!=null){
			vodItems.clear();
			// vodItems is always emptied, but it is set to null only when releasing.
			if(free)vodItems=null;
		}
		// If layoutNew is not in the current content view, the method returns here and only the
		// string lists and vodItems above have been cleared.
		if(findViewById(R.id.layoutNew)==null)return;
		if(findViewById(R.id.layoutNew).getVisibility()==View.VISIBLE){
			if(categories2!=null)categories2.clear();
			if(free){
				// Each view's adapter is detached before the view reference is dropped, so the
				// view no longer points at the released adapter.
				if(hotList!=null)hotList.setAdapter(null);
				gridLayoutManager=null;
				adapterFirst=null;
				hotList=null;
			}else if(adapterFirst!=null){
				adapterFirst.notifyDataSetChanged();
			}
			if(itemsSecond!=null)itemsSecond.clear();
			if(free){
				if(newList!=null)newList.setAdapter(null);
				layoutManager=null;
				adapterSecond=null;
				newList=null;
			}else if(adapterSecond!=null){
				adapterSecond.notifyDataSetChanged();
			}
			if(channelList!=null)channelList.clear();
			if(free){
				if(episodesRecycler!=null)episodesRecycler.setAdapter(null);
				newLayout3=null;
				adapterThird=null;
				episodesRecycler=null;
			}else if(adapterThird!=null){
				adapterThird.notifyDataSetChanged();
			}

			if(historyItems!=null)historyItems.clear();
			if(free){
				if(channelsRecycler!=null)channelsRecycler.setAdapter(null);
				historyLayoutManager=null;
				historyAdapter2=null;
				channelsRecycler=null;
			}else if(historyAdapter2!=null){
				historyAdapter2.notifyDataSetChanged();
			}

			if(genresList!=null)genresList.clear();
			if(free){
				if(genresRecycler!=null)genresRecycler.setAdapter(null);
				newLayout5=null;
				adapterFifth=null;
				genresRecycler=null;
			}else if(adapterFifth!=null){
				adapterFifth.notifyDataSetChanged();
			}

			if(favoriteItems!=null)favoriteItems.clear();
			if(free){
				if(recyclerView!=null)recyclerView.setAdapter(null);
				favLayout =null;
				favoriteAdapter=null;
				recyclerView=null;
			}else if(favoriteAdapter!=null){
				favoriteAdapter.notifyDataSetChanged();
			}

			if(favoritesList!=null)favoritesList.clear();
			if(free){
				if(detailRecycler!=null)detailRecycler.setAdapter(null);
				historyLayout =null;
				adapterSixth=null;
				detailRecycler=null;
			}else if(adapterSixth!=null){
				adapterSixth.notifyDataSetChanged();
			}

			// The bound of 15 matches the size of the rowViews, adapters and itemLists arrays.
			for(int i=0;i<15;i++){
				if(itemLists[i]!=null)itemLists[i].clear();
				if(free){
					if(rowViews[i]!=null)rowViews[i].setAdapter(null);
					adapters[i]=null;
					rowViews[i]=null;
				}else if(adapters[i]!=null){
					adapters[i].notifyDataSetChanged();
				}

			}
			if(imageNew!=null){
				// Clearing through Glide cancels any pending load into the image and frees its
				// bitmap.
				Glide.with(t).clear(imageNew);
			}
			ImageView ivGfx =(ImageView) findViewById(R.id.ivAds);
			if(ivGfx!=null){
				// Any running animation is cancelled before hiding the ad image, so an animation
				// cannot keep changing a hidden view.
				ivGfx.animate().cancel();
				ivGfx.setVisibility(View.GONE);
			}
		}
		if(findViewById(R.id.layoutSearch).getVisibility()==View.VISIBLE){
			if(channels!=null)channels.clear();
			if(free){
				if(historyRecycler!=null)historyRecycler.setAdapter(null);
				layoutManager3=null;
				searchAdapter=null;
				historyRecycler=null;
			}else if(searchAdapter!=null){
				searchAdapter.notifyDataSetChanged();
			}

		}

		if(findViewById(R.id.layoutSeries).getVisibility()==View.VISIBLE){
			if(items!=null)items.clear();
			if(free){
				if(leftRecycler!=null)leftRecycler.setAdapter(null);
				layoutManager4=null;
				listAdapter=null;
				leftRecycler=null;
			}else if(listAdapter!=null){
				listAdapter.notifyDataSetChanged();
			}

			if(filteredVods!=null)filteredVods.clear();
			if(free){
				if(listMovies!=null)listMovies.setAdapter(null);
				mainLayoutManager=null;
				historyAdapter=null;
				listMovies=null;
			}else if(historyAdapter!=null){
				historyAdapter.notifyDataSetChanged();
			}

			if(allSeriesItems!=null)allSeriesItems.clear();
			if(free){
				if(detailRowView!=null)detailRowView.setAdapter(null);
				allSeriesLayoutManager =null;
				allSeriesAdapter=null;
				detailRowView =null;
			}else if(allSeriesAdapter!=null){
				allSeriesAdapter.notifyDataSetChanged();
			}
			if(allCategories!=null)allCategories.clear();
			if(free){
				if(categoryList2!=null)categoryList2.setAdapter(null);
				layoutManager2=null;
				adapter=null;
				categoryList2=null;
			}else if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			for(int i=0;i<30;i++){
				if(extraRowItemLists[i]!=null)extraRowItemLists[i].clear();
				if(free){
					if(extraRecyclers[i]!=null)extraRecyclers[i].setAdapter(null);
					extraRowAdapters[i]=null;
					extraRecyclers[i]=null;
				}else if(extraRowAdapters[i]!=null){
					extraRowAdapters[i].notifyDataSetChanged();
				}
			}
			if(backdropView!=null){
				Glide.with(t).clear(backdropView);
			}
		}

		if(findViewById(R.id.layoutDownload).getVisibility()==View.VISIBLE){
			if(downloadItems!=null)downloadItems.clear();
			// Both the backing list and the adapter are emptied before the adapter is released or
			// notified.
			if(downloadAdapter!=null)downloadAdapter.clear();
			if(free){
				if(listView!=null)listView.setAdapter(null);
				downloadAdapter=null;
				listView=null;
			}else if(downloadAdapter!=null){
				downloadAdapter.notifyDataSetChanged();
			}

			if(allGenresList!=null)allGenresList.clear();
			if(spinnerAdapter!=null)spinnerAdapter.clear();
			if(free){
				if(spinnerAdult!=null)spinnerAdult.setAdapter(null);
				spinnerAdapter=null;
				spinnerAdult=null;
			}else if(spinnerAdapter!=null){
				spinnerAdapter.notifyDataSetChanged();
			}
		}

		if(findViewById(R.id.layoutSearch).getVisibility()==View.VISIBLE){
			if(channels!=null)channels.clear();
			if(free){
				if(historyRecycler!=null)historyRecycler.setAdapter(null);
				layoutManager3=null;
				searchAdapter=null;
				historyRecycler=null;
			}else if(searchAdapter!=null){
				searchAdapter.notifyDataSetChanged();
			}
		}

		if (findViewById(R.id.layoutLLHot).getVisibility() == View.VISIBLE) {
			if(cacheEntries!=null)cacheEntries.clear();
			if(cacheStore!=null)cacheStore.clear();
			if(free){
				if(listView2!=null)listView2.setAdapter(null);
				cacheStore=null;
				listView2 =null;
			}else if(cacheStore!=null){
				cacheStore.notifyDataSetChanged();
			}
			if(episodes!=null)episodes.clear();
			if(free){
				if(genreRecycler!=null)genreRecycler.setAdapter(null);
				gridLayoutManager3=null;
				downloadHelper =null;
				genreRecycler=null;
			}else if(downloadHelper!=null){
				downloadHelper.notifyDataSetChanged();
			}
		}
		// In the old layout, mainRecycler keeps its reference when releasing; only its adapter is
		// detached, while detailSource, the adapter tied to it, is nulled.
		if (findViewById(R.id.layoutOld).getVisibility() == View.VISIBLE) {
			if(categoryList3!=null)categoryList3.clear();
			if(categoryAdapter!=null)categoryAdapter.clear();
			if(free){
				if(categoryList!=null)categoryList.setAdapter(null);
				categoryAdapter=null;
				categoryList=null;
			}else if(categoryAdapter!=null){
				categoryAdapter.notifyDataSetChanged();
			}
			if(episodeItems!=null)episodeItems.clear();
			if(episodeAdapter!=null)episodeAdapter.clear();
			if(free){
				if(episodeList!=null)episodeList.setAdapter(null);
				episodeAdapter=null;
				episodeList=null;
				if(mainRecycler!=null){
					mainRecycler.setAdapter(null);
				}
				detailSource =null;
			}else{
				if(episodeAdapter!=null){
					episodeAdapter.notifyDataSetChanged();
				}
				if(detailSource !=null){
					detailSource.notifyDataSetChanged();
				}
			}
			if(categoryItems!=null)categoryItems.clear();
			if(seasonAdapter!=null)seasonAdapter.clear();
			if(free){
				if(seasonList!=null)seasonList.setAdapter(null);
				seasonAdapter=null;
				seasonList=null;
			}else if(seasonAdapter!=null){
				seasonAdapter.notifyDataSetChanged();
			}
			if(posterView!=null){
				Glide.with(t).clear(posterView);
			}
		}

	}
	/**
	 * Stops the current download, deletes every voddown row and then deletes each entry in the
	 * app's private vod_download directory. The finally block runs resetFilter and stopDownloads
	 * even if any step throws.
	 */
	void clearDownloads(){

		try {
			cancelDownload();



			appConfig.writeDb.execSQL("delete from voddown");
			// getDir creates the directory if it is missing, so the isDirectory check normally
			// passes.
			File dir = getDir("vod_download", Context.MODE_PRIVATE);

			if(dir.isDirectory()){
				String[]children = dir.list();
				if(children!=null){
					for(String child : children ) {
						// Each entry has its own try, so one failed delete does not stop the rest.
						// forceDelete also removes subdirectories with their contents.
						try {
							File file = new File(dir, child);
							FileUtils.forceDelete(file);
						}catch(Exception e){}

					}
				}
			}
		}catch (Exception e){

		}finally {
			resetFilter();
			stopDownloads();
		}

	}


	/**
	 * Returns true when the download-path property is empty, or when every mount line naming
	 * /mnt/media_rw/ plus the path's base name shows type sdcardfs or ext. For a path
	 * "/storage/usb1", a line containing "/mnt/media_rw/usb1" with type vfat makes the result
	 * false. If no line matches or running mount fails, the result stays true.
	 */
	public boolean checkDownloadPath() {
		boolean fine=true;
		String downloadPath = SystemProps.getProperty("persist.sys.jaltavan.downpath", "");
		if (downloadPath.equals("")) {

		}else{
			// getBaseName keeps only the last path segment without its extension, so
			// "/storage/usb1" becomes "usb1".
			String dp= FilenameUtils.getBaseName(downloadPath);

			String line;
			try {
				Process p = Runtime.getRuntime().exec("/system/bin/mount");
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
				p.waitFor();
				String x = Environment.getExternalStorageDirectory().getAbsolutePath();

				while ((line = input.readLine()) != null) {
					if (line.contains("/mnt/media_rw/" + dp)) {
						if (line.contains("type sdcardfs") || line.contains("type ext") ){

						}else {
							fine = false;
						}
					}
				}
			} catch (IOException | InterruptedException e1) {

			}
		}

		return fine;
	}



	/**
	 * filename is the mid key of the voddown row and fnx is the path of the file on disk.
	 * sqlEscapeString quotes the key for the SQL text. After the row is deleted, every row with
	 * status -2 is set back to 0. With a null filename nothing is deleted, but the finally block
	 * still runs resetFilter and stopDownloads.
	 */
	void deleteDownload(String filename,String fnx){
		try {
			if (filename!=null){
				cancelDownload();
				String idx=DatabaseUtils.sqlEscapeString(filename);
				appConfig.writeDb.execSQL("delete from voddown where mid=" + idx);
				appConfig.writeDb.execSQL("update voddown set status=0 where status=-2");
				// The file is removed only if it exists, and a failed delete is not reported.
				File file = new File(fnx);
				if(file.exists())file.delete();

		}
		}catch (Exception e){

		}finally {
			resetFilter();
			stopDownloads();
		}
	}
	/**
	 * The "__ALL__" sentinel wipes both favorite tables. Any other id removes favmovie rows by mid
	 * and favlist rows whose poster equals the same id. loadFavorites then rebuilds the favorites
	 * from the database. ids must be non-null.
	 */
	void deleteFavorite(String ids,String type){
		if(ids.equals("__ALL__")){

			appConfig.writeDb.execSQL("delete from favmovie;");
			appConfig.writeDb.execSQL("delete from favlist");
		}else {


			String idx= DatabaseUtils.sqlEscapeString(ids);

			appConfig.writeDb.execSQL("delete from favmovie where mid=" + idx);
			appConfig.writeDb.execSQL("delete from favlist where poster=" + idx);
		}
		loadFavorites();
	}
	/**
	 * Looks up the server address for setting_no. A null or empty result returns false and leaves
	 * the preferences unchanged. Otherwise the address is stored under "authip" with commit, which
	 * writes it before returning.
	 */
	boolean saveAuthIp(int setting_no){
		boolean check= true;
		String authip = getServerIp(setting_no);
		if(authip==null || authip.equals("")){
			check=false;
		}else{
			AppConfig.prefsEditor.putString("authip", authip);
			AppConfig.prefsEditor.commit();
		}
		return check;
	}
	/**
	 * "__ALL__" empties the history table, and any other value deletes the rows with that mid.
	 * loadHistory runs in both cases, so the shown history matches the table.
	 */
	void deleteHistory(String ids){
		if(ids.equals("__ALL__")){
			appConfig.writeDb.execSQL("delete from history;");
		}else {
			String idx= DatabaseUtils.sqlEscapeString(ids);
			appConfig.writeDb.execSQL("delete from history where mid=" + idx);
		}
		loadHistory();
	}
}
