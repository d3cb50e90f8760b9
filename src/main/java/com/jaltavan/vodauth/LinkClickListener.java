/*
 * Handles a click on a link button. It finds which link the button stands for and records that
 * link's URLs on the shared InfoShowListener. Then it either hands the ad link to an outside app
 * or starts playback through the activity, asking for a PIN first on locked non-adult titles.
 */
package com.jaltavan.vodauth;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.jaltavan.iptvauth.R;

import org.json.simple.JSONObject;

class LinkClickListener implements View.OnClickListener
{
    final InfoShowListener listener;

    LinkClickListener(InfoShowListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View view)
    {
        listener.lastClicked = (Button) view;
        int i = 0;
        // Maps the clicked button back to its index by id. Because onShow fills buttons[i] from
        // links[i], the same index selects the link.
        for (; i < listener.promo.buttonIds.length; i++)
        {
            if (listener.lastClicked.getId() == listener.promo.buttonIds[i])
            {
                break;
            }

        }
        JSONObject jsonObject = (JSONObject) listener.promo.links.get(i);
        listener.playUrl = jsonObject.get("url").toString();
        listener.altUrl = jsonObject.get("url2").toString();
        // A per-link srt takes precedence, and otherwise the title's subtitles string is used.
        String srt = jsonObject.get("srt") != null ? jsonObject.get("srt").toString() : listener.promo.subtitles;

        // The ad entry skips the player and offers playUrl to any app the user picks from the
        // chooser.
        if (listener.promo.movieId.equals("___ads___"))
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(listener.playUrl));
            Intent chooser = Intent.createChooser(intent, listener.promo.activityRef.get().getString(R.string.open));
            listener.promo.activityRef.get().startActivity(chooser);
        }
        else if (!listener.playUrl.equals("") || !listener.altUrl.equals(""))
        {
            // Locked non-adult titles need a PIN first, and playback starts only on success.
            if (listener.promo.locked && !listener.promo.adult)
            {
                new PinDialog(listener.promo.activityRef.get()).setListener(new ResumeChoiceListener(this, srt)).show();
            }
            else
            {
                // Resume is set to false before the media list is saved, and ResumeChoiceListener
                // does the same after a successful PIN, so both paths start at position 0.
                SystemProps.setProperty("sys.jaltavan.vod.resume", "false");
                listener.promo.activityRef.get().saveMediaList(
                        0, "",
                        listener.playUrl,
                        "",
                        listener.altUrl,
                        listener.promo.movieId,
                        listener.promo.name,
                        listener.promo.genre,
                        0,
                        listener.promo.locked,
                        srt,
                        listener.promo.linkMapKey);
            }
        }
    }
}
