package com.jaltavan.vodauth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that keeps the row the user chose, by position and by view, apart from the
 * ListView's own selection, so that it is still known after focus moves to another list.
 */
public class MyListView extends ListView {

    int selectedPos = -1;
    View curView;

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    public void setSelectedPos(int position) {
        selectedPos = position;
    }

    public View getCurView() {
        return curView;
    }

    public void setSelectedView(View view) {
        curView = view;
    }
}
