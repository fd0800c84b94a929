/*
 * Layout that infers soft keyboard visibility from height changes between measure passes and tells
 * a KeyboardListener. With no listener, it measures as usual.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {
    private static final String TAG = MyLinearLayout.class.getName();

    public static interface KeyboardListener {
        public void onKeyboardShown();

        public void onKeyboardHidden();
    }

    public KeyboardListener getListener() {
        return listener;
    }

    KeyboardListener listener;

    public MyLinearLayout(Context context) {
        super(context);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public MyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (listener != null) {
            // The proposed height comes from the new measure spec, and the actual height from the
            // last layout.
            final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
            final int actualHeight = getHeight();
            Log.e(TAG, "prop: " + proposedheight + " act: " + actualHeight);
            // A height of 0 means no layout yet, so nothing is reported. Any shrink counts as
            // shown, e.g. 1800 to 1000. Growth over 200 pixels counts as hidden, e.g. 1000 to
            // 1800, while growth of 200 or less is ignored. Every qualifying pass calls the
            // listener again, so it can get repeated calls.
            if (actualHeight == 0) {
            } else if (actualHeight > proposedheight) {
                listener.onKeyboardShown();
            } else if (proposedheight - actualHeight > 200) {
                listener.onKeyboardHidden();
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
