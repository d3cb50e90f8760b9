/*
 * Starts a download of one link's url2 when its download icon is clicked. The title details come
 * from the dialog, and the adult flag is set when the title is locked or adult.
 */
package com.jaltavan.vodauth;

import android.view.View;

import org.json.simple.JSONObject;

class DownloadClickListener implements View.OnClickListener
{
    final InfoShowListener listener;
    final JSONObject link;
    DownloadClickListener(InfoShowListener listener,JSONObject link)
    {
        this.listener=listener;
        this.link=link;
    }

    @Override
    public void onClick(View btn)
    {
        String downloadUrl=link.get("url2").toString();
        String name=link.get("text").toString();
        boolean adult=false;
        // An empty posterUrl selects the first form: the link text becomes the item name, the
        // title name goes where the genre goes otherwise, and the flag is true. With a poster, the
        // call passes name and genre, and the flag is false.
        if(listener.promo.posterUrl.equals(""))
        {
            adult=listener.promo.locked || listener.promo.adult;
            listener.promo.activityRef.get().startDownload(listener.promo.movieId,name,listener.promo.name,downloadUrl,true,adult);
        }
        else {
            adult=listener.promo.locked || listener.promo.adult;
            listener.promo.activityRef.get().startDownload(listener.promo.movieId,listener.promo.name,listener.promo.genre,downloadUrl,false,adult);
        }
    }
}
