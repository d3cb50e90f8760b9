/*
 * Runs the activity that receives download callbacks, plus an inner background task that turns a
 * configured channel-list value into browsable rows. ChannelBuffer shows the progress bar on the
 * UI thread. It then passes its input through appConfig.decodeValue and rewriteApiUrl and parses
 * the resulting string itself as XML with a pull parser. Items under GenreNew, GenreAll and
 * GenrePopular go into three lists owned by the task, while each other Genre-prefixed section
 * fills one slot of the activity's shared bufferedItems array, in document order. When a section
 * closes and it produced items, a trailing "more" row carrying that section's url is appended.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import app.iptv.model.CacheEntry;
import app.iptv.model.ListItem;
import org.xmlpull.v1.XmlPullParser;

/**
 * Registered as a DownloadService.DownloadListener, so download events are delivered to this
 * activity alongside the channel parsing done by ChannelBuffer.
 */
public class MainActivity extends Activity implements DownloadService.DownloadListener {
  private Context appContext;
  private MainActivity activity;
  /**
   * Read by ChannelBuffer to run its input through decodeValue, so it must be assigned before the
   * task is executed.
   */
  public AppConfig appConfig; // app configuration

  RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  
  MyListView listView;
  private ProgressBar progressBar;

  /**
   * Not read or written by the shown code.
   */
  boolean stateFlag = false;
  ArrayList<String> stringEntries = new ArrayList<String>();
  /**
   * Emptied at the start of every ChannelBuffer run, so its contents never outlive one parse.
   */
  ArrayList<String> fileNames = new ArrayList<String>();
  /**
   * Cleared by ChannelBuffer without being assigned here, so it must be created before the task
   * runs or the clear throws and parsing ends at once.
   */
  ArrayList<String> downloadIds;
  /**
   * Same precondition as downloadIds: it must be non-null before ChannelBuffer executes, because
   * the task clears it first.
   */
  ArrayList<String> allItemIds;
  /**
   * One list per ordinary genre section, indexed by the genre's position among those sections. The
   * array needs at least 30 slots, and the task fills slots lazily, reusing and clearing any list
   * left from an earlier run.
   */
  ArrayList<VODItem>[] bufferedItems;
  
  /**
   * Background loader whose doInBackground always returns null. Its results are the item lists it
   * fills as a side effect, so whatever consumes them must read the fields rather than the return
   * value.
   */
  class ChannelBuffer extends AsyncTask<String, Void, ArrayList<CacheEntry>>
  {
    /**
     * Items from the GenreNew section, followed by at most one "more" row. These are fresh per
     * task instance, so each new ChannelBuffer starts empty.
     */
    ArrayList<ListItem> firstItems = new ArrayList<ListItem>();
    ArrayList<ListItem> allItems = new ArrayList<ListItem>();
    ArrayList<ListItem> popularItems = new ArrayList<ListItem>();

    /**
     * Display names for the ordinary genre sections, parallel to bufferedItems. The fixed size of
     * 30 matches the iGenre < 30 guards in the parser.
     */
    String genreNames[] = new String[30];
    /**
     * Per-genre layout flag, true only when the section's view attribute is exactly "big". Set to
     * false first, so a missing or other value yields false.
     */
    boolean genreBigView[] = new boolean[30];

