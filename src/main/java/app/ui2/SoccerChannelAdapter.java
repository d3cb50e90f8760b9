package app.ui2;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import app.iptv.ChannelItem;

/**
 * Builds one row per scheduled match. Each row shows a channel icon and a competition icon from
 * the primary or backup server, a start time or time range formatted in the device's 12- or
 * 24-hour style, and a live marker when the current time falls inside the match window. It also
 * shows a reservation marker from isSelected() and a title in which "(Penalty Win)" is replaced by
 * a localized string. The activity is held through a WeakReference and must still be alive
 * whenever getView runs.
 */
public class SoccerChannelAdapter extends ArrayAdapter<ChannelItem> {
    public SoccerChannelAdapter(PlayActivity activity, ArrayList<ChannelItem> channels) {
        super(activity, R.layout.dialog_channellist_soccer_item, channels);
        this.activityRef = new WeakReference<PlayActivity>(activity);
        this.channels = channels;

        // The 12/24-hour choice is read once, so a change to the device setting takes effect only
        // in a newly built adapter.
        boolean is24 = (DateFormat.is24HourFormat(activityRef.get()));
        if (is24) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        else {
            timeFormat = new SimpleDateFormat("h:mm aaa");
        }
        timeFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // activityRef.get() is dereferenced directly throughout getView, so a collected activity
        // causes a NullPointerException.
        LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.dialog_channellist_soccer_item, parent, false);
        ChannelItem ch = channels.get(position);

        // No size override or format is set here, unlike ChannelListAdapter. Only the activity's
        // icon signature keys the cache.
        RequestOptions options = new RequestOptions()
                .signature(new MediaStoreSignature("", activityRef.get().getIconSignature(), 0))
                .dontTransform();


        // The channel icon URL is the base URL + "/iptv/files/" + getStreamUrl() + ".png".
        if(activityRef.get().iptvManager.useBackupServer()) {
            Glide.with(activityRef.get()).load(IptvAuthManager.httpUrl+"/iptv/files/"+ch.getStreamUrl()+".png").apply(options).into((ImageView) rowView.findViewById(R.id.chicon));
        }
        else {
            Glide.with(activityRef.get()).load(IptvAuthManager.primaryUrl+"/iptv/files/"+ch.getStreamUrl()+".png").apply(options).into((ImageView) rowView.findViewById(R.id.chicon));
        }
        rowView.findViewById(R.id.chicon).setVisibility(View.VISIBLE);
        ((TextView) rowView.findViewById(R.id.chname)).setText(ch.getBackupUrl());

        long cur = System.currentTimeMillis();
        String timeStr = "";
        // When getEndTime() is non-zero, it is used as the start in seconds and getDuration() as
        // the end in seconds, and both are scaled to milliseconds. For example, 1000 and 7600
        // become 1,000,000 and 7,600,000 ms, and the row is live for now in [1,000,000,
        // 7,600,000). If getDuration() is 0, only the start is shown and the row is never live.
        if (ch.getEndTime()!=0) {
            long startMillis = ch.getEndTime()*1000L;
            long endMillis = ch.getDuration()*1000L;
            timeStr = timeFormat.format(new Date(startMillis));
            if (endMillis!=0) {
                timeStr += "\n ~ "+timeFormat.format(new Date(endMillis));
            }

            if (startMillis <= cur && cur < endMillis) {
                rowView.findViewById(R.id.live).setVisibility(View.VISIBLE);
            }
            else {
                rowView.findViewById(R.id.live).setVisibility(View.INVISIBLE);
            }
        }
        else {
            // Otherwise getStartTime() is the start and a fixed 2-hour window of 7,200,000 ms
            // defines live. A start of 3600 s is live from 3,600,000 to 10,800,000 ms.
            long endMillis = 2 * 60 * 60 * 1000;
            long startMillis = ch.getStartTime() * 1000L;
            timeStr = timeFormat.format(new Date(startMillis));

            if (startMillis <= cur && cur < startMillis + endMillis) {
                rowView.findViewById(R.id.live).setVisibility(View.VISIBLE);
            } else {
                rowView.findViewById(R.id.live).setVisibility(View.INVISIBLE);
            }
        }

        // The reservation indicator follows isSelected(). INVISIBLE keeps its space so rows stay
        // aligned.
        if (ch.isSelected()) {
            rowView.findViewById(R.id.reservation).setVisibility(View.VISIBLE);
        }
        else {
            rowView.findViewById(R.id.reservation).setVisibility(View.INVISIBLE);
        }

        ((TextView) rowView.findViewById(R.id.date)).setText(timeStr);


        // The competition icon path is "/iptv/files/soccertv/" + getGroupName(), with no extension
        // appended.
        if(activityRef.get().iptvManager.useBackupServer()) {
            Glide.with(activityRef.get()).load(IptvAuthManager.httpUrl+"/iptv/files/soccertv/"+ch.getGroupName()).apply(options).into((ImageView) rowView.findViewById(R.id.competition_icon));
        }
        else {
            Glide.with(activityRef.get()).load(IptvAuthManager.primaryUrl+"/iptv/files/soccertv/"+ch.getGroupName()).apply(options).into((ImageView) rowView.findViewById(R.id.competition_icon));
        }

        ((TextView) rowView.findViewById(R.id.competition_name)).setText(ch.getChannelName());

        // The status text comes from getChannelId(), with the literal "(Penalty Win)" swapped for
        // the localized penalty_win string.
        String status = ch.getChannelId().replace("(Penalty Win)",""+activityRef.get().getString(R.string.penalty_win));
        ((TextView) rowView.findViewById(R.id.title)).setText(status);

        return rowView;
    }
    ArrayList<ChannelItem> channels;
    private WeakReference<PlayActivity> activityRef;

    /**
     * Created once in the constructor with the device's default time zone.
     */
    SimpleDateFormat timeFormat;
}
