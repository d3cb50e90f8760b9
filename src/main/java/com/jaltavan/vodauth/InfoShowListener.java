/*
 * Fills the info dialog each time it appears. It sizes the poster pane by orientation, parses the
 * stored link list into up to five buttons, copies the metadata into their rows, schedules the
 * poster load and reads the favourite state from the database. It keeps the PromoInfo it serves,
 * and the other listeners reach the dialog and its activity through that promo field.
 * LinkClickListener writes the last clicked button and that link's play and alternate URLs onto
 * this shared instance, and ResumeChoiceListener reads them back when playback starts after a PIN.
 */
package com.jaltavan.vodauth;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class InfoShowListener implements DialogInterface.OnShowListener
{
    final PromoInfo promo;
    /**
     * linkTitle is only scratch for the loop in onShow. playUrl and altUrl hold the last clicked
     * link's url and url2, so a later PIN callback can start playback.
     */
    String linkTitle,playUrl,altUrl;
    /**
     * Set by LinkClickListener to the button that was clicked.
     */
    Button lastClicked;
    InfoShowListener(PromoInfo promo)
    {
        this.promo=promo;
    }

    /**
     * fullScroll with FOCUS_UP jumps to the top, so a new title's story does not open at the
     * previous scroll offset.
     */
    private static void scrollToTop(final ScrollView scrollView) {
        scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Sizes the request to the poster view's measured width and height, which are 0 before layout,
     * so onShow posts this to the view. The ad entry loads posterUrl as given, and other titles
     * build a fixed path from movieId under an adult or regular folder. RGB_565 decoding uses half
     * the bytes per pixel of ARGB_8888. A failed load shows no_image, and any thrown exception is
     * swallowed.
     */
    private void loadPoster()
    {
        int posterW=promo.poster.getWidth();
        int posterH=promo.poster.getHeight();
        RequestOptions options=new RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                .error(R.drawable.no_image)
                .override(posterW,posterH)
                .dontAnimate()
                .skipMemoryCache(true)
                .dontTransform();
        try
        {
            if(promo.movieId.equals("___ads___"))
            {
                Glide.with(promo.activityRef.get())
                        .load(promo.posterUrl)
                        .apply(options)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .dontAnimate()
                        .skipMemoryCache(true)
                        .into(promo.poster);
            }
            else if(promo.adult)
            {
                Glide.with(promo.activityRef.get())
                        .load("http://vod-update.example/api/vod_adult/files/"+promo.movieId+"/poster.jpg")
                        .apply(options)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .dontAnimate()
                        .skipMemoryCache(true)
                        .into(promo.poster);
            }
            else
            {
                Glide.with(promo.activityRef.get())
                        .load("http://vod-update.example/api/files/"+promo.movieId+"/poster.jpg")
                        .apply(options)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .dontAnimate()
                        .skipMemoryCache(true)
                        .into(promo.poster);
            }
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        // Landscape shows the poster beside the story at half weight. Portrait hides it and gives
        // the story the whole row, as set in setPosterVisible.
        int orientation = promo.activityRef.get().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            promo.setPosterVisible(true);
        }
        else
        {
            promo.setPosterVisible(false);
        }

        ScrollView scrollStory = promo.findViewById(R.id.layoutStoryScroll);
        if (scrollStory != null)
        {
            // Posted so the scroll runs after onShow returns, when the story text set below is in
            // place.
            scrollStory.post(() -> scrollToTop(scrollStory));
        }

        // Every button row starts hidden, and only rows whose link passes the filter below are
        // shown again. Rows left over from a previous title therefore stay hidden.
        for (int i = 0; i < promo.layerIds.length; i++)
        {
            promo.findViewById(promo.layerIds[i]).setVisibility(View.GONE);
        }

        boolean focusOnFirst=false;
        try
        {
            // linkMapKey holds the link list as JSON text. A parse error, or a link missing text,
            // url or url2, throws on toString and ends the loop through the empty catch, leaving
            // the later rows hidden.
            promo.links=(JSONArray) promo.repository.parse(promo.linkMapKey);
            // Stops at the shorter of the parsed links and the five buttons. Button i is always
            // filled from link i, even when earlier links were skipped, and LinkClickListener
            // relies on that index match.
            for(int i=0;i<promo.links.size() && i<promo.buttonIds.length;i++)
            {
                JSONObject link=(JSONObject)promo.links.get(i);
                // A link qualifies when its text is non-empty and at least one of url or url2 is
                // non-empty. For example, text "HD" with an empty url and a set url2 still shows a
                // row.
                linkTitle=link.get("text").toString();
                // Magnet links are skipped; video pages on IMDb only when the browser supports them.
                if(!linkTitle.equals("") &&
                        ((!(link.get("url").toString().equals("")) || !(link.get("url2").toString().equals("")))
                                && !(link.get("url2").toString().contains("magnet:?xt")) &&
                                (!link.get("url2").toString().contains("https://www.imdb.com/") || !(link.get("url2").toString().contains("/video/")) || MyApplicationMain.isChromeSupported(promo.activityRef.get()))))
                {
                    promo.buttons[i].setText(linkTitle);
                    promo.findViewById(promo.layerIds[i]).setVisibility(View.VISIBLE);
                    // Fresh listeners are set on each show, and all of them share this instance.
                    promo.buttons[i].setOnFocusChangeListener(new ButtonFocusListener(this));

                    promo.buttons[i].setOnClickListener(new LinkClickListener(this));
                    // The download icon appears only for url2 values that DownloadService accepts.
                    // INVISIBLE rather than GONE keeps the icon's space in the row.
                    if(DownloadService.isCloudMailUrl(link.get("url2").toString()))
                    {
                        promo.downloadIcons[i].setVisibility(View.VISIBLE);
                        promo.downloadIcons[i].setOnClickListener(new DownloadClickListener(this, link));
                    }
                    else
                    {
                        promo.downloadIcons[i].setVisibility(View.INVISIBLE);
                    }

                    // Focus goes to the first button that was shown, which is not necessarily
                    // buttons[0].
                    if(!focusOnFirst)
                    {
                        promo.buttons[i].requestFocus();
                        focusOnFirst=true;
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
        // These fields may still hold values from before LoadInfoTask finishes. Its onPostExecute
        // applies the same rules again once the fetch completes.
        promo.title.setText(promo.name);
        // INVISIBLE keeps the story area's space when there is no description, unlike the rows
        // below, which use GONE.
        if(!"".equals(promo.description))
        {
            promo.story.setText(promo.description);
            promo.findViewById(R.id.scrollStory).setVisibility(View.VISIBLE);
        }
        else
        {
            promo.findViewById(R.id.scrollStory).setVisibility(View.INVISIBLE);
        }

        if(promo.rating.equals("") || promo.rating.equals("0"))
        {
            promo.findViewById(R.id.layoutStar).setVisibility(View.GONE);
        }
        else
        {
            promo.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
            TextView tv=promo.findViewById(R.id.tvStar);
            tv.setText(promo.rating);
        }

        if(!promo.releaseDate.equals(""))
        {
            promo.findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
            TextView tv=promo.findViewById(R.id.tvRelease);
            tv.setText(promo.releaseDate);
        }
        else
        {
            promo.findViewById(R.id.layoutRelease).setVisibility(View.GONE);

        }

        if(!promo.genres.equals(""))
        {
            promo.findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
            TextView tv=promo.findViewById(R.id.tvGenre);
            tv.setText(promo.genres);
        }
        else
        {
            promo.findViewById(R.id.layoutGenre).setVisibility(View.GONE);
        }


        if(!promo.director.equals(""))
        {
            TextView tv=promo.findViewById(R.id.tvDirector);
            tv.setText(promo.director);
            promo.findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
        }
        else
        {
            promo.findViewById(R.id.layoutDirector).setVisibility(View.GONE);
        }

        // Actors.
        if(!promo.actor.equals(""))
        {
            TextView tv=promo.findViewById(R.id.tvActor);
            tv.setText(promo.actor);
            promo.findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
        }
        else
        {
            promo.findViewById(R.id.layoutActor).setVisibility(View.GONE);
        }

        boolean subtitlesAvail=false;

        // The subtitle flags come from substrings of the subtitles string: "por." and "spa." each
        // show one flag, and the heading shows if either one matched. With a null string, both
        // flags keep their earlier visibility and only the heading hides.
        if(promo.subtitles!=null)
        {

            if(promo.subtitles.contains("por."))
            {
                subtitlesAvail=true;
                promo.findViewById(R.id.subtitlePor).setVisibility(View.VISIBLE);
            }
            else
            {
                promo.findViewById(R.id.subtitlePor).setVisibility(View.GONE);
            }
            if(promo.subtitles.contains("spa."))
            {
                subtitlesAvail=true;
                promo.findViewById(R.id.subtitleSpa).setVisibility(View.VISIBLE);
            }
            else
            {
                promo.findViewById(R.id.subtitleSpa).setVisibility(View.GONE);
            }

        }

        if(subtitlesAvail)
        {
            promo.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
        }
        else
        {
            promo.findViewById(R.id.subtitle).setVisibility(View.GONE);
        }

        // Posted so the poster view is laid out and loadPoster reads its real size.
        promo.poster.post(() -> loadPoster());

        // Checks whether movieId has a favmovie row. sqlEscapeString quotes the id for the
        // string-built query. Any failure leaves favorite at its earlier value, and the cursor is
        // closed either way.
        Cursor c=null;
        try
        {
            String mid= DatabaseUtils.sqlEscapeString(promo.movieId);
            c=promo.activityRef.get().appConfig.authReadDb.rawQuery("select mid from favmovie where mid="+mid,null);
            if(c.getCount()>0)
            {
                promo.favorite=true;
            }
            else
            {
                promo.favorite=false;
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(c!=null)
            {
                c.close();
            }
        }
        ((ImageView) promo.findViewById(R.id.ivFav)).setImageResource(promo.favorite?R.drawable.icon_vod_fav3_s: R.drawable.icon_vod_fav3_n);
        // The ad entry hides the favourite control, and every other title shows it.
        if(promo.movieId.equals("___ads___"))
        {
            promo.favLayout.setVisibility(View.GONE);
        }
        else
        {
            promo.favLayout.setVisibility(View.VISIBLE);
        }
    }
}
