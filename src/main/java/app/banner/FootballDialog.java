/*
 * Shows a football schedule dialog with a list of days and the matches of the chosen day, read
 * from the soccertv table of the activity's soccer database. Picking or clicking a day sets a
 * one-day window in epoch seconds and posts refreshTask on the shared handler. The task takes the
 * data lock, loads the window's matches, marks those found in the reservation table, and hands the
 * list to the match adapter. Clicking a match more than five minutes away toggles its reservation;
 * otherwise it plays the channel through the host activity. Showing the dialog rebuilds eleven
 * days around today and starts a refresh, and dismissing it cancels pending refreshes and empties
 * the list.
 */
package app.banner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.iptv.ChannelItem;
import app.ui2.DateAdapter;
import app.ui2.SoccerChannelAdapter;

import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.widget.MyListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FootballDialog extends Dialog
{
    public interface DialogHost
    {

    }

    /**
     * Held weakly so the dialog does not keep the activity alive; every use dereferences it with
     * get().
     */
    private WeakReference<PlayActivity> activityRef;

    MyListView dateList, matchList;
    public DateAdapter dateAdapter;
    SoccerChannelAdapter matchAdapter;
    ArrayList<Long> dates;
    ArrayList<ChannelItem> matches;
    /**
     * Day window for the query, in epoch seconds, half-open: rows match when windowStart <= start
     * < windowEnd. The date listeners and onShow set it before posting refreshTask.
     */
    long windowStart = 0;
    long windowEnd = 0;

    /**
     * The Handler binds to the looper of the thread that builds the dialog; refreshTask runs there
     * and touches views directly.
     */
    Handler handler = new Handler();
    /**
     * Reloads the matches of the current window. It proceeds only when the data lock is taken;
     * otherwise it shows the loading view and reposts itself every 3000 ms while the dialog is
     * showing.
     */
    Runnable refreshTask = new Runnable()
    {
        // Scratch list reused across runs: filled in the try block, copied into matches in
        // finally, then cleared.
        ArrayList<ChannelItem> items = new ArrayList<>();

        @Override
        public void run()
        {
            if (activityRef.get().authManager.tryLockData(100)) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.listViewMatch).setVisibility(View.VISIBLE);
            } else {
                // database is busy: show the loading view and retry later
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                findViewById(R.id.listViewMatch).setVisibility(View.GONE);
                // Removing first keeps at most one pending retry even if several refreshes were
                // queued.
                handler.removeCallbacks(refreshTask);
                if(isShowing())
                    handler.postDelayed(refreshTask,3000);
                return;
            }
            // Stays -1 if no row has started yet; the finally block then selects the first match.
            int selectedPos = -1;
            // Epoch seconds, the same unit as the start column and the window bounds.
            long nowtime = System.currentTimeMillis()/1000;
            Cursor cursor = null;
            try {
                items.clear();
                // The window bounds are longs set in this class, so they are concatenated straight
                // into the SQL. Ascending order lets selectedPos end on the latest match that has
                // begun.
                cursor = activityRef.get().authManager.soccerDb.rawQuery("select * from soccertv where "+windowStart+"<=start and start<"+windowEnd+" order by start asc",null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    String country = cursor.getString(cursor.getColumnIndex("country"));
                    String competition = cursor.getString(cursor.getColumnIndex("competition"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    long start = cursor.getLong(cursor.getColumnIndex("start"));
                    long start_epg = cursor.getLong(cursor.getColumnIndex("start_epg"));
                    long stop_epg = cursor.getLong(cursor.getColumnIndex("stop_epg"));
                    String chid = cursor.getString(cursor.getColumnIndex("chid"));
                    String chname = cursor.getString(cursor.getColumnIndex("chname"));
                    int chnum = cursor.getInt(cursor.getColumnIndex("chnum"));
                    String competition_icon = cursor.getString(cursor.getColumnIndex("competition_icon"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    int dbId = cursor.getInt(cursor.getColumnIndex("db_id"));

                    // Reservations are keyed by channel id and this start time, which is the EPG
                    // start whenever that is nonzero.
                    long starttime = start;
                    if(start_epg != 0)
                        starttime = start_epg;
                    boolean isReserved = false;
                    Cursor reserved = null;
                    try {
                        // chid is a string from the database, so it is escaped and quoted before
                        // going into the query.
                        String str = DatabaseUtils.sqlEscapeString(chid);
                        String query = "select starttime from reservation where chid="+str+" and starttime="+starttime;
                        reserved = activityRef.get().authManager.prefDb.rawQuery(query,null);
                        isReserved = reserved.getCount()>0;
                    }
                    catch (Exception ex) {
                        // a failed lookup counts as not reserved
                    }
                    finally {
                        if(reserved != null)
                            reserved.close();
                    }
                    items.add(new ChannelItem(country,competition,title,start,start_epg,stop_epg,chid,chname,chnum,competition_icon,url,dbId,isReserved));
                    // Rows come ascending by start, so after the loop selectedPos points at the
                    // last match already begun, e.g. starts 100, 200, 300 with now 250 give
                    // position 1.
                    if(start < nowtime)
                    {
                        selectedPos = items.size()-1;
                    }
                    cursor.moveToNext();
                }
            }
            catch (Exception ex) {
            }
            finally {
                // The lock was taken above, so it is released here even when the query throws; the
                // list is still published, possibly partial or empty.
                activityRef.get().authManager.unlockData();
                if(cursor !=null)
                    cursor.close();
                matches.clear();
                matches.addAll(items);
                matchAdapter.notifyDataSetChanged();
                // An empty list leaves the selection as it was.
                if(matches.size() > 0)
                {
                    if(selectedPos >= 0 && selectedPos < matches.size()) {
                        matchList.setSelectedPos(selectedPos);
                        matchList.setSelection(selectedPos);
                    }
                    else
                    {
                        matchList.setSelectedPos(0);
                        matchList.setSelection(0);
                    }
                }
                items.clear();
            }
        }
    };

    public FootballDialog(PlayActivity paramActivity, DialogHost dialoghost)
    {
        super(paramActivity, R.style.MyDialog);
        activityRef = new WeakReference<PlayActivity>(paramActivity);
    }

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(R.layout.dialog_football);

        // Both lists start empty; onShow fills dates and refreshTask fills matches, each followed
        // by notifyDataSetChanged.
        dates = new ArrayList<>();
        dateList = (MyListView)findViewById(R.id.listViewEpgDate);
        dateAdapter = new DateAdapter(activityRef.get(), dates);
        dateList.setAdapter(dateAdapter);

        matchList = (MyListView)findViewById(R.id.listViewMatch);
        matches = new ArrayList<>();
        matchAdapter = new SoccerChannelAdapter(activityRef.get(), matches);
        matchList.setAdapter(matchAdapter);

        // A selection change alone reloads the matches, so moving through the days updates the
        // list without a click.
        dateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dateList.setSelectedPos(position);
                dateList.setSelectedView(view);

                windowStart = dates.get(position);
                // One day in seconds, e.g. a day starting at 1000 gives a window ending at 87400.
                windowEnd = windowStart+24*60*60;
                // Dropping a pending run first means quick moves through several days end in one
                // reload for the last day.
                handler.removeCallbacks(refreshTask);
                handler.post(refreshTask);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dateList.setSelectedPos(position);
                dateList.setSelectedView(view);
                windowStart = dates.get(position);
                windowEnd = windowStart+24*60*60;
                handler.removeCallbacks(refreshTask);
                handler.post(refreshTask);
            }
        });

        matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChannelItem channelItem = matches.get(position);
                // Rows with an empty stream URL cannot be watched and only get a toast.
                if(!channelItem.getStreamUrl().equals("")) {
                    long curNow = System.currentTimeMillis() / 1000;
                    long start = channelItem.getStartTime();
                    long stop = channelItem.getDuration();
                    long start_epg = channelItem.getEndTime();

                    // The EPG start, when set, is used as the start, and a missing stop is taken as two
                    // hours later, e.g. start 1000 gives stop 8200.
                    if(start_epg != 0)
                        start = start_epg;
                    if(stop==0)
                        stop = start+2*60*60;
                    // Matches starting more than five minutes from now toggle a reservation;
                    // anything sooner or already running is played. With now 10000, start 10400
                    // toggles and start 10200 plays.
                    if (start > curNow + 5 * 60) {
                        // Selected means currently reserved: clearing it deletes the reservation,
                        // setting it inserts one.
                        if (channelItem.isSelected()) {
                            channelItem.setSelected(false);
                            String str = DatabaseUtils.sqlEscapeString(channelItem.getStreamUrl());
                            // Deletes by the same chid and start pair used by the insert below, so
                            // both branches must build that pair the same way.
                            activityRef.get().authManager.prefDb.execSQL("delete from reservation where chid=" + str + " and starttime=" + start);
                        } else {
                            channelItem.setSelected(true);
                            String chid = DatabaseUtils.sqlEscapeString(channelItem.getStreamUrl());
                            String title = DatabaseUtils.sqlEscapeString(channelItem.getChannelId());
                            String eventTitle = DatabaseUtils.sqlEscapeString(channelItem.getChannelName());
                            int channelNum = channelItem.getQuality();
                            int sid = channelItem.parseSegmentNumber();
                            // Stores type 0 with the computed start and stop; the string values
                            // were escaped above and the numbers are concatenated.
                            activityRef.get().authManager.prefDb.execSQL("insert or replace into reservation(type, chid, title, sid, num, starttime, endtime,eventTitle) " + "values(" + 0 + "," + chid + "," + title + "," + sid + "," + channelNum + "," + start + "," + stop + "," + eventTitle + ");");
                            Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.reservation) + " : " + channelItem.getChannelId(), Toast.LENGTH_SHORT).show();
                        }

                        matchAdapter.notifyDataSetChanged();
                        activityRef.get().updateReservations();
                    } else {
                        // playingDbId holds the playing item's order as a string; clicking the
                        // match already playing just closes the dialog.
                        if (activityRef.get().playingDbId.equals("" + channelItem.getOrder())) {
                            dismiss();
                        } else {
                            activityRef.get().stopPlayback();
                            activityRef.get().playChannel(channelItem.getUrl(), channelItem.getStreamUrl(), channelItem.getChannelId());
                            // Recorded after playChannel so the next click on the same match
                            // closes the dialog instead of restarting playback.
                            activityRef.get().playingDbId = "" + channelItem.getOrder();
                            Toast.makeText(activityRef.get(), channelItem.getChannelId(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }else
                {
                    Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.can_not_watch), Toast.LENGTH_SHORT).show();
                }
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    // Builds today's local midnight: the date parts come from the default time
                    // zone, and the "z" formatter, also in the default zone, supplies its name, so
                    // the parsed string means midnight in that zone.
                    Date currentDate = new Date(System.currentTimeMillis());
                    int year = 1900+currentDate.getYear();
                    int month = 1+currentDate.getMonth();
                    int d = currentDate.getDate();
                    Date GMTDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault()).getTime();

                    SimpleDateFormat formatter = new SimpleDateFormat("z", Locale.getDefault() );
                    String localTime = formatter.format(GMTDate);
                    String time = month+" "+d+"  "+year+" "+"00:00:00 "+localTime;
                    SimpleDateFormat formatter2 = new SimpleDateFormat ("MM dd yyyy HH:mm:ss zzz");
                    Date currentLocalTime = formatter2.parse(time);
                    // Epoch seconds of today's midnight, the base for every entry in dates.
                    long newTime = currentLocalTime.getTime()/1000;

                    int current_date = 0;
                    dates.clear();
                    // Eleven days, three before today through seven after, so today lands at index
                    // 3.
                    for(int iter = -3; iter <= 7; iter++) {
                        dates.add(newTime+iter*24*60*60);
                        if(iter==0)
                            current_date = dates.size()-1;
                    }
                    dateAdapter.notifyDataSetChanged();
                    windowStart = dates.get(current_date);
                    windowEnd = windowStart+24*60*60;
                    dateList.setSelectedPos(current_date);
                    dateList.setSelection(current_date);
                }catch (Exception ex) {}

                // Focus starts on the day list so key navigation moves through the days first.
                dateList.requestFocus();
                handler.removeCallbacks(refreshTask);
                handler.post(refreshTask);
            }
        });
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // Cancels a pending refresh or retry so no reload runs after the dialog closes.
                handler.removeCallbacks(refreshTask);

                matches.clear();
                // Both the backing list and the adapter are cleared so the next show starts from
                // an empty match list.
                matchAdapter.clear();
                matchAdapter.notifyDataSetChanged();
            }
        });
    }
}
