/*
 * Builds one list row per channel entry and picks a light or dark row layout from
 * IptvAuthManager.isDarkTheme(). For each row it asks the epg table in the activity's iptvDb for
 * the programme now on that channel, under IptvAuthManager's data lock, and shows its title or
 * hides the field. Entries whose token is "__SEARCH__" get a search icon. Other entries with a
 * non-empty name load "<name>.png" through Glide from either IptvAuthManager.httpUrl or
 * IptvAuthManager.primaryUrl, depending on iptvManager.useBackupServer(). The lock icon follows
 * isEnabled(). The two theme branches are identical apart from the layout, so any change to one
 * must be copied to the other.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.util.ArrayList;

import app.iptv.ChannelEntry;

public class ChannelListAdapter extends ArrayAdapter<ChannelEntry> {
    /**
     * The context is cast to PlayActivity, so passing any other Context throws ClassCastException
     * here. The same list object goes to ArrayAdapter and to the channels field, so both see the
     * same entries.
     */
    public ChannelListAdapter(Context context, ArrayList<ChannelEntry> channels) {
        super(context, R.layout.layout_chlist_item, channels);
        this.context = context;
        this.channels = channels;
        this.activity = (PlayActivity)context;
    }

    /**
     * convertView is ignored, so every call inflates a fresh row and runs a database query and an
     * image load. Nothing set on a row carries over to the next call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //get the layout
        if (!IptvAuthManager.isDarkTheme()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.layout_historylist_item, parent, false);

            ((TextView) rowView.findViewById(R.id.chName)).setText(channels.get(position).getLogoUrl());
            ((TextView) rowView.findViewById(R.id.chNum)).setText(channels.get(position).getPositionLabel());

            // sqlEscapeString wraps the value in single quotes and doubles any quotes inside it,
            // so it can be concatenated into the query as a literal. For example, O'Neil becomes
            // 'O''Neil'. sEPG is computed the same way from the token.
            String sEPG = DatabaseUtils.sqlEscapeString(channels.get(position).getToken());
            String mid = DatabaseUtils.sqlEscapeString(channels.get(position).getName());

            // The query keeps only rows with start at or before now in epoch seconds, sorts them
            // newest first and takes one. With now=1000 and rows starting at 900 and 950, it
            // returns the 950 row, which is the current or most recently started programme.
            long epochSecond = System.currentTimeMillis()/1000;
            Cursor cursor = null;
            // If tryLockData(300) does not succeed, no query runs, cursor stays null and the EPG
            // line is hidden.
            if (IptvAuthManager.tryLockData(300)) {
                cursor = activity.iptvManager.iptvDb.rawQuery("select start,stop,title,descr from epg where chid=" + mid + " and type=0 and start<=" + epochSecond + " order by start desc limit 1", null);
                // Runs the query and fills the cursor window while the lock is held.
                cursor.getCount();
                // The lock is released right after getCount(), so other lock holders wait only for
                // the query itself and not for the view work below.
                IptvAuthManager.unlockData();
            }
            // A null cursor here means the lock was not obtained.
            if (cursor!=null) {
                cursor.moveToFirst();
                // Column 2 is title, following the select list start, stop, title, descr.
                if (cursor.getCount() > 0) {
                    ((TextView) rowView.findViewById(R.id.epgNow)).setText(cursor.getString(2));
                } else {
                    (rowView.findViewById(R.id.epgNow)).setVisibility(View.INVISIBLE);
                }
                cursor.close();
            }
            else {
                (rowView.findViewById(R.id.epgNow)).setVisibility(View.INVISIBLE);
            }

            // The "__SEARCH__" token marks a search entry. It shows the bundled search icon, loads
            // no remote image and always hides the EPG line.
            if (channels.get(position).getToken().equals("__SEARCH__")) {
                rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                ((ImageView) rowView.findViewById(R.id.icon)).setImageResource(R.drawable.search_icon);
                (rowView.findViewById(R.id.epgNow)).setVisibility(View.INVISIBLE);
            }
            else {
                // An empty name means no icon is loaded, and the icon view keeps the visibility
                // set in the layout.
                if (!"".equals(channels.get(position).getName())) {
                    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. The override
                    // decodes straight to the list icon size. The signature built from the
                    // activity's getIconSignature() becomes part of Glide's cache key, so a new
                    // signature value makes Glide fetch icons again instead of reusing cached
                    // ones.
                    RequestOptions options = new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(activity.getResources().getDimensionPixelSize(R.dimen.channel_list_icon_width), activity.getResources().getDimensionPixelSize(R.dimen.channel_list_icon_height))
                            .signature(new MediaStoreSignature("", ((PlayActivity) context).getIconSignature(), 0))
                            .dontTransform();

                    // The server is chosen again on every row. Memory cache is skipped and
                    // priority is LOW, so icons come from Glide's disk cache or the network.
                    if (activity.iptvManager.useBackupServer()) {
                        Glide.with(context).load(IptvAuthManager.httpUrl + "/iptv/files/" + channels.get(position).getName() + ".png").apply(options).skipMemoryCache(true).priority(Priority.LOW).into((ImageView) rowView.findViewById(R.id.icon));
                    } else {
                        Glide.with(context).load(IptvAuthManager.primaryUrl + "/iptv/files/" + channels.get(position).getName() + ".png").apply(options).skipMemoryCache(true).priority(Priority.LOW).into((ImageView) rowView.findViewById(R.id.icon));
                    }
                    rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                }
            }

            // The ivLock indicator is visible exactly when isEnabled() is true, and GONE otherwise
            // so it takes no space.
            if (channels.get(position).isEnabled()) {
                rowView.findViewById(R.id.ivLock).setVisibility(View.VISIBLE);
            }
            else {
                rowView.findViewById(R.id.ivLock).setVisibility(View.GONE);
            }

            return rowView;
        }
        else {
            // Dark-theme branch. It repeats the light branch step for step with the dark row
            // layout.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.layout_historylist_item_dark, parent, false);

            ((TextView) rowView.findViewById(R.id.chName)).setText(channels.get(position).getLogoUrl());
            ((TextView) rowView.findViewById(R.id.chNum)).setText(channels.get(position).getPositionLabel());

            String sEPG = DatabaseUtils.sqlEscapeString(channels.get(position).getToken());
            String mid = DatabaseUtils.sqlEscapeString(channels.get(position).getName());

            long epochSecond = System.currentTimeMillis()/1000;
            Cursor cursor = null;
            // The lock, escaping and query rules are the same as in the light branch.
            if (IptvAuthManager.tryLockData(300)) {
                cursor = activity.iptvManager.iptvDb.rawQuery("select start,stop,title,descr from epg where chid=" + mid + " and type=0 and start<=" + epochSecond + " order by start desc limit 1", null);
                // Runs the query and fills the cursor window while the lock is held.
                cursor.getCount();
                IptvAuthManager.unlockData();
            }
            if (cursor!=null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    ((TextView) rowView.findViewById(R.id.epgNow)).setText(cursor.getString(2));
                } else {
                    (rowView.findViewById(R.id.epgNow)).setVisibility(View.INVISIBLE);
                }
                cursor.close();
            }
            else {
                (rowView.findViewById(R.id.epgNow)).setVisibility(View.INVISIBLE);
            }

            // Search-entry handling, the same as in the light branch.
            if (channels.get(position).getToken().equals("__SEARCH__")) {
                rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                ((ImageView) rowView.findViewById(R.id.icon)).setImageResource(R.drawable.search_icon);
                (rowView.findViewById(R.id.epgNow)).setVisibility(View.INVISIBLE);
            }
            else {
                if (!"".equals(channels.get(position).getName())) {
                    RequestOptions options = new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(activity.getResources().getDimensionPixelSize(R.dimen.channel_list_icon_width), activity.getResources().getDimensionPixelSize(R.dimen.channel_list_icon_height))
                            .signature(new MediaStoreSignature("", ((PlayActivity) context).getIconSignature(), 0))
                            .dontTransform();

                    if (activity.iptvManager.useBackupServer()) {
                        Glide.with(context).load(IptvAuthManager.httpUrl + "/iptv/files/" + channels.get(position).getName() + ".png").apply(options).skipMemoryCache(true).priority(Priority.LOW).into((ImageView) rowView.findViewById(R.id.icon));
                    } else {
                        Glide.with(context).load(IptvAuthManager.primaryUrl + "/iptv/files/" + channels.get(position).getName() + ".png").apply(options).skipMemoryCache(true).priority(Priority.LOW).into((ImageView) rowView.findViewById(R.id.icon));
                    }
                    rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                }
            }

            if (channels.get(position).isEnabled()) {
                rowView.findViewById(R.id.ivLock).setVisibility(View.VISIBLE);
            }
            else {
                rowView.findViewById(R.id.ivLock).setVisibility(View.GONE);
            }

            return rowView;
        }
    }
    /**
     * Kept separately from ArrayAdapter's own context for inflating rows.
     */
    Context context;
    ArrayList<ChannelEntry> channels;
    /**
     * The same object as context, held as PlayActivity to reach iptvManager and the icon
     * signature.
     */
    PlayActivity activity;

}
