/*
 * Displays one EPG programme per row with its time and title, highlighting programmes that carry a
 * label and marking favourites. Times use "HH:mm" or "h:mm aaa" depending on the device's 24-hour
 * setting, which is read again on every getView. For labelled rows, the hosting PlayActivity's
 * current EPG id and keyword decide whether the play mark appears. For that reason the context
 * must be a PlayActivity.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import app.iptv.ProgramEntry;

public class EpgListAdapter extends ArrayAdapter<ProgramEntry> {
    private final Context context;
    private final ArrayList<ProgramEntry> programs;
    /**
     * Replaced on every getView and handed to the programme, which formats its own time with it.
     */
    SimpleDateFormat timeFormat;

    public EpgListAdapter(Context context, ArrayList<ProgramEntry> programs) {
        super(context, R.layout.chlistepg_item, programs);
        this.context = context;
        this.programs = programs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(IptvAuthManager.isDarkTheme() ? R.layout.chlistepg_item_dark : R.layout.chlistepg_item, parent, false);

        // Checking the setting per row means a change to the device's 24-hour preference shows up
        // on the next row drawn.
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("h:mm aaa");
        }
        timeFormat.setTimeZone(TimeZone.getDefault());

        // 3. Get icon, text views from the rowView
        TextView timeView = (TextView) rowView.findViewById(R.id.item_time);
        TextView titleView = (TextView) rowView.findViewById(R.id.item_title);

        // 4. Set the text for textView
        timeView.setText(programs.get(position).formatTimestamp(timeFormat));
        titleView.setText(programs.get(position).getTitle());

        // 5. Here set sepcials when it is Event
        if (programs.get(position).hasLabel()) {
            // Labelled programmes get the same highlight colour on both time and title.
            timeView.setTextColor(Color.parseColor("#e11a70"));
            titleView.setTextColor(Color.parseColor("#e11a70"));
            // The play mark shows when the activity has a non-empty current EPG id that this
            // programme matches, or when it matches the current keyword; the empty-id test keeps
            // matchesEpgId from being asked about an empty id. Unlabelled rows leave ivPlay as the
            // layout defines it.
            if ((!((PlayActivity)context).getCurrentEpgId().equals("") && programs.get(position).matchesEpgId(((PlayActivity)context).getCurrentEpgId()))
                || programs.get(position).matchesKeyword(((PlayActivity)context).getCurrentKeyword())) rowView.findViewById(R.id.ivPlay).setVisibility(View.VISIBLE);
            else rowView.findViewById(R.id.ivPlay).setVisibility(View.GONE);

        }

        // 6. Watching mark
        if (programs.get(position).isFavorite()) rowView.findViewById(R.id.ivAlarmWatching).setVisibility(View.VISIBLE);
        else rowView.findViewById(R.id.ivAlarmWatching).setVisibility(View.GONE);

        // The parent list is made focusable again each time a row is built.
        parent.setFocusable(true);

        return rowView;
    }
}
