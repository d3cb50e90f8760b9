/*
 * Starts playback once the PIN dialog reports success. It uses the URLs that LinkClickListener
 * stored on the shared InfoShowListener and the subtitle string captured at click time.
 */
package com.jaltavan.vodauth;

class ResumeChoiceListener implements PinDialog.PinListener
{
    final LinkClickListener linkListener;
    final String srt;

    ResumeChoiceListener(LinkClickListener listener,String srt)
    {
        this.linkListener = listener;
        this.srt=srt;
    }

    @Override
    public void onPinSuccess()
    {
        // Same call as the unlocked path in LinkClickListener: resume off and position 0.
        SystemProps.setProperty("sys.jaltavan.vod.resume", "false");
        linkListener.listener.promo.activityRef.get().saveMediaList(
                0, "",
                linkListener.listener.playUrl,
                "",
                linkListener.listener.altUrl,
                linkListener.listener.promo.movieId,
                linkListener.listener.promo.name,
                linkListener.listener.promo.genre,
                0,
                linkListener.listener.promo.locked,
                srt,
                linkListener.listener.promo.linkMapKey);
    }

    @Override
    public void onPinFailed(int times)
    {
    }

}