    @Override
    protected ArrayList<CacheEntry> doInBackground(String... params) {
      // Only the first argument is used; any further params are ignored.
      String urlXml = params[0];
      
      // Views may only be touched on the UI thread, so showing the progress bar from this
      // background method goes through runOnUiThread. The bar may therefore appear slightly after
      // parsing has started.
      MainActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setVisibility(View.VISIBLE);
        }
      });

      // Any exception in this block, such as a missing attribute or a non-numeric type, is
      // swallowed. The loop stops where it failed, and the lists keep whatever rows were added
      // before that point.
      try {
        urlXml = appConfig.decodeValue(urlXml);
        // The string produced here is the XML document itself; it is read through a StringReader,
        // not fetched as a location.
        String sXml = rewriteApiUrl(urlXml);

        // These three shared lists are reset before parsing, so a run that throws midway still
        // leaves them empty rather than stale.
        fileNames.clear();
        
        downloadIds.clear();

        allItemIds.clear();

        // Two-letter language code of the device locale, used as the attribute name for localized
        // genre titles. For example, on a German device a Genre tag's "de" attribute is read, and
        // "en" is used when that is absent.
        String sLang = Locale.getDefault().getLanguage();
        
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(sXml));

        // Holds the type of the most recent Item across sections. It is not reset per section, so
        // it also decides which "more" row type a closing tag produces.
        int view = -1;
        int eventType = parser.getEventType();
        // Counts ordinary genre sections that have closed; it is the slot in bufferedItems and
        // genreNames for the section currently being read.
        int iGenre = 0;
        // Tracks which section the current Item belongs to. It stays null until the first
        // Genre-prefixed start tag is seen.
        String sType = null;
        // Url of the most recently opened section. It is shared by all section kinds and used
        // again when that section's end tag emits its "more" row.
        String sUrl = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {

          if (eventType == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            // The three special sections are matched by exact name before the generic
            // startsWith("Genre") test. Reordering these branches would route them into the
            // numbered genre path.
            if (tag.equals("GenreNew")) {
              // New releases
              sUrl = parser.getAttributeValue(null, "url");
              sType = "GenreNew";
            } else if (tag.equals("GenreAll")) {
              // All movies
              sUrl = parser.getAttributeValue(null, "url");
              sType = "GenreAll";
            }
            else if (tag.equals("GenrePopular")) {
              // Popular movies
              sUrl = parser.getAttributeValue(null, "url");
              sType = "GenrePopular";
            } else if (tag.startsWith("Genre")) { // genres
              // Sections beyond the thirtieth do not record a name, url or list, because the
              // arrays hold only 30 entries.
              if (iGenre < 30) {
                sUrl = parser.getAttributeValue(null, "url");
                if (parser.getAttributeValue(null, sLang) != null) // by language
                  genreNames[iGenre] = parser.getAttributeValue(null, sLang);
                else
                  genreNames[iGenre] = parser.getAttributeValue(null, "en"); // by default
                genreBigView[iGenre] = false;
                if (parser.getAttributeValue(null, "view") != null) {
                  // Only the exact value "big" sets the flag, with a case-sensitive comparison.
                  if (parser.getAttributeValue(null, "view").equals("big"))
                    genreBigView[iGenre] = true;
                }
                // The list for this slot is created on first use and otherwise cleared. A re-run
                // of the task therefore replaces a genre's rows instead of appending to them.
                if (bufferedItems[iGenre] == null) bufferedItems[iGenre] = new ArrayList<VODItem>();
                bufferedItems[iGenre].clear();
                sType = "Genre";
              }
            } else if (tag.equals("Item")) {
              // The type attribute picks the row layout. Within the three special sections only
              // types 1 and 2 create rows; any other number is parsed and silently skipped.
              if (sType.equals("GenreNew")) {
                view = Integer.parseInt(parser.getAttributeValue(null, "type"));
                if (view == 1) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  // A lock value of "1" marks the item locked; any other value is treated as
                  // unlocked.
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");

                  // Splits the comma-separated genre list and keeps at most three entries, padding
                  // with empty strings. For example, "Drama,Comedy" gives "Drama", "Comedy" and
                  // ""; an empty attribute gives a single "" plus two more blanks.
                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  // Type-1 rows pass the name attribute in both image positions and the url
                  // attribute as title. The new flag is always false here, unlike the other
                  // sections, which read a "new" attribute.
                  ListItem item = new ListItem(1, file, img, locked, "", "", img, title, "", "", imdb_average, 0, false);
                  // Repeats imdb_average in the details so both the row constructor and the
                  // details block carry the rating.
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  firstItems.add(item);
                } else if (view == 2) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(2, file, img, locked, "", "", img, title, "", "", imdb_average, 0, false);
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  firstItems.add(item);
                }
              } else if (sType.equals("GenreAll")) {
                // Same layout rules as the GenreNew branch, but items land in allItems and also
                // honour the "new" attribute.
                view = Integer.parseInt(parser.getAttributeValue(null, "type"));
                if (view == 1) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  // A "new" value of "1" flags the row as new; any other value gives false.
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(1, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  allItems.add(item);
                } else if (view == 2) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(2, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  allItems.add(item);
                }
              } else if (sType.equals("GenrePopular")) {
                // Identical parsing to the GenreAll branch, with rows going into popularItems.
                view = Integer.parseInt(parser.getAttributeValue(null, "type"));
                if (view == 1) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(1, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  popularItems.add(item);
                } else if (view == 2) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(2, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  popularItems.add(item);
                }
              } else if (sType.equals("Genre")) {
                // Ordinary genre sections also accept type 0, which has its own field set. Rows go
                // into this section's bufferedItems slot.
                view = Integer.parseInt(parser.getAttributeValue(null, "type"));
                
                // Type-0 rows carry subtitle and urlmap in the fifth and sixth constructor
                // positions and leave the image and title positions empty.
                if (view == 0) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  parser.getAttributeValue(null, "url");
                  String sub = parser.getAttributeValue(null, "subtitle");
                  String urltmp = parser.getAttributeValue(null, "urlmap");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(0, file, img, locked, sub, urltmp, "", "", "", "", imdb_average, 0, isNew);
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  ((ArrayList) bufferedItems[iGenre]).add(item);
                } else if (view == 1) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  // Type-1 genre rows follow the same constructor layout as type-1 rows in the
                  // special sections, with the isNew flag read from the item.
                  ListItem item = new ListItem(1, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  ((ArrayList) bufferedItems[iGenre]).add(item);
                } else if (view == 2) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  // Type-2 rows differ from type-1 only in the first constructor argument.
                  ListItem item = new ListItem(2, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setDetails("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  ((ArrayList) bufferedItems[iGenre]).add(item);
                }
              }
            }
          } else if (eventType == XmlPullParser.END_TAG) {
            // End tags are matched in the same order as start tags, so the three special sections
            // are handled before the generic genre branch.
            String tag = parser.getName();
            // a closing genre tag appends a "more" entry pointing at the genre's url
            if (tag.equals("GenreNew")) {
              // A "more" row is added only when the section produced at least one item and its url
              // is non-empty. Its type is 6 if the last Item was type 1, and 7 otherwise. For
              // example, a last item of type 2, type 0, or no item at all (view still -1) all give
              // 7.
              if (firstItems.size() > 0 && sUrl != null && !sUrl.equals(""))
              {
                firstItems.add(new ListItem(view == 1 ? 6 : 7, 
                "__MORE__", getString(R.string.more), false, "", "",
                getString(R.string._new), sUrl, "", getString(R.string.more_hint), "", 0, false));
              }
            }
            else if (tag.equals("GenreAll")) {
              if (allItems.size() > 0 && sUrl != null && !sUrl.equals(""))
              {
                allItems.add(new ListItem(view == 1 ? 6 : 7, 
                "__MORE__", getString(R.string.more), false, "", "",
                getString(R.string.all), sUrl, "", getString(R.string.more_hint), "", 0, false));              
              }
            }
            else if (tag.equals("GenrePopular")) {
              if (popularItems.size() > 0 && sUrl != null && !sUrl.equals(""))
              {
                popularItems.add(new ListItem(view == 1 ? 6 : 7, 
                "__MORE__", getString(R.string.more), false, "", "",
                getString(R.string.popular), sUrl, "", getString(R.string.more_hint), "", 0, false));              
              }
            }
            else if (tag.startsWith("Genre")) {
              // The counter advances only on closing ordinary genre tags within the first 30. The
              // next genre start tag then writes into a fresh slot, and the special sections never
              // consume one.
              if (iGenre < 30) {
                // Uses the genre's own display name as the label of its "more" row, so the row
                // shows which section it continues.
                if (bufferedItems[iGenre].size() > 0 && sUrl != null && !sUrl.equals(""))
                {
                  ((ArrayList) bufferedItems[iGenre]).add(new ListItem(view == 1 ? 6 : 7, 
                  "__MORE__", getString(R.string.more), false, "", "",
                  genreNames[iGenre], sUrl, "", getString(R.string.more_hint), "", 0, false));
                }
                iGenre++;
              }
            }
          }
          // Advancing happens after handling each event, so the END_DOCUMENT check at the loop
          // head stops parsing once the whole string is consumed.
          eventType = parser.next();
        }
        
      } catch (Exception e) {
      }

      // Null is returned both after a full parse and after an exception, so callers cannot tell
      // the two apart from this value.
      return null;
    }
    
    /**
     * Runs on the UI thread when the task is cancelled, so the progress bar can be hidden directly
     * without runOnUiThread.
     */
    @Override
    protected void onCancelled (ArrayList<CacheEntry> result) {
      super.onCancelled();
      progressBar.setVisibility(View.INVISIBLE);
    }
  }
  
 
}
