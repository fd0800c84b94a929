package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cylara.mobiaudit.surveys.SessionLogger;
import com.cylara.mobiaudit.util.StringUtils;

public class MyEditText extends EditText {
    public TextBoxActivity activity;

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        SessionLogger.logEvent("s", "" + selStart + "\u001f" + selEnd);
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The entry holds the inserted text, escaped, then the start and the replaced length;
        // typing "a" at index 3 logs "a", 3 and 0.
        SessionLogger.logEvent("c", StringUtils.escape(text.subSequence(start, start + lengthAfter).toString()) + "\u001f" + start
                + "\u001f" + lengthBefore);
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    public void logEditFinished() {
        SessionLogger.logEvent("e", "");
    }

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acts on release of back before the keyboard consumes the key; activity must already be
        // set, as TextBoxActivity.onCreate does.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            activity.returnResult();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
