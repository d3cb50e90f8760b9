/*
 * Shows one PIN digit for D-pad input as a vertical strip of five text views: the centre slot
 * holds the value and the others its neighbours. Up and down keys step the value with wraparound
 * over [minValue, maxValue], animated by an OverScroller and four shared animators. Number keys
 * set the value directly. A digit or Enter moves focus to the chained next picker, and the last
 * picker submits the whole PIN through its PinDialogFragment. currentValue sits below minValue
 * until a value is chosen. cancelAnimations and animateScroll use the static animators without
 * null checks, so loadAnimators must run before the first focus change or key.
 */
package com.jaltavan.vodauth.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.PinDialogFragment;

public class PinNumberPicker extends FrameLayout{
    private final String tag = this.getClass().getSimpleName();
    /**
     * Top to bottom; index length >> 1 = 2 is the centre slot that holds the value.
     */
    private static final int[] numberViewIds = {
            R.id.previous2_number,
            R.id.previous_number,
            R.id.current_number,
            R.id.next_number,
            R.id.next2_number,
    };

    private final View numberViewHolder;
    private final TextView[] numberViews;
    private final TextView focusedBackground;

    /** The min value of this digit. Default is 0. */
    private int minValue;

    /** The max value of this digit. Default is 9. */
    private int maxValue;

    private int currentValue;

    /**
     * Target of the current step; copied into currentValue when the scroll ends or the animations
     * are cancelled.
     */
    private int nextValue;
    /**
     * Height of one slot. The holder rests at scrollY = textHeight, and a step scrolls one more
     * slot up or down from there.
     */
    private final int textHeight;
    private final OverScroller scroller;

    /**
     * Static, so all pickers share them; setTarget moves them onto this picker's views before each
     * step.
     */
    private static Animator focusedEnterAnimator;
    private static Animator focusedExitAnimator;
    private static Animator adjacentEnterAnimator;
    private static Animator adjacentExitAnimator;

    /**
     * 1.0 and 0.3 once loadAnimators has run; cancelAnimations restores these on the centre and
     * its neighbours.
     */
    private static float focusedAlpha, adjacentAlpha;

    /**
     * Set on key-up so the next key-down starts a step at once, cutting a running scroll short.
     * Auto-repeat key-downs while a scroll runs only finish it, so a held key steps at most once
     * per 250 ms scroll.
     */
    private boolean scrollPending;

    private PinDialogFragment dialogFragment;

    private PinNumberPicker nextNumberPicker;

