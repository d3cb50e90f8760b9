/*
 * Renders day start times, given in epoch seconds, as rows of a date list. The row whose 24-hour
 * span contains the current time shows only the localized "today" text. Every other row shows the
 * weekday abbreviation, the day of the month and the month abbreviation. These come from three
 * formatters built once in the constructor and set to the device's default time zone.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class DateAdapter extends ArrayAdapter<Long> {
    /**
     * Built once and reused on every getView; SimpleDateFormat keeps internal state, so these are
     * used only from the thread calling getView.
     */
    SimpleDateFormat dayFormat, dayNumberFormat, monthFormat;
    private final Context context;
    private final ArrayList<Long> dates;

    public DateAdapter(Context context, ArrayList<Long> dates) {
        super(context, R.layout.dialog_channellist_epgdate_dark, dates);
        this.context = context;
        this.dates = dates;
        dayFormat = new SimpleDateFormat("EEE");
        dayFormat.setTimeZone(TimeZone.getDefault());
        dayNumberFormat = new SimpleDateFormat("d");
        dayNumberFormat.setTimeZone(TimeZone.getDefault());
        monthFormat = new SimpleDateFormat("MMM");
        monthFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(IptvAuthManager.isDarkTheme() ? R.layout.dialog_channellist_epgdate_dark : R.layout.dialog_channellist_epgdate_dark, parent, false);
        // Dates are compared in seconds over the half-open span [start, start+86400): a row value
        // of 86400 counts as today for now from 86400 through 172799.
        long now = (System.currentTimeMillis() / 1000);

        // 3. Get text views from the rowView
        if (dates.get(position) <= now && now < dates.get(position) + (24 * 3600)) {
            ((TextView) rowView.findViewById(R.id.tvDate2)).setText(context.getString(R.string.today));
            // In the today row the weekday line is removed, and tvDate3 keeps whatever text the
            // layout gives it.
            rowView.findViewById(R.id.tvDate1).setVisibility(View.GONE);
        } else {
            // Date takes milliseconds, so the stored seconds are multiplied by 1000.
            Date date = new Date(dates.get(position) * 1000);

            ((TextView) rowView.findViewById(R.id.tvDate1)).setText(dayFormat.format(date));
            ((TextView) rowView.findViewById(R.id.tvDate2)).setText(dayNumberFormat.format(date));
            ((TextView) rowView.findViewById(R.id.tvDate3)).setText(monthFormat.format(date));
        }

        return rowView;
    }
}
