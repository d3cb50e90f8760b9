/*
 * Drives the main VOD browsing screen: background tasks fetch XML catalogues through
 * fetchDocument, parse them with XPath, and fill the shared lists that the activity's adapters
 * display. ListLoadTask reads top-level VODList entries into categoryList3. DetailLoadTask reads
 * IPTVList items and, when currentScreen is 2 to 5, rebuilds the episode table inside one
 * transaction, then its UI step queries that table for seasons or genres. Each task empties its
 * lists and refreshes adapters in onPreExecute, parses off the UI thread, and publishes in
 * onPostExecute. ClearCacheTask empties Glide's caches behind a non-cancelable progress dialog.
 */
package com.jaltavan.vodauth;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import app.iptv.model.DownloadItem;
import app.iptv.model.GroupItem;
import data.ListItem;
import data.ResultItem;
import app.iptv.model.SeasonItem;
import app.iptv.model.VodItem;
import java.util.ArrayList;
import java.util.Locale;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import net.sqlcipher.database.SQLiteDatabase;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import app.ui.GenreAdapter2;
import app.ui.LetterAdapter;
import app.ui.PopupItemAdapter;

public class MainActivity extends Activity implements DownloadService.DownloadListener {
	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	public static Integer activeSectionId;
	PopupItemAdapter guideAdapter;
	MyListView categoryList;
	ArrayList<ListItem> items;
	MyListView seasonList;
	ArrayAdapter<SeasonItem> seasonAdapter;
	/**
	 * Season entries rebuilt by DetailLoadTask from the episode table on screens 2, 3 and 5.
	 */
	ArrayList<SeasonItem> categoryItems;
	private MyListView episodeList;
	public RecyclerView mainRecycler;
	MyListView letterList;
	private ProgressBar progressBar;
	Spinner genreSpinner;
	private Context appContext;
	private MainActivity activity;
	public AppConfig appConfig;
	private LinearLayoutManager favLayout;
	RecyclerView detailRecycler;
	SQLiteDatabase writeDb;
	EditText searchBox;
	LinearLayout containerLayout;
	public PromoInfo detailDialog;
	GenreAdapter2 categoryAdapter;
	/**
	 * Rows for categoryList; ListLoadTask appends to it, and DetailLoadTask rebuilds it as a genre
	 * list on screen 4.
	 */
	ArrayList<ResultItem> categoryList3;
	/**
	 * Items shown by both episodeList and mainRecycler; DetailLoadTask empties it before loading
	 * and refills it only on screens other than 2 to 5.
	 */
	ArrayList<VodItem> episodeItems;
	boolean loading=false;
	ArrayList<GroupItem> menuItems=new ArrayList<>();
	int selectedIndex=0;
	ArrayList<String> names=new ArrayList<>();
	ArrayList<ListItem> itemsSecond=new ArrayList<>();
	ArrayList<ListItem> items2=new ArrayList<>();
	DownloadService downloadService;
	/**
	 * Category links parsed from ItemCategory nodes; when non-empty, DetailLoadTask shows the
	 * letter list.
	 */
	ArrayList<DownloadItem> groupList;
	int pageIndex;
	ArrayList<VODItem>[] vodPages;
	/**
	 * Decides how DetailLoadTask handles a loaded list: 2, 3, 4 and 5 cache items in the episode
	 * table, and any other value sends them straight to episodeItems.
	 */
	public int currentScreen;
	/**
	 * Id of an entry to open in the detail dialog after DetailLoadTask finishes; the empty string
	 * means none, and the task resets it to empty after the lookup.
	 */
	String lastValue;

	/**
	 * Memory is cleared in onPreExecute because Glide requires that on the main thread, and disk
	 * in doInBackground because clearDiskCache must run off it.
	 */
	class ClearCacheTask extends AsyncTask<String,Void,String> {
		@Override
		protected String doInBackground(String... params) {
			String param=params[0];
			try {
				// Any failure is swallowed so onPostExecute still runs and dismisses the dialog.
				Glide.get(MainActivity.this).clearDiskCache();
			} catch(Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// onPreExecute made the dialog non-cancelable, so that is undone before dismissing it.
			progressDialog.setCancelable(true);
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(com.jaltavan.iptvauth.R.string.cache_init)+"...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			Glide.get(MainActivity.this).clearMemory();
		}
	}

