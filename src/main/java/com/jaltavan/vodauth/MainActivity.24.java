/*
 * Loads a catalogue of movie and series rows from one XML feed, then rebuilds the channel and
 * genre tables of the local database from a second XML feed. ItemLoadTask runs off the UI thread:
 * it fetches the first feed through appConfig.fetchContent, resets the activity's shared lists and
 * row flags, and sorts each item into a per-section list or into one of the 15 pendingItems slots,
 * adding a trailing "more" entry where a section carries a url. It then fetches the channel feed
 * and, unless isBrazilLoaded is set during that fetch, deletes and refills iptvlist and genreseq
 * inside one transaction, sending numbers through sqlNumber and text through
 * DatabaseUtils.sqlEscapeString. ClearCacheTask empties Glide's memory cache on the UI thread and
 * its disk cache in the background while progressDialog is shown. Exceptions in either task are
 * caught and end that stage without any message.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Xml;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.AppSettings;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import app.ui.CacheDbHelper;
import app.ui.LoadingDialog;
import app.ui.SearchDialog;
import app.ui.SortAdapter;
import app.dialog.LinkTreeDialog;
import app.dialog.SeriesMoreDialog;
import app.iptv.model.CacheEntry;
import app.iptv.model.GroupItem;
import app.iptv.model.ListItem;
import net.sqlcipher.database.SQLiteDatabase;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends Activity implements DownloadService.DownloadListener {

	MyListView listView;
	/**
	 * Shared by ClearCacheTask, which shows it while the cache is cleared and dismisses it
	 * afterwards; it must be created before that task runs.
	 */
	private LoadingDialog progressDialog;

	ItemAdapter listAdapter;

	RecyclerView recyclerView;
	/**
	 * Not written by the code shown here.
	 */
	boolean loading = false;

	ArrayList<GroupItem> menuItems = new ArrayList<GroupItem>();

	String baseUrl = "";

	private Integer currentIndex = 0;

	private ProgressBar progressBar;

	LinkTreeDialog accountInfo;
	SQLiteDatabase readDb;
	SQLiteDatabase writeDb;

	SeriesMoreDialog authStore;
	SortAdapter authManager;

	/**
	 * These four lists and playlist are cleared at the start of every ItemLoadTask run; history
	 * then filters NewMovie and NewSeries items and historyList filters Recommend items.
	 */
	ArrayList<String> history = new ArrayList<String>();
	ArrayList<String> favNames = new ArrayList<String>();
	ArrayList<String> listNames = new ArrayList<String>();
	ArrayList<String> historyList = new ArrayList<String>();

	ArrayList<String> playlist = new ArrayList<String>();

	/**
	 * One flag per Trend row, indexed like pendingItems; ItemLoadTask resets all 15 to false
	 * before parsing.
	 */
	boolean[] flags = new boolean[15];

	/**
	 * detailsShown and adsLoaded are reset to false by ItemLoadTask at the start of each load.
	 */
	boolean detailsShown;
	boolean adsLoaded;
	/**
	 * Set to true in the finally block after the channel tables are committed, so it becomes true
	 * even when the refill stopped part way through.
	 */
	boolean dbUpdated;

	public AppConfig appConfig;

	private SearchDialog cache;

	/**
	 * Cleared just before the channel feed is fetched; if it is true once the fetch and
	 * rewriteApiUrl return, ItemLoadTask reads only the ad entry from that feed and leaves the
	 * database alone.
	 */
	boolean isBrazilLoaded;

	class ClearCacheTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The parameter is read but the clearing below does not depend on it.
			String target = params[0];

			// Glide's disk cache is cleared here because doInBackground runs on a worker thread;
			// any exception is swallowed so onPostExecute still runs and closes the dialog.
			try {
				Glide.get(MainActivity.this).clearDiskCache();

			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it can touch progressDialog directly.
			super.onPostExecute(result);

			// Cancelable is restored before dismissing, so the next user of the shared dialog does
			// not inherit the locked state set in onPreExecute.
			progressDialog.setCancelable(true);
			progressDialog.dismiss();

		}

		/**
		 * Runs on the UI thread before doInBackground: the dialog is made non-cancelable so it
		 * cannot be closed while the disk is being cleared, and the memory cache is cleared here
		 * because Glide requires that call on the main thread.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.cache_init) + "...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			Glide.get(MainActivity.this).clearMemory();
		}
	}

	private LinearLayoutManager layoutManager;
	CacheDbHelper dbHelper;
	/**
	 * Fifteen Trend row lists, indexed by the number after "Trend" in the tag name; the array
	 * itself must already be allocated before ItemLoadTask runs, or the reset loop throws and the
	 * catch ends the catalogue parse.
	 */
	ArrayList<VODItem>[] pendingItems;
	private Context appContext;
	LinearLayout containerLayout;
	private MainActivity activity;

	/**
	 * Turns a text attribute into a bare numeric literal for concatenated SQL: it tries a long
	 * first, so " 0042 " gives "42", and falls back to a double, so "3.50" gives "3.5" and "1e3"
	 * gives "1000.0". NaN and Infinity are rejected because they would not read as numbers in SQL,
	 * and non-numeric text such as "abc" throws NumberFormatException from parseDouble. Both
	 * exceptions reach the caller. A null value gives the unquoted word null, which SQL stores as
	 * NULL.
	 */
	private static String sqlNumber(String value) {
		if (value == null) {
			return "null";
		}
		// Trimming first lets padded attributes such as " 7" parse as numbers.
		String trimmed = value.trim();
		try {
			return String.valueOf(Long.parseLong(trimmed));
		} catch (NumberFormatException e) {
			double number = Double.parseDouble(trimmed);
			if (Double.isNaN(number) || Double.isInfinite(number)) {
				throw new NumberFormatException(value);
			}
			return String.valueOf(number);
		}
	}

	// Loads the home screen sections (HOT, new movies and series, popular, recommended and the
	// Trend rows) from the VOD XML, then refreshes the IPTV channel list and genre order in the database.
	class ItemLoadTask extends AsyncTask<String, Void, ArrayList<CacheEntry>> {

		/**
		 * Set to true once the first feed has been fetched, before any parsing.
		 */
		boolean loaded = false;

		/**
		 * Collected rows: HOT fills hotList, NewMovie fills newMovieList, NewSeries fills
		 * detailList, Popular fills extraList and Recommend fills recentList. They belong to this
		 * task instance, so each run starts from empty lists.
		 */
		ArrayList<ListItem> hotList = new ArrayList<ListItem>();
		ArrayList<ListItem> newMovieList = new ArrayList<ListItem>();
		ArrayList<ListItem> detailList = new ArrayList<ListItem>();
		ArrayList<ListItem> extraList = new ArrayList<ListItem>();
		ArrayList<ListItem> recentList = new ArrayList<ListItem>();

		/**
		 * Per Trend row: the localized title, whether view is "big", and whether viewopt contains
		 * "#showRank,". All three are indexed by the Trend number, like pendingItems.
		 */
		String[] titleTexts = new String[15];
		boolean[] rowFlags = new boolean[15];
		boolean[] rowShown = new boolean[15];

		@Override
		protected ArrayList<CacheEntry> doInBackground(String... params) {

			long startTime = SystemClock.elapsedRealtime();
			String target = params[0];

			// doInBackground runs on a worker thread, so the progress bar is made visible through
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);

				}
			});
			// Everything up to the first feed's catch is one try: any exception, including a
			// failed fetch or a bad attribute, stops the catalogue parse where it is, keeps
			// whatever rows were collected, and moves on to the channel feed.
			try {
				detailsShown = false;
				String xmlData = appConfig.fetchContent(target);
				xmlData = rewriteApiUrl(xmlData);

				adsLoaded = false;

				loaded = true;
				// The shared lists are emptied before parsing, so the history filters below only
				// see what these lists hold at that moment.
				history.clear();
				favNames.clear();
				listNames.clear();
				historyList.clear();
				playlist.clear();

				// Empties existing Trend lists in place rather than replacing them, and clears
				// flags for all 15 rows.
				for (int i = 0; i < 15; i++) {
					if (pendingItems[i] != null) {
						pendingItems[i].clear();
					}
					flags[i] = false;
				}

				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(xmlData));
				ListItem item;
				String tagName, temp;
				int mType;

				// Parser state carried between events: section is set by the most recent section
				// start tag and decides where each Item goes, and url is that section's url
				// attribute, read again at the section's end tag to build the "more" entry.
				// position is the current Trend index.
				String section = null, url = "";
				int position = 0;

				String file, name, subtitle, plot, urlMap, imdbAverage, imdbGenre, imdbDirector, imdbActor,
						imdbRelease, itemUrl;
				Boolean lock = false;

				// Pull loop: only START_TAG and END_TAG events are handled, and text and other
				// events are skipped.
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
						.next()) {
					if (eventType == XmlPullParser.START_TAG) {

						tagName = parser.getName();

						// Each section tag switches section and records its url. Item tags never
						// overwrite url, because they read theirs into itemUrl.
						if (tagName.equals("HOT")) {
							section = "HOT";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.equals("NewMovie")) {
							section = "NewMovie";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.equals("NewSeries")) {
							section = "NewSeries";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.equals("Popular")) {
							section = "Popular";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.equals("Recommend")) {
							section = "Recommend";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.startsWith("Trend")) {

							// The index is the tag name with "Trend" removed, so "Trend3" gives 3.
							// A bare "Trend" gives an empty string, which parseInt rejects, and
							// that ends the catalogue parse through the outer catch.
							position = Integer.parseInt(tagName.replace("Trend", ""));

							section = "Trend";

							// pendingItems, titleTexts and the row flags have 15 slots, so Trend
							// rows numbered 15 or higher still switch section but their attributes
							// and items are skipped by this and the matching item guards.
							if (position < 15) {

								temp = parser.getAttributeValue(null, "title");

								url = parser.getAttributeValue(null, "url");

								String temp1 = parser.getAttributeValue(null, "view");
								String temp2 = parser.getAttributeValue(null, "viewopt");

								// The slot is emptied first and a new list is only made after the
								// title is resolved, so a repeated Trend tag with the same number
								// drops the items gathered before it.
								pendingItems[position] = null;

								rowFlags[position] = false;
								// rowFlags is true only for view exactly "big". rowShown is true
								// when viewopt contains "#showRank," anywhere, for example
								// "#showRank,#x," but not "#showRank" without the comma.
								if (temp1.equals("big")) {
									rowFlags[position] = true;
								}
								rowShown[position] = false;
								if (temp2.contains("#showRank,")) {
									rowShown[position] = true;
								}

								// Only the bare language code is used for lookup, for example "en"
								// or "pt", without the country part.
								String Lan = Locale.getDefault().getLanguage();

								// the row title is a JSON object keyed by language code
								JSONParser parser1 = new JSONParser();
								parser1.reset();
								JSONObject obj = (JSONObject) parser1.parse(temp);

								// Example: title {"en":"Top","default":"Popular"} gives "Top" on
								// an English device and "Popular" on any language the object does
								// not list.
								if (obj.get(Lan) != null) {
									titleTexts[position] = obj.get(Lan).toString();
								} else {
									titleTexts[position] = obj.get("default").toString();
								}

								pendingItems[position] = new ArrayList<VODItem>();
							}

						} else if (tagName.equals("Config")) {

							temp = parser.getAttributeValue(null, "ua");
							if (temp != null && temp.isEmpty() == false) {
								MyApplicationMain.setUserAgent(temp);
							}

							temp = parser.getAttributeValue(null, "ads_url_main");
							if (temp != null) {
								AppSettings.prefsEditor.putString("ads_url_main", temp);
								AppSettings.prefsEditor.commit();
							}

							temp = parser.getAttributeValue(null, "ads_url_text");
							if (temp != null) {
								AppSettings.prefsEditor.putString("ads_url_main_text", temp);
								AppSettings.prefsEditor.commit();
							}

						} else if (tagName.equals("Item")) {
							// Inside HOT, types 0, 1, 2 and 5 become rows and any other type is
							// ignored. Unlike NewMovie and NewSeries, HOT items are not filtered
							// against history.
							if (section.equals("HOT")) {
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));

								if (mType == 0) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									// lock is true only when the attribute is exactly "1"; "0",
									// "true" or any other value gives false.
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									// The comma list gives at most three genres, with missing ones
									// left empty. For example "Drama,Action" gives genre1 "Drama",
									// genre2 "Action" and genre3 "", and any fourth genre is
									// dropped.
									String[] genres = imdbGenre.split(",");

									// year is always passed to setMovieInfo as an empty string;
									// the release attribute goes in separately as imdbRelease.
									String year = "";

									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									// Type 0 rows carry subtitle, urlmap and the rating in the
									// constructor, while types 1 and 2 below pass the name twice
									// together with their own url instead.
									item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
											imdbAverage, 0, false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									hotList.add(item);

								} else if (mType == 1) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");

									String year = "";
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
											false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									hotList.add(item);

								} else if (mType == 2) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");

									String year = "";
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
											false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									hotList.add(item);

								} else if (mType == 5) {
									// Type 5 rows are only built when
									// MyApplicationMain.isIptvFlagSet() is true; otherwise the
									// item is skipped.
									if (MyApplicationMain.isIptvFlagSet()) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										String title = parser.getAttributeValue(null, "title");
										title += "\n";
										String descr = parser.getAttributeValue(null, "descr");
										// The description shown for this row is the title on its
										// own line followed by descr, for example "Live\nEvening
										// news".
										plot = title + descr;

										imdbGenre = parser.getAttributeValue(null, "imdb_genre");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										item = new ListItem(5, file, name, false, "", "", "", "", "", plot, "", 0,
												false);
										item.setMovieInfo("", "", "", "", genre1, genre2, genre3, "");
										hotList.add(item);
									}
								}

							} else if (section.equals("NewMovie")) {
								// NewMovie only takes type 0 here; type 20 entries arrive as
								// ItemAds tags and are handled further down.
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 0) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									// A movie whose file is already in history is left out of the
									// row.
									if (!history.contains(file)) {
										item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
												imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										newMovieList.add(item);
									}

								}
							} else if (section.equals("NewSeries")) {
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								// NewSeries takes types 1 and 2, both into detailList and both
								// filtered by history; type 1 also passes the rating to the
								// constructor while type 2 does not.
								if (mType == 1) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");

									String year = "";
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									if (!history.contains(file)) {
										item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "",
												imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										detailList.add(item);
									}

								} else if (mType == 2) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");

									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									if (!history.contains(file)) {
										item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										detailList.add(item);
									}

								}
							} else if (section.equals("Popular")) {
								// Popular takes types 0, 1 and 2 with no history filter.
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 0) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");

									String year = "";
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
											imdbAverage, 0, false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									extraList.add(item);
								} else if (mType == 1) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
											false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									extraList.add(item);

								} else if (mType == 2) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
											false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									extraList.add(item);

								}
							} else if (section.equals("Recommend")) {
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 0) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									// Recommend filters against historyList, not history, for all
									// three types.
									if (!historyList.contains(file)) {
										item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
												imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										recentList.add(item);
									}

								} else if (mType == 1) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");

									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									if (!historyList.contains(file)) {
										item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										recentList.add(item);
									}

								} else if (mType == 2) {

									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									if (!historyList.contains(file)) {
										item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										recentList.add(item);
									}

								}
							} else if (section.equals("Trend")) {

								// Items in a Trend row numbered 15 or higher are dropped here,
								// since that row has no slot.
								if (position < 15) {

									mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
									// The raw ArrayList cast below lets ListItem objects go into a
									// slot declared as a list of VODItem, so code reading
									// pendingItems must expect ListItem elements.
									if (mType == 0) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										lock = parser.getAttributeValue(null, "lock").equals("1");
										subtitle = parser.getAttributeValue(null, "subtitle");
										urlMap = parser.getAttributeValue(null, "urlmap");
										imdbAverage = parser.getAttributeValue(null, "imdb_average");
										imdbGenre = parser.getAttributeValue(null, "imdb_genre");
										imdbDirector = parser.getAttributeValue(null, "imdb_director");
										imdbActor = parser.getAttributeValue(null, "imdb_actor");
										imdbRelease = parser.getAttributeValue(null, "imdb_release");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										String year = "";
										item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
												imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										((ArrayList) pendingItems[position]).add(item);
									} else if (mType == 1) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										lock = parser.getAttributeValue(null, "lock").equals("1");
										itemUrl = parser.getAttributeValue(null, "url");
										imdbAverage = parser.getAttributeValue(null, "imdb_average");
										imdbGenre = parser.getAttributeValue(null, "imdb_genre");
										imdbDirector = parser.getAttributeValue(null, "imdb_director");
										imdbActor = parser.getAttributeValue(null, "imdb_actor");
										imdbRelease = parser.getAttributeValue(null, "imdb_release");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										String year = "";
										item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										((ArrayList) pendingItems[position]).add(item);
									} else if (mType == 2) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										lock = parser.getAttributeValue(null, "lock").equals("1");
										itemUrl = parser.getAttributeValue(null, "url");
										imdbAverage = parser.getAttributeValue(null, "imdb_average");
										imdbGenre = parser.getAttributeValue(null, "imdb_genre");
										imdbDirector = parser.getAttributeValue(null, "imdb_director");
										imdbActor = parser.getAttributeValue(null, "imdb_actor");
										imdbRelease = parser.getAttributeValue(null, "imdb_release");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										String year = "";
										item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										((ArrayList) pendingItems[position]).add(item);
									}
								}
							}
						} else if (tagName.equals("ItemAds")) {
							// ad entries (type 20) are shown inside the HOT, NewMovie and Trend rows
							if (section.equals("HOT")) {
								// Only type 20 is taken from ItemAds. These rows keep both urlmap
								// and their own url, and go into the same list as ordinary items
								// in document order.
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 20) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");
									itemUrl = parser.getAttributeValue(null, "url");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									String year = "";
									item = new ListItem(20, file, name, lock, subtitle, urlMap, "", itemUrl, "", "",
											imdbAverage, 0, false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									hotList.add(item);
								}
							} else if (section.equals("NewMovie")) {
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 20) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");
									itemUrl = parser.getAttributeValue(null, "url");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									String year = "";
									// Ad rows in NewMovie pass through the same history filter as
									// its movies, while HOT and Trend ad rows do not.
									if (!history.contains(file)) {
										item = new ListItem(20, file, name, lock, subtitle, urlMap, "", itemUrl, "",
												"", imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										newMovieList.add(item);
									}
								}
							} else if (section.equals("Trend")) {
								// Same 15-slot guard as Trend items.
								if (position < 15) {
									mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
									if (mType == 20) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										lock = parser.getAttributeValue(null, "lock").equals("1");
										subtitle = parser.getAttributeValue(null, "subtitle");
										urlMap = parser.getAttributeValue(null, "urlmap");
										imdbAverage = parser.getAttributeValue(null, "imdb_average");
										imdbGenre = parser.getAttributeValue(null, "imdb_genre");
										imdbDirector = parser.getAttributeValue(null, "imdb_director");
										imdbActor = parser.getAttributeValue(null, "imdb_actor");
										imdbRelease = parser.getAttributeValue(null, "imdb_release");
										itemUrl = parser.getAttributeValue(null, "url");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										String year = "";
										item = new ListItem(20, file, name, lock, subtitle, urlMap, "", itemUrl, "",
												"", imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										((ArrayList) pendingItems[position]).add(item);
									}
								}
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// Closing a section tag appends a "more" entry to that section's list,
						// except for HOT.
						tagName = parser.getName();

						if (tagName.equals("HOT")) {
							// the HOT row gets no "more" entry
						} else if (tagName.equals("NewMovie")) {
							// The entry is added only when the section produced at least one row
							// and its url attribute was present and not empty. An empty section
							// therefore gets no lone "more" row.
							if (newMovieList.size() > 0) {

								if (url != null) {
									if (!url.equals("")) {
										// The "more" entry uses the fixed file "__MORE__" and
										// carries the section url. NewMovie, Popular, Recommend
										// and Trend rows use type 8, while NewSeries below uses
										// type 6.
										newMovieList.add(new ListItem(8, "__MORE__", getString(R.string.more),
												false, "", "", getString(R.string._new), url, "",
												getString(R.string.more_hint), "", 0, false));
									}
								}
							}
						} else if (tagName.equals("NewSeries")) {
							if (detailList.size() > 0) {
								if (url != null) {
									if (!url.equals("")) {
										detailList.add(new ListItem(6, "__MORE__", getString(R.string.more), false, "",
												"", getString(R.string._new_series), url, "",
												getString(R.string.more_hint), "", 0, false));
									}
								}
							}

						} else if (tagName.equals("Popular")) {
							if (extraList.size() > 0) {
								if (url != null) {
									if (!url.equals("")) {
										extraList.add(new ListItem(8, "__MORE__", getString(R.string.more), false, "",
												"", getString(R.string.popular), url, "",
												getString(R.string.more_hint), "", 0, false));
									}
								}
							}

						} else if (tagName.equals("Recommend")) {
							if (recentList.size() > 0) {
								if (url != null) {
									if (!url.equals("")) {
										recentList.add(new ListItem(8, "__MORE__", getString(R.string.more), false, "",
												"", getString(R.string.recommend), url, "",
												getString(R.string.more_hint), "", 0, false));
									}
								}
							}
						} else if (tagName.startsWith("Trend")) {

							// position still holds the number from this Trend's start tag, so the
							// entry lands in the same slot whose list was created there.
							if (position < 15) {

								// The list's title is reused as the label of the "more" entry, so
								// the entry carries the row's localized heading.
								if (pendingItems[position].size() > 0) {
									if (url != null) {
										if (!url.equals("")) {
											((ArrayList) pendingItems[position])
													.add(new ListItem(8, "__MORE__", getString(R.string.more), false,
															"", "", titleTexts[position], url, "",
															getString(R.string.more_hint), "", 0, false));
										}
									}
								}
							}

						}
					}
				}

			} catch (Exception e) {

			}

			// The channel feed is fetched whether or not the catalogue parse succeeded.
			String xmlUrl = AppConfig.primaryServerUrl + "/iptv/ATHIPTV_brazil.xml.gz";

			AppSettings iptvService = MyApplicationMain.getIptvService();

			String xmlData1;
			try {
				// The flag is cleared before the fetch, so only something that happens during
				// fetchContent or rewriteApiUrl can turn it on for this run.
				isBrazilLoaded = false;
				xmlData1 = appConfig.fetchContent(xmlUrl);
				xmlData1 = rewriteApiUrl(xmlData1);

				// when the flag is set during the fetch, only the ad entry is read and the database is left as is
				if (isBrazilLoaded) {
					XmlPullParser parser1 = Xml.newPullParser();
					parser1.setInput(new StringReader(xmlData1));

					String section1 = "";
					for (int eventType = parser1.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser1
							.next()) {
						if (eventType == XmlPullParser.START_TAG) {
							String tagName1 = parser1.getName();
							if (tagName1.equals("IPTVList")) {
								section1 = "IPTVList";
							} else if (tagName1.equals("ItemAds") && section1.equals("IPTVList")) {
								// When the flag is set, these fields take the first ItemAds found
								// inside IPTVList, and the return below stops at that entry.
								iptvService.adsInfo.url = parser1.getAttributeValue(null, "url");
								iptvService.adsInfo.genre = parser1.getAttributeValue(null, "genre");
								iptvService.adsInfo.id = parser1.getAttributeValue(null, "id");
								iptvService.adsInfo.num = parser1.getAttributeValue(null, "num");
								iptvService.adsInfo.name = parser1.getAttributeValue(null, "name");

								return null;
							}
						}
					}
					// Without an ItemAds entry the task still returns here, so in this case the
					// database is never touched.
					return null;
				}
			} catch (Exception e) {
				// A failed fetch or parse of the channel feed returns before the transaction, so
				// iptvlist and genreseq keep their previous contents.
				return null;
			}

			// The inner finally always commits and sets dbUpdated, and the outer catch swallows
			// any exception. If an item breaks the parse, the deletes and the rows inserted before
			// it are therefore committed, and the tables are left partly filled.
			try {
				try {
					// The deletes and all inserts run inside one transaction, which speeds up the
					// many single-row statements and makes them visible together at COMMIT.
					AppSettings.database.execSQL("BEGIN TRANSACTION;");

					// Both tables are emptied before the refill, so channels or genres missing
					// from the new feed disappear.
					AppSettings.database.execSQL("delete from iptvlist");
					AppSettings.database.execSQL("delete from genreseq");

					XmlPullParser parser2 = Xml.newPullParser();
					parser2.setInput(new StringReader(xmlData1));

					String section2 = null;

					// Raw, unescaped genre names seen in IPTVList items. A GenreSeq entry is only
					// stored for a name in this list, so the feed must list IPTVList items before
					// GenreSeq for any order to be kept.
					ArrayList<String> genreNames = new ArrayList<String>();

					for (int eventType = parser2.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser2
							.next()) {
						if (eventType == XmlPullParser.START_TAG) {
							String tagName2 = parser2.getName();

							// section2 decides how a later Item is read; an Item before any of
							// these tags finds section2 still null.
							if (tagName2.equals("IPTVList")) {
								section2 = "IPTVList";
							} else if (tagName2.equals("Info")) {
								section2 = "Info";
								// When Info carries ts, it is passed to iptvService.setTimestamp.
								String ts = parser2.getAttributeValue(null, "ts");
								if (ts != null)
									iptvService.setTimestamp(ts);
							} else if (tagName2.equals("GenreSeq")) {
								section2 = "GenreSeq";
							} else if (tagName2.equals("Item")) {
								// The pb, num, ts_duration and ts_count attributes are required: a
								// missing one or a non-number throws and ends the refill at this
								// item.
								if (section2.equals("IPTVList")) {
									String id = parser2.getAttributeValue(null, "id");
									String genre1 = parser2.getAttributeValue(null, "genre");
									String title = parser2.getAttributeValue(null, "name");
									String url = parser2.getAttributeValue(null, "url");
									String pg = parser2.getAttributeValue(null, "pg");
									String q = parser2.getAttributeValue(null, "q");
									String snap = parser2.getAttributeValue(null, "snap");
									String category = parser2.getAttributeValue(null, "cat");
									String sPlayback = parser2.getAttributeValue(null, "pb");
									// Only "1" gives playback 1; every other value gives 0.
									int ipPlayback = sPlayback.equals("1") ? 1 : 0;
									String sc = parser2.getAttributeValue(null, "sc");
									int num = Integer.parseInt(parser2.getAttributeValue(null, "num"));
									int ts_duration = Integer
											.parseInt(parser2.getAttributeValue(null, "ts_duration"));
									int ts_count = Integer.parseInt(parser2.getAttributeValue(null, "ts_count"));

									// pg and q go into the SQL unquoted, so they must be numbers
									// or absent; absent gives NULL, and text such as "high" throws
									// and ends the refill.
									pg = sqlNumber(pg);
									q = sqlNumber(q);

									// sqlEscapeString wraps each value in single quotes and
									// doubles any quote inside, so a title such as O'Brien becomes
									// 'O''Brien'.
									category = DatabaseUtils.sqlEscapeString(category);
									sc = DatabaseUtils.sqlEscapeString(sc);
									String[] genreList = genre1.split(",");
									snap = DatabaseUtils.sqlEscapeString(snap);
									id = DatabaseUtils.sqlEscapeString(id);
									title = DatabaseUtils.sqlEscapeString(title);
									// String.valueOf turns a missing url into the text "null", so
									// it is stored as a quoted string rather than SQL NULL.
									url = DatabaseUtils.sqlEscapeString(String.valueOf(url));

									// The item's genre list is split on commas, and one iptvlist
									// row and one genreseq row are written per genre. For example,
									// genre "News,Sports" stores the channel twice, once under
									// each genre.
									for (int j = 0; j < genreList.length; j++) {
										String genre2 = DatabaseUtils.sqlEscapeString(genreList[j]);
										AppSettings.database.execSQL(
												"insert into iptvlist(mid,genre,title,url,pglock,quality,snap,category,playback,sc,num,ts_duration,ts_count) values("
														+ id + "," + genre2 + "," + title + "," + url + "," + pg + ","
														+ q + "," + snap + "," + category + "," + ipPlayback + "," + sc
														+ "," + num + "," + ts_duration + "," + ts_count + ")");
										// This genreseq row has no seq. An INSERT OR REPLACE only
										// replaces an existing row when the table's key conflicts,
										// and a later GenreSeq entry for the same genre can then
										// add the order.
										AppSettings.database.execSQL(
												"insert or replace into genreseq(genre,category,pglock) values("
														+ genre2 + "," + category + "," + pg + ")");
										// The raw name is kept rather than the escaped genre2,
										// because GenreSeq names are compared before escaping.
										if (genreNames.contains(genreList[j]) == false) {
											genreNames.add(genreList[j]);
										}
									}

								} else if (section2.equals("GenreSeq")) {
									String genre = parser2.getAttributeValue(null, "name");
									String seq = parser2.getAttributeValue(null, "seq");
									String sc = parser2.getAttributeValue(null, "cat");
									// A missing pg defaults to "0", while seq has no default, so a
									// GenreSeq entry without seq stores NULL through sqlNumber.
									String pg = parser2.getAttributeValue(null, "pg") != null
											? parser2.getAttributeValue(null, "pg")
											: "0";
									sc = DatabaseUtils.sqlEscapeString(sc);
									seq = sqlNumber(seq);
									pg = sqlNumber(pg);

									// The lookup uses the raw name, so escaping has to come after
									// the check; GenreSeq entries for genres with no channel are
									// dropped.
									if (genreNames.contains(genre)) {
										genre = DatabaseUtils.sqlEscapeString(genre);

										AppSettings.database
												.execSQL("insert or replace into genreseq(genre,seq,category,pglock) values("
														+ genre + "," + seq + "," + sc + "," + pg + ");");
									}
								}
							} else if (tagName2.equals("ItemAds") && section2.equals("IPTVList")) {
								// When the transaction path runs, each ItemAds inside IPTVList
								// overwrites these fields, so the last one in the feed wins.
								iptvService.adsInfo.url = parser2.getAttributeValue(null, "url");
								iptvService.adsInfo.genre = parser2.getAttributeValue(null, "genre");
								iptvService.adsInfo.id = parser2.getAttributeValue(null, "id");
								iptvService.adsInfo.num = parser2.getAttributeValue(null, "num");
								iptvService.adsInfo.name = parser2.getAttributeValue(null, "name");

							}

						}

					}

				} finally {
					// COMMIT runs even after an exception, which closes the transaction opened
					// above instead of leaving it open on the shared database.
					AppSettings.database.execSQL("COMMIT;");
					dbUpdated = true;
				}
			} catch (Exception e) {

			}

			// Every path returns null, so the result passed on to onPostExecute carries no data;
			// callers must read the lists and database instead.
			return null;
		}
	}

}
