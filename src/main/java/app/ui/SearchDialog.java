/*
 * Shows a search dialog whose text field is published on the owning MainActivity as inputField,
 * and saves the accepted search term in the activity's preferences under "keyword". Each time the
 * dialog appears, the stored keyword is reset to an empty string, the field's container plays the
 * select animation, and the field takes focus, which brings up the soft keyboard through its focus
 * listener. The keyboard search action and the search button apply the same check. Text shorter
 * than two characters shows a centered toast and hides the keyboard; longer text is committed and
 * the dialog is dismissed. Releasing the back, info or an unknown key also dismisses it, which
 * leaves the keyword empty.
 */
package app.ui;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.MainActivity;
import com.jaltavan.vodauth.SystemProps;

public class SearchDialog extends Dialog
{
    private final String tag = SearchDialog.class.getSimpleName();
    private Context context;
    private MainActivity activity;
    /**
     * Its focus listener swaps the background and text colour so the focused button stands out.
     */
    Button searchButton;

    public SearchDialog(Context context)
    {
        super(context, R.style.MyDialog);
        this.context = context;
        // The context must be a MainActivity; any other Context fails this cast with a
        // ClassCastException when the dialog is constructed.
        activity = (MainActivity) context;
    }

    /**
     * Loads the selectset animator afresh on each call and runs it on the given view.
     */
    private void playSelectAnimation(View vw)
    {
        AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.selectset);
        anim.setTarget(vw);
        anim.start();
    }

    private void animateParent(View view)
    {
        // The animation runs on the view's parent, not the view itself; the parent must be a
        // ViewGroup or this cast throws.
        ViewGroup vg = (ViewGroup)view.getParent();
        playSelectAnimation(vg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_search);

        // Publishes the field on the activity, so activity code reading inputField sees this
        // dialog's field once onCreate has run.
        activity.inputField = (EditText) findViewById(R.id.keyword);
        activity.inputField.setSingleLine(Boolean.FALSE.booleanValue());
        // Plain text input with the email-subject variation, and the IME action key is set to
        // search, which the editor-action listener below handles.
        activity.inputField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        activity.inputField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);


        setOnShowListener(new OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                SystemProps.setProperty("persist.sys.flyMouseMode", "true");
                // Clears the previous keyword as soon as the dialog appears, so closing it without
                // a valid search leaves "keyword" empty; commit writes it synchronously.
                activity.appConfig.prefsEditor.putString("keyword", "");
                activity.appConfig.prefsEditor.commit();

                animateParent(activity.inputField);
                // Selecting all text first means typing replaces whatever the field holds; the
                // focus request then triggers the focus listener, which shows the keyboard.
                activity.inputField.selectAll();
                activity.inputField.requestFocus();
            }
        });

        activity.inputField.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
            {
                // Accepts either the IME search action or an Enter key-down event; keyEvent is
                // null when the callback comes from an IME action, hence the null check.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    // Minimum length is two characters: "a" gets the toast and the dialog stays
                    // open, while "ab" is stored and the dialog closes.
                    if (activity.inputField.getText().toString().length() < 2)
                    {
                        Toast toast = Toast.makeText(activity, activity.getString(R.string.search_2byte), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Only the keyboard is hidden; the dialog stays open with its text
                        // unchanged.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
                    }
                    else
                    {
                        // The keyword is committed before dismissing, so anything reacting to the
                        // dismissal can read it from preferences.
                        activity.appConfig.prefsEditor.putString("keyword", activity.inputField.getText().toString());
                        activity.appConfig.prefsEditor.commit();
                        SearchDialog.this.dismiss();
                    }
                }
                // Returning false leaves the event unconsumed, so default editor handling still
                // runs after this listener.
                return false;
            }
        });
        activity.inputField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View item, boolean hasFocus)
            {
                // Ties the soft keyboard to focus: it is shown when the field gains focus and
                // hidden when focus leaves, for example when moving to the search button.
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(activity.inputField, 0);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
                }
            }
        });

        searchButton = (Button) findViewById(R.id.btn_search);
        // Applies the same two-character rule and commit-then-dismiss order as the editor action
        // above.
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (activity.inputField.getText().toString().length() < 2)
                {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.search_2byte), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
                }
                else
                {
                    activity.appConfig.prefsEditor.putString("keyword", activity.inputField.getText().toString());
                    activity.appConfig.prefsEditor.commit();
                    SearchDialog.this.dismiss();
                }
            }
        });
        searchButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View item, boolean hasFocus)
            {
                if (hasFocus)
                {
                    item.setBackgroundResource(R.drawable.white_rectangle_selector);
                    ((Button)item).setTextColor(activity.getColor(R.color.textcolor_focus));
                }
                else
                {
                    item.setBackgroundResource(R.drawable.button_border);
                    ((Button)item).setTextColor(activity.getColor(R.color.white));
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Dismisses when the back, info or an unknown key is released; the event is still passed
        // on to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_UNKNOWN)
                || (keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_INFO))
        {
            this.dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only delegates to the superclass; no extra state is set here.
     */
    @Override
    public void show()
    {
        super.show();
    }
}
