/*
 * Restyles a link button as focus moves: a focused button gets a white selector background and the
 * focus text colour, and an unfocused one gets a border with white text. Colours are read from the
 * activity that the shared InfoShowListener's dialog holds.
 */
package com.jaltavan.vodauth;

import android.view.View;
import android.widget.Button;

import com.jaltavan.iptvauth.R;

class ButtonFocusListener implements View.OnFocusChangeListener
{
    private final InfoShowListener listener;

    ButtonFocusListener(InfoShowListener listener)
    {

        this.listener =listener;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Casts v to Button, so this listener must only be attached to buttons.
        if (hasFocus)
        {
            v.setBackgroundResource(R.drawable.white_rectangle_selector);
            ((Button) v).setTextColor(listener.promo.activityRef.get().getColor(R.color.textcolor_focus));

        }
        else
        {
            v.setBackgroundResource(R.drawable.button_border);
            ((Button) v).setTextColor(listener.promo.activityRef.get().getColor(R.color.white));

        }
    }
}
