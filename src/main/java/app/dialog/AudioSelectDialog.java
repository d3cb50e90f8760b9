/*
 * Modal picker that shows one button per audio track name and reports the chosen index to a
 * listener. The layout holds five fixed buttons. On each show, all five are hidden, then one is
 * labelled, shown and wired for each track name, and the first takes focus. A click dismisses the
 * dialog before onSelect receives the button's position.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaltavan.iptvauth.R;

public class AudioSelectDialog extends Dialog {

    private AudioSelectListener listener;
    public interface AudioSelectListener {
        public void onSelect(int track);
    }

    String audioTracks[];
    /**
     * The layout's five slots, filled in onCreate and indexed by track position.
     */
    Button buttons[] = new Button[5];

    public AudioSelectDialog(Context con, String _audioTracks[], AudioSelectListener _listener)
    {
        super(con, R.style.MyDialog);
        audioTracks = _audioTracks;
        listener = _listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_select);
        buttons[0] = findViewById(R.id.btn0);
        buttons[1] = findViewById(R.id.btn1);
        buttons[2] = findViewById(R.id.btn2);
        buttons[3] = findViewById(R.id.btn3);
        buttons[4] = findViewById(R.id.btn4);

        // Buttons are set up on every show rather than in onCreate, so a reshown dialog starts
        // fully hidden and applies the current track list again.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                for (int i = 0; i < buttons.length; i++)
                {
                    buttons[i].setVisibility(View.GONE);
                }
                for (int i = 0; i < audioTracks.length; i++)
                {
                    buttons[i].setText(audioTracks[i]);
                    buttons[i].setVisibility(View.VISIBLE);
                    // Replaces the layout id with the track index so the click handler can map a
                    // clicked view back to its position; the third button gets id 2.
                    buttons[i].setId(i);
                    buttons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AudioSelectDialog.this.dismiss();
                            int i;
                            // Finds the slot whose id equals the clicked view's and passes that
                            // index on; if none matches, i ends at buttons.length and nothing is
                            // reported.
                            for (i = 0; i < buttons.length; i++)
                            {
                                if (view.getId() == buttons[i].getId())
                                    break;
                            }
                            if (i < buttons.length)
                            {
                                listener.onSelect(i);
                            }
                        }
                    });
                    buttons[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                            v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.drawable.button_border);
                        }
                    });
                    if (i == 0) {
                        buttons[i].requestFocus();
                    }
                }

            }
        });

    }
}