    public PinNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PinNumberPicker(
            Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // The layout is attached to this view, so root is this picker.
        View root = inflate(context, R.layout.vod_pin_number_picker, this);

        // The number digit view holder.
        numberViewHolder = root.findViewById(R.id.number_view_holder);
        // The focused background of the digit.
        focusedBackground = (TextView) root.findViewById(R.id.focused_background);

        // Initialize the text views.
        numberViews = new TextView[numberViewIds.length];
        for (int i = 0; i < numberViewIds.length; i++) {
            numberViews[i] = (TextView) root.findViewById(numberViewIds[i]);
        }

        textHeight = (int) context.getResources()
                .getDimensionPixelSize(R.dimen.pin_number_picker_text_view_height);
        scroller = new OverScroller(context);

        numberViewHolder.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateFocusState();
            }
        });

        numberViewHolder.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Ends the animators and commits nextValue, so the new step starts from
                        // the previous target.
                        if (!scroller.isFinished() || scrollPending) {
                            cancelAnimations();
                        }
                        if (scroller.isFinished() || scrollPending) {
                            scrollPending = false;
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                // Down increases with wraparound: in range 0..9, value 9 becomes
                                // adjust(10) = 0.
                                nextValue = adjustValueInValidRange(currentValue + 1);
                                animateScroll(true);
                                // Scrolls one slot over 250 ms. computeScroll applies each offset
                                // from the resting position.
                                scroller.startScroll(
                                        0, 0, 0, textHeight, 250);
                            } else {
                                nextValue = adjustValueInValidRange(currentValue - 1);
                                animateScroll(false);
                                scroller.startScroll(
                                        0, 0, 0, -textHeight, 250);
                            }
                            // Labels still centre on currentValue, so the target sits in the
                            // adjacent slot and scrolls into the centre.
                            updateText();
                            invalidate();
                        }
                        return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        scrollPending = true;
                        return true;
                    }
                }
                return false;
            }
        });

        // Resting position, in line with the offset computeScroll adds.
        numberViewHolder.setScrollY(textHeight);

        // Leaves the digit unset: currentValue = -1 and the centre shows a dash.
        setRange(0, 9);
    }

    /**
     * Wraps a value that is at most one interval outside the range. For 0..9 the interval is 10,
     * so -1 gives 9 and 10 gives 0; values below -10 or above 19 throw.
     */
    private int adjustValueInValidRange(int value) {
        int interval = maxValue - minValue + 1;
        if (value < minValue - interval || value > maxValue + interval) {
            throw new IllegalArgumentException("The value( " + value + ") is too small or too big to adjust");
        }
        if (value < minValue) {
            return value + interval;
        } else if (value > maxValue) {
            return value - interval;
        }
        return value;
    }

    /**
     * Unfocused view: the centre shows a bullet when a value is set and the other slots are blank;
     * an unset centre keeps its text.
     */
    private void updateDigitViews() {
        for (int i = 0; i < numberViewIds.length; ++i) {
            if (i == numberViewIds.length >> 1) {
                if (currentValue >= minValue && currentValue <= maxValue) {
                    numberViews[i].setText("\u2022");
                }
            } else {
                numberViews[i].setText("");
            }
        }
    }

    /**
     * Loads the shared number animators if they are not loaded yet.
     *
     */
    public static void loadAnimators(Context context) {
        // Only this animator is checked, so all four load once per process.
        if (focusedEnterAnimator == null) {
            focusedAlpha = 1.0f;
            adjacentAlpha = 0.3f;
            focusedEnterAnimator = AnimatorInflater.loadAnimator(context, R.animator.pin_focused_number_enter);
            focusedExitAnimator = AnimatorInflater.loadAnimator(context, R.animator.pin_focused_number_exit);
            adjacentEnterAnimator = AnimatorInflater.loadAnimator(context, R.animator.pin_adjacent_number_enter);
            adjacentExitAnimator = AnimatorInflater.loadAnimator(context, R.animator.pin_adjacent_number_exit);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // True while the scroll runs; once it ends, the target becomes the value.
        if (scroller.computeScrollOffset()) {
            numberViewHolder.setScrollY(scroller.getCurrY() + textHeight);
            updateText();
            invalidate();
        } else if (currentValue != nextValue) {
            currentValue = nextValue;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up is handled here, so digits and Enter act once per press.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();

            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Digit key codes are consecutive, so this yields 0 to 9. setNextValue throws if
                // the digit is outside the range.
                setNextValue(keyCode - KeyEvent.KEYCODE_0);

                // if this is the last number picker
                if (nextNumberPicker == null) {
                    // cancel all animations to set the number picker background
                    // to the chosen number
                    cancelAnimations();
                }
            } else if (!(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                return super.dispatchKeyEvent(event);
            }

            // if this is the last number picker
            if (nextNumberPicker == null) {
                // The fragment builds the PIN from all pickers; an empty result is not submitted.
                String pin = dialogFragment.getPinInput();
                if (!TextUtils.isEmpty(pin)) {
                    dialogFragment.submitPin(pin);
                }
            } else {
                // focus to the next number picker
                nextNumberPicker.requestFocus();
            }

            // Consumed, so the default handler does not also act on digits or Enter.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Throws while unset, which after setRange means currentValue = minValue - 1.
     */
    public int getValue() {
        if (currentValue >= minValue && currentValue <= maxValue) {
            return currentValue;
        } else {
            throw new IllegalStateException("Value is not set");
        }
    }

    /**
     * end() jumps each animator to its final state. The value is then committed and the centre and
     * its neighbours reset to their resting alphas; the outer slots are left as they are.
     */
    void cancelAnimations() {
        adjacentExitAnimator.end();
        focusedExitAnimator.end();
        focusedEnterAnimator.end();
        adjacentEnterAnimator.end();

        currentValue = nextValue;
        numberViews[1].setAlpha(adjacentAlpha);
        numberViews[2].setAlpha(focusedAlpha);
        numberViews[3].setAlpha(adjacentAlpha);
    }

    /**
     * Resets the picker to unset and shows a dash in the centre, discarding any chosen value.
     */
    public void setRange(int minValue, int maxValue) {
        if (minValue > maxValue) {
            throw new IllegalArgumentException("The min value should be greater than or equal to the max value");
        }
        currentValue = minValue - 1;
        nextValue = currentValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        updateDigitViews();
        numberViews[numberViewIds.length >> 1].setText("\u2014");
    }

    /**
     * up = true (Down key) fades slots 1 and 2 and brings up 3 and 4 as the strip moves up; false
     * mirrors this one slot higher.
     */
    void animateScroll(boolean up) {
        if (up) {
            adjacentExitAnimator.setTarget(numberViews[1]);
            focusedExitAnimator.setTarget(numberViews[2]);
            focusedEnterAnimator.setTarget(numberViews[3]);
            adjacentEnterAnimator.setTarget(numberViews[4]);
        } else {
            adjacentEnterAnimator.setTarget(numberViews[0]);
            focusedEnterAnimator.setTarget(numberViews[1]);
            focusedExitAnimator.setTarget(numberViews[2]);
            adjacentExitAnimator.setTarget(numberViews[3]);
        }
        adjacentExitAnimator.start();
        focusedExitAnimator.start();
        focusedEnterAnimator.start();
        adjacentEnterAnimator.start();
    }

    /**
     * On focus it shows the background and the numbers. On losing focus it aborts any scroll,
     * commits its target, hides the digits and restores the rest position.
     */
    public void updateFocusState() {
        cancelAnimations();
        if (numberViewHolder.isFocused()) {
            focusedBackground.setVisibility(View.VISIBLE);
            updateText();
        } else {
            focusedBackground.setVisibility(View.GONE);
            if (!scroller.isFinished()) {
                currentValue = nextValue;
                scroller.abortAnimation();
            }
            updateDigitViews();
            numberViewHolder.setScrollY(textHeight);
        }
    }

    /**
     * Only redraws while focused. A first focus on an unset picker starts at minValue.
     */
    public void updateText() {
        if (numberViewHolder.isFocused()) {
            if (currentValue < minValue || currentValue > maxValue) {
                currentValue = minValue;
                nextValue = minValue;
            }
            // Fills the slots from currentValue - 2 with wraparound: in 0..9 with value 0 they
            // read 8, 9, 0, 1, 2.
            int index = adjustValueInValidRange(currentValue - 2);
            for (int i = 0; i < numberViewIds.length; ++i) {
                numberViews[i].setText(String.valueOf(adjustValueInValidRange(index)));
                ++index;
                index = adjustValueInValidRange(index);
            }
        }
    }

    /**
     * Focusability follows enabled, so a disabled picker cannot take D-pad focus.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        numberViewHolder.setFocusable(enabled);
        for (int i = 0; i < numberViewIds.length; ++i) {
            numberViews[i].setEnabled(enabled);
        }
    }

    public void setNextNumberPicker(PinNumberPicker nextNumberPicker) {
        this.nextNumberPicker = nextNumberPicker;
    }

    /**
     * Does not scroll. The value is committed by cancelAnimations when focus leaves or the picker
     * is last, or by computeScroll on the next draw.
     */
    void setNextValue(int nextValue) {
        if (nextValue < minValue || nextValue > maxValue) {
            throw new IllegalStateException("Value is not set");
        }
        this.nextValue = adjustValueInValidRange(nextValue);
    }

    public void setPinDialogFragment(PinDialogFragment pinDialogFragment) {
        this.dialogFragment = pinDialogFragment;
    }

}
