/*
 * Builds one dark-theme row per ChannelEntry for a channel list owned by a PlayActivity, showing
 * channel number, current programme, icon and status marks. getView first uses the programme
 * cached on the entry when isInWindow covers the current second. Otherwise it queries the
 * activity's epg table under IptvAuthManager's database lock and stores a hit back on the entry
 * with setWindow. Icons are loaded through Glide, either from a source the entry supplies or from
 * a server-hosted PNG named after the channel. The constructor casts the context to PlayActivity,
 * so any other Context fails there.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.util.ArrayList;

import app.iptv.ChannelEntry;

public class ChannelListAdapter2 extends ArrayAdapter<ChannelEntry> {

    /**
     * Same object as context, cast once so getView can reach dataManager and getIconTimestamp.
     */
    PlayActivity activity;
    Context context;
    LayoutInflater inflater;
    ArrayList<ChannelEntry> channels;

    public ChannelListAdapter2(Context context, ArrayList<ChannelEntry> channels) {
        super(context, R.layout.layout_chlist_item, channels);
        this.context = context;
        this.channels = channels;
        activity = (PlayActivity) context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A new row is inflated on every call and convertView is not used, so each row drawn pays for
     * inflation and, on a cache miss, a database query.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.layout_chlist_item_dark, parent, false);

        // 3. Get icon, text views from the rowView
        TextView txtChannel = (TextView) rowView.findViewById(R.id.chName);
        // The name view is filled from the entry's getLogoUrl value.
        txtChannel.setText(channels.get(position).getLogoUrl());
        // A position of 0 means the entry has no channel number, so the number view is removed
        // from the layout rather than shown empty.
        if (channels.get(position).getPosition() != 0) ((TextView) rowView.findViewById(R.id.chNum)).setText(channels.get(position).getPositionLabel());
        else rowView.findViewById(R.id.chNum).setVisibility(View.GONE);

        // sqlEscapeString wraps the name in single quotes and doubles any inner quote, so the
        // result can be concatenated straight into the where clause below.
        String chId = DatabaseUtils.sqlEscapeString(channels.get(position).getName());
        // EPG start and stop are stored in seconds, so the millisecond clock is divided by 1000.
        long now = (System.currentTimeMillis()/1000);
        Cursor cursor = null;

        if (channels.get(position).isInWindow(now)) ((TextView) rowView.findViewById(R.id.epgNow)).setText(channels.get(position).getToken());
        else {
            // If the lock is not obtained, the cursor stays null and the row shows the updating
            // text instead of waiting.
            if (IptvAuthManager.acquireDbLock()) {
                // Only a programme running now matches: with now=1000, start=900 stop=1200 matches
                // (900<=1000, 1200>1000), while stop=1000 does not.
                cursor = activity.dataManager.database.rawQuery("select start,stop,title,descr from epg where chid=" + chId + " and type=0 and start<=" + now + " and stop>" + now + " limit 1", null);
                // Runs the query and fills the cursor window while the lock is held.
                cursor.getCount();
                IptvAuthManager.releaseDbLock();
            }

            // Columns 0 to 2 are start, stop and title; caching them on the entry lets later
            // getView calls inside that window skip the database.
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    ((TextView) rowView.findViewById(R.id.epgNow)).setText(cursor.getString(2));
                    channels.get(position).setWindow(cursor.getLong(0), cursor.getLong(1), cursor.getString(2));
                } else ((TextView) rowView.findViewById(R.id.epgNow)).setText(context.getString(R.string.no_event));
                cursor.close();
            } else ((TextView) rowView.findViewById(R.id.epgNow)).setText(context.getString(R.string.event_updating));
        }

        // An entry whose resolveUrl is the search marker gets the fixed search icon, and its
        // programme text is hidden but still takes space.
        if (channels.get(position).resolveUrl().equals("__NEW_SEARCH__")) {
            rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            ((ImageView) rowView.findViewById(R.id.icon)).setImageResource(R.drawable.icon_search_n);
            rowView.findViewById(R.id.epgNow).setVisibility(View.INVISIBLE);
        } else if (!"".equals(channels.get(position).getName())) {
            // The signature built from getIconTimestamp makes Glide treat cached icons as stale
            // whenever that timestamp changes; icons decode as RGB_565 at the fixed list-icon size
            // with no transformation.
            RequestOptions requestOptions = new RequestOptions().signature(new MediaStoreSignature("", activity.getIconTimestamp(), 0)).format(DecodeFormat.PREFER_RGB_565).override(activity.getResources().getDimensionPixelSize(R.dimen.channel_list_icon_width), activity.getResources().getDimensionPixelSize(R.dimen.channel_list_icon_height)).dontTransform();

            RequestBuilder<Drawable> requestBuilder;

            // For the "___ads___" entry the image source is getId() and the memory cache is
            // bypassed.
            if (channels.get(position).getName().equals("___ads___")) {
                requestBuilder = (RequestBuilder<Drawable>) Glide.with(context)
                        .load(channels.get(position).getId()).apply(requestOptions).skipMemoryCache(true);
            } else {
                // Other icons come from the primary or secondary server base, chosen by
                // useSecondaryServer, plus "/iptv/files/" + name + ".png".
                requestBuilder = Glide.with(context)
                        .load((activity.dataManager.useSecondaryServer() ?IptvAuthManager.secondaryServerUrl: IptvAuthManager.primaryServerUrl) + "/iptv/files/" + channels.get(position).getName() + ".png").apply(requestOptions);
            }

            requestBuilder.into((ImageView) rowView.findViewById(R.id.icon));
            rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        }

        // Priority 1 shows the favourite mark, isEnabled shows the lock mark, and hasPlayback for
        // the name shows the playback mark; otherwise each mark is removed from the layout.
        if (channels.get(position).getPriority() == 1) rowView.findViewById(R.id.ivFav).setVisibility(View.VISIBLE);
        else rowView.findViewById(R.id.ivFav).setVisibility(View.GONE);
        if (channels.get(position).isEnabled()) rowView.findViewById(R.id.ivLock).setVisibility(View.VISIBLE);
        else rowView.findViewById(R.id.ivLock).setVisibility(View.GONE);
        if (activity.dataManager.hasPlayback(channels.get(position).getName())) rowView.findViewById(R.id.ivPlayback).setVisibility(View.VISIBLE);
        else rowView.findViewById(R.id.ivPlayback).setVisibility(View.GONE);

        return rowView;
    }
}