	/**
	 * vodItems is a per-task buffer filled in the background and moved to episodeItems on the UI
	 * thread, so the adapters never read a half-filled shared list.
	 */
	class DetailLoadTask extends AsyncTask<String, Void, String> {
		ArrayList<VodItem> vodItems=new ArrayList<VodItem>();
		String currentUrl="";

		private void notifyAdapter() {
			((VodAdapter)mainRecycler.getAdapter()).notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept in the field because each cached row also stores this URL in its urlXML column.
			currentUrl=params[0];

			Document dom;
			XPath xpath;
			NodeList nodes;
			Node node;
			String name;
			String url;
			String url1;
			String url2;
			String url3;
			String urlmap;
			String genre;
			boolean lock;
			String file;
			String subtitle;
			String t;
			String movie;
			boolean isnew;
			String isnewval;
			String imdb_average;
			String imdb_genre;
			String imdb_director;
			String imdb_actor;
			String imdb_release;

			try {
				vodItems.clear();
				dom=fetchDocument(currentUrl);
				xpath=XPathFactory.newInstance().newXPath();
				nodes=(NodeList)xpath.evaluate("//IPTV/IPTVList/Item",dom,XPathConstants.NODESET);

				// these screens cache their episodes in the database
				if (currentScreen==3 || currentScreen==2 || currentScreen==4 || currentScreen==5) {
					// The delete and every insert below run inside this transaction so they are
					// written together when it ends.
					appConfig.authWriteDb.execSQL("begin transaction");
					appConfig.authWriteDb.execSQL("delete from episode;");
				}
			} catch(Exception e) {
				// Returning here skips item and group parsing; onPostExecute still runs and reads
				// whatever the episode table holds.
				return null;
			}

			// a malformed item ends the list; the transaction is still closed below
			try {
				for (int i=0;i<nodes.getLength() && !isCancelled();i++) {
					node=nodes.item(i);
					// name, url, url2, lock, file and subtitle are required; a missing one throws
					// a NullPointerException, which the catch turns into the end of the loop.
					name=node.getAttributes().getNamedItem("name").getNodeValue();
					url=node.getAttributes().getNamedItem("url").getNodeValue();
					if (node.getAttributes().getNamedItem("url1")!=null) {
						url1=node.getAttributes().getNamedItem("url1").getNodeValue();
					} else {
						url1="";
					}
					url2=node.getAttributes().getNamedItem("url2").getNodeValue();
					url3=node.getAttributes().getNamedItem("url3")!=null?node.getAttributes().getNamedItem("url3").getNodeValue() : "";
					lock=node.getAttributes().getNamedItem("lock").getNodeValue().equals("1");
					file=node.getAttributes().getNamedItem("file").getNodeValue();
					subtitle=node.getAttributes().getNamedItem("subtitle").getNodeValue();
					urlmap=node.getAttributes().getNamedItem("urlmap")!=null?node.getAttributes().getNamedItem("urlmap").getNodeValue():"";
					// t defaults to "0" and becomes the season number; a non-numeric value makes
					// parseInt throw and ends the loop.
					t=node.getAttributes().getNamedItem("t")!=null?node.getAttributes().getNamedItem("t").getNodeValue():"0";
					genre=node.getAttributes().getNamedItem("genre")!=null?node.getAttributes().getNamedItem("genre").getNodeValue():"";
					movie=node.getAttributes().getNamedItem("movie")!=null?node.getAttributes().getNamedItem("movie").getNodeValue():"-1";
					isnewval="0";
					// Without a new attribute the item is never new, since "0" does not equal "1".
					isnew=node.getAttributes().getNamedItem("new")!=null?node.getAttributes().getNamedItem("new").getNodeValue().equals("1") : isnewval.equals("1");
					imdb_average=node.getAttributes().getNamedItem("imdb_average")!=null?node.getAttributes().getNamedItem("imdb_average").getNodeValue():"";
					imdb_genre=node.getAttributes().getNamedItem("imdb_genre")!=null?node.getAttributes().getNamedItem("imdb_genre").getNodeValue():"";
					imdb_director=node.getAttributes().getNamedItem("imdb_director")!=null?node.getAttributes().getNamedItem("imdb_director").getNodeValue():"";
					imdb_actor=node.getAttributes().getNamedItem("imdb_actor")!=null?node.getAttributes().getNamedItem("imdb_actor").getNodeValue():"";
					imdb_release=node.getAttributes().getNamedItem("imdb_release")!=null?node.getAttributes().getNamedItem("imdb_release").getNodeValue():"";

					// Items whose urlmap holds a magnet link are skipped unless it also contains
					// one of the two listed path patterns, in either escaped or plain slash form.
					if (urlmap.contains("magnet:?xt") && !urlmap.contains("\\/hls2\\/MYKEY\\/") && !urlmap.contains("/hls2/MYKEY/") &&
							!urlmap.contains(".mail.ru\\/public\\/") && !urlmap.contains(".mail.ru/public/")
							) continue;

					VodItem v=new VodItem(file,genre,name,lock,url,url1,url2,url3,urlmap,subtitle,Integer.parseInt(t),isnew,imdb_average);
					vodItems.add(v);
					if (currentScreen==3 || currentScreen==2 || currentScreen==4 || currentScreen==5) {
						// sqlEscapeString quotes each text value, so the escaped strings can be
						// concatenated directly into the insert.
						String hash=DatabaseUtils.sqlEscapeString(file);
						name=DatabaseUtils.sqlEscapeString(name);
						// The url column receives the url1 attribute and the url2 column receives
						// url3; the url and url2 attributes are not stored.
						url=DatabaseUtils.sqlEscapeString(url1);
						url2=DatabaseUtils.sqlEscapeString(url3);
						int pg=lock?1:0;
						subtitle=DatabaseUtils.sqlEscapeString(subtitle);
						int season=Integer.parseInt(t);
						String urlXml=DatabaseUtils.sqlEscapeString(currentUrl);
						int movie2=Integer.parseInt(movie);
						urlmap=DatabaseUtils.sqlEscapeString(urlmap);
						int isNewFlag=isnew?1:0;
						// When movie is absent, screen 3 records 2 and screen 2 records 0; screens
						// 4 and 5 keep -1.
						if (movie2==-1) {
							if (currentScreen==3) movie2=2;
							if (currentScreen==2) movie2=0;
						}
						String currentGenre;
						// One insert per slash-separated genre, e.g. "Drama/Comedy" gives two rows
						// differing only in genre; an empty genre still gives one row with an
						// empty genre.
						String[] genres=genre.split("/");
						for (int s=0;s<genres.length;s++) {
							currentGenre =DatabaseUtils.sqlEscapeString(genres[s]);
							appConfig.authWriteDb.execSQL(
									"insert or replace into episode(mid,name,url,url2,pg,srt,genre,season,urlXML,movie,urlmap,isNew) values("+ hash +","+name+","+url+","+ url2 +","+pg+","+subtitle+","+currentGenre+","+season+","+urlXml+","+movie2+","+urlmap+","+isNewFlag+")"
							);
						}
					}
				}
			} catch(Exception e) {

			}

			try {
				if (currentScreen==3 || currentScreen==2 || currentScreen==4 || currentScreen==5) {
					// Closes the transaction opened above, even when the item loop stopped early.
					appConfig.authWriteDb.execSQL("end transaction");
				}

				// groups
				String lang= Locale.getDefault().getLanguage();

				NodeList group=(NodeList)xpath.evaluate("//IPTV/IPTVList/ItemCategory",dom,XPathConstants.NODESET);
				for (int i=0;i<group.getLength() && !isCancelled();i++) {
					node=group.item(i);
					String title=node.getAttributes().getNamedItem("name"+lang)!=null?node.getAttributes().getNamedItem("name"+lang).getNodeValue():node.getAttributes().getNamedItem("name").getNodeValue();
					url=node.getAttributes().getNamedItem("url").getNodeValue();
					groupList.add(new DownloadItem(title,url));
				}
			} catch(Exception e) {

			}
			return null;
		}

