/*
 * Stand-in for the OtpEditText widget of the OtpEditText2 library, which no registry here serves.
 * A plain EditText that hands the whole code to its listener once as many characters as the
 * layout's android:maxLength have been typed.
 */
package com.broooapps.otpedittext2;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import listener.OtpCompleteListener;

public class OtpEditText extends EditText {

    private OtpCompleteListener completeListener;

    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (completeListener != null && s.length() == codeLength()) {
                    completeListener.onComplete(s.toString());
                }
            }
        });
    }

    private int codeLength() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return 4;
    }

    public void setOnCompleteListener(OtpCompleteListener listener) {
        completeListener = listener;
    }
}
