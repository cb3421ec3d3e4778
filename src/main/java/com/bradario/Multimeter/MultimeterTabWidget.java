/*
 * Tab bar that restyles each tab indicator as it is added: a single-line white title, size 20,
 * with 10-pixel side padding and a marquee that repeats without end. addView expects every tab
 * view to contain a TextView with the android.R.id.title id.
 */
package com.bradario.Multimeter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

public class MultimeterTabWidget extends TabWidget {

    public MultimeterTabWidget(Context context) {
        super(context);
    }
    
    public MultimeterTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MultimeterTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View v) {
        super.addView(v);

        TextView text = (TextView)v.findViewById(android.R.id.title);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        text.setMarqueeRepeatLimit(-1);
        // A marquee scrolls only in a focused or selected view, so the title is made focusable,
        // including in touch mode.
        text.setFocusable(true);
        text.setFocusableInTouchMode(true);

        text.setTextSize(20);
        text.setTextColor(Color.WHITE);
        text.setPadding(10, 0, 10, 0);
    }
}