		@Override
		protected void onCancelled(String s) {
			// onPostExecute does not run after cancellation, so only the progress bar is reset.
			progressBar.setVisibility(View.INVISIBLE);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void onPostExecute(String s) {
			// Screens 2 and 3 list each distinct season from the freshly written table.
			if (currentScreen==3 || currentScreen==2) {
				Cursor c2=appConfig.authReadDb.rawQuery("select distinct(season) from episode order by season asc",null);
				c2.moveToFirst();
				for (int i=0;i<c2.getCount();i++) {
					int season_val=c2.getInt(0);
					categoryItems.add(new SeasonItem(season_val));
					c2.moveToNext();
				}
				c2.close();
				seasonAdapter.notifyDataSetChanged();
				if (categoryItems.size()>0) {
					// Clicking the first row opens the first season as if the user had chosen it.
					seasonList.setSelection(0);
					seasonList.setSelectedPos(0);
					seasonList.performItemClick(seasonList.getChildAt(0),0,0);
				}
			} else if (currentScreen==5) {
				// Screen 5 checks the first row's movie value; with an empty table it stays -1, so
				// a single season 0 is offered.
				int movie=-1;
				Cursor c2=appConfig.authReadDb.rawQuery("select movie,genre from episode limit 1",null);
				c2.moveToFirst();
				if (c2.getCount()==1) movie=c2.getInt(0);
				c2.close();
				if (movie==0 || movie==2) {
					c2=appConfig.authReadDb.rawQuery("select distinct(season) from episode order by season asc",null);
					c2.moveToFirst();
					for (int i=0;i<c2.getCount();i++) {
						int season_val=c2.getInt(0);
						categoryItems.add(new SeasonItem(season_val));
						c2.moveToNext();
					}
					c2.close();
				} else {
					categoryItems.add(new SeasonItem(0));
				}
				seasonAdapter.notifyDataSetChanged();
			} else if (currentScreen==4) {
				// Screen 4 turns the table into a genre menu, starting with a search entry marked
				// by the __NEW_SEARCH__ url.
				categoryList3.clear();
				categoryList3.add(new ResultItem(getString(com.jaltavan.iptvauth.R.string.btn_blue),"__NEW_SEARCH__",false));
				// Genres of rows other than movie 0 or 2 get an empty url.
				Cursor c24=appConfig.authReadDb.rawQuery("select distinct(genre) from episode where (movie!=0 and movie!=2) order by genre asc",null);
				c24.moveToFirst();
				for (int i=0;i<c24.getCount();i++) {
					categoryList3.add(new ResultItem(c24.getString(0),"",false));
					c24.moveToNext();
				}
				c24.close();
				// group by yields one row per genre of movie 0 or 2 rows, and its movie value
				// picks the list type passed to buildListUrl: 1 for movie 0, 2 for movie 2.
				c24=appConfig.authReadDb.rawQuery("select genre,movie from episode where (movie=0 or movie=2) group by genre order by genre asc;",null);
				c24.moveToFirst();
				for (int i=0;i<c24.getCount();i++) {
					String genre= c24.getString(c24.getColumnIndex("genre"));
					int movie2=c24.getInt(c24.getColumnIndex("movie"));
					String genreUrl="";
					if (movie2==0) {
						genreUrl= ListItem.buildListUrl(1,genre);
					} else if (movie2==2) {
						genreUrl=ListItem.buildListUrl(2,genre);
					}
					categoryList3.add(new ResultItem(genre,genreUrl,false));
					c24.moveToNext();
				}
				c24.close();
				categoryAdapter.notifyDataSetChanged();
			} else {
				// Other screens publish the parsed items directly, then empty the buffer.
				episodeItems.addAll(vodItems);
				vodItems.clear();
				if (episodeList.getVisibility()==View.VISIBLE) {
					((ArrayAdapter) episodeList.getAdapter()).notifyDataSetChanged();
				}
				if (mainRecycler.getVisibility()==View.VISIBLE) {
					((VodAdapter)mainRecycler.getAdapter()).resetSelection();
					// Posting defers the refresh until the recycler's current work finishes, after
					// the selection reset.
					mainRecycler.post(() -> notifyAdapter());
					if (episodeItems.size()>0) {
						updateTitle(0);
					}
				}
			}
			progressBar.setVisibility(View.INVISIBLE);
			// A pending id from lastValue is looked up in channelnew once loading ends; a hit
			// fills and shows the detail dialog, a miss shows a centered toast.
			if (!lastValue.equals("")) {
				if (detailDialog.isShowing()) {
					detailDialog.dismiss();
				}
				Cursor c=null;
				try {
					// Escaped and quoted so it can be concatenated into the where clause.
					lastValue=DatabaseUtils.sqlEscapeString(lastValue);
					c=appConfig.authReadDb.rawQuery("select mid,genre,title,url,url2,srt,pg,genreUrl,urlmap,movie,season from channelnew where mid="+lastValue,null);
					c.moveToFirst();
					if (c.getCount()>0) {
						String mid=c.getString(0);
						String genre=c.getString(1);
						String title=c.getString(2);
						String url=c.getString(3);
						String url2=c.getString(4);
						String srt=c.getString(5);
						boolean pg=c.getInt(6)==1;
						String genreUrl=c.getString(7);
						String urlmap=c.getString(8);
						int movie=c.getInt(9);
						detailDialog.showInfo(mid,title,url,url2,srt,pg,genre,"","",urlmap);
						clearGlideImages();
						detailDialog.show();
					} else {
						Toast toast=Toast.makeText(getApplicationContext(),getString(com.jaltavan.iptvauth.R.string.not_found),Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER,0,0);
						toast.show();
					}
				} catch(Exception e) {

				} finally {
					if (c!=null) {
						c.close();
					}
				}
				// Cleared so the same id is not looked up again on the next load.
				lastValue="";
			}
			if (groupList.size()>0) {
				((LetterAdapter)letterList.getAdapter()).notifyDataSetChanged();
				letterList.setVisibility(View.VISIBLE);
				// The letter hint appears once; the flag is then stored as false and committed.
				if (AppConfig.sharedPrefs.getBoolean("show_guide_letter",true)) {
					findViewById(com.jaltavan.iptvauth.R.id.letterHint).setVisibility(View.VISIBLE);
					AppConfig.prefsEditor.putBoolean("show_guide_letter",false);
					AppConfig.prefsEditor.commit();
				}
			} else {
				letterList.setVisibility(View.GONE);
				findViewById(com.jaltavan.iptvauth.R.id.letterHint).setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			// Clears old seasons first so stale entries are not shown while the new list loads.
			if (currentScreen==3 || currentScreen==2 || currentScreen==4 || currentScreen==5) {
				categoryItems.clear();
				seasonAdapter.notifyDataSetChanged();
			}
			((TextView)findViewById(com.jaltavan.iptvauth.R.id.tvPage)).setText("");
			episodeItems.clear();
			findViewById(com.jaltavan.iptvauth.R.id.tvTitle).setTag(null);
			((ArrayAdapter)episodeList.getAdapter()).notifyDataSetChanged();
			((VodAdapter)mainRecycler.getAdapter()).notifyDataSetChanged();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a fresh result list in the background and hands it to onPostExecute, which is the
	 * only step that touches categoryList3 with new data.
	 */
	class ListLoadTask extends AsyncTask<String, Void, ArrayList<ResultItem>> {
		@Override
		protected ArrayList<ResultItem> doInBackground(String... args) {
			ArrayList<ResultItem> urls2=new ArrayList<ResultItem>();
			String param=args[0];
			boolean rebuild=false;
			// A second argument equal to force_reload sets rebuild; any other second argument
			// leaves it false.
			if (args.length==2 && "force_reload".equals(args[1])) {
				rebuild=true;
			}
			XPath xpath;
			NodeList nodes;
			try {
				Document dom=fetchDocument(param);
				xpath=XPathFactory.newInstance().newXPath();
				nodes=(NodeList)xpath.evaluate("//IPTV/VODList/Item",dom,XPathConstants.NODESET);
				for (int i=0;i<nodes.getLength() && !isCancelled();i++) {
					Node node=nodes.item(i);
					String movieTitle=node.getAttributes().getNamedItem("name").getNodeValue();
					String movieUrl=node.getAttributes().getNamedItem("url").getNodeValue();
					boolean isNew=node.getAttributes().getNamedItem("new")!=null?node.getAttributes().getNamedItem("new").getNodeValue().equals("1") : false;
					boolean stbRoot=node.getAttributes().getNamedItem("stb")!=null?node.getAttributes().getNamedItem("stb").getNodeValue().equals("1") : false;
					// mobile defaults to true, so entries without the attribute are kept and only
					// mobile values other than "1" are dropped.
					boolean mobileRoot=node.getAttributes().getNamedItem("mobile")!=null?node.getAttributes().getNamedItem("mobile").getNodeValue().equals("1") : true;
					if (mobileRoot) {
						urls2.add(new ResultItem(movieTitle,movieUrl,isNew));
					}
				}
			} catch(Exception e) {

			}
			// On a fetch or parse failure the entries gathered so far are returned, possibly none.
			return urls2;
		}

		@Override
		protected void onCancelled(ArrayList<ResultItem> arrayList) {
			super.onCancelled();
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<ResultItem> resultItems) {
			categoryList3.addAll(resultItems);
			((ArrayAdapter)categoryList.getAdapter()).notifyDataSetChanged();
			if (categoryList3.size()>0) {
				String topUrl = categoryList3.get(0).getUrl();
				// When the first entry's url matches one of these endings or the path pattern, the
				// playback state is left as it is; otherwise setPlaybackState(false) is called.
				if (topUrl.endsWith("movhd999.txt") || topUrl.endsWith("movsd999.txt") || topUrl.contains("/undefinedundefined/Search2/")) {

				} else {
					setPlaybackState(false);
				}
				// Clears any old highlighted views and puts selection and focus on the first
				// category.
				categoryList.setSelectedView(null);
				episodeList.setSelectedView(null);
				categoryList.setSelection(0);
				categoryList.setSelectedPos(0);
				categoryList.requestFocusFromTouch();
			}
			progressBar.setVisibility(View.INVISIBLE);
			super.onPostExecute(resultItems);
		}

		@Override
		protected void onPreExecute() {
			// Both lists are emptied and their adapters refreshed before loading, so old rows
			// vanish while the request runs.
			categoryList3.clear();
			episodeItems.clear();
			((ArrayAdapter)categoryList.getAdapter()).notifyDataSetChanged();
			((ArrayAdapter)episodeList.getAdapter()).notifyDataSetChanged();
			mainRecycler.getAdapter().notifyDataSetChanged();
			categoryList.clearFocus();
			episodeList.clearFocus();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both focus states set the same transparent background; gaining focus also plays the select
	 * animation.
	 */
	private class FocusHighlightListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view,boolean hasFocus) {
			if (hasFocus) {
				view.setBackgroundColor(activity.getResources().getColor(com.jaltavan.iptvauth.R.color.transparent));
				playSelectAnimation(view);
				// The appearset animation runs, and the cancel request is reset, only when
				// isFilterReady reports true.
				if (isFilterReady()) {
					((AnimatorSet)AnimatorInflater.loadAnimator(appContext,com.jaltavan.iptvauth.R.animator.appearset)).start();
					setCancelRequested(false);
				}
			} else {
				view.setBackgroundColor(activity.getResources().getColor(com.jaltavan.iptvauth.R.color.transparent));
			}
		}
	}
}
