/*
 * Full-screen editor for one survey answer. The caller passes the current text, a title, a rule
 * type and optional labels as intent extras, and gets the trimmed text back under "EXTRAKEY_VALUE"
 * with RESULT_OK. returnResult is the exit path, reached from the done button, the keyboard's done
 * action, back, a barcode scan, the keyboard being hidden, and a pause while a session audio
 * recorder exists. While visible, the screen starts and stops the survey's active-time counter and
 * records pause time for the app lock.
 */
package com.cylara.mobiaudit.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.barcode.BarcodeListener;
import com.cylara.mobiaudit.barcode.BarcodeScanner;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.surveys.SessionLogger;

public class TextBoxActivity extends AppCompatActivity implements MyLinearLayout.KeyboardListener {
    private boolean returningFromChild; // flag whether we are returning from a child activity
    /**
     * Set by returnResult; onPause checks it so it does not send the result again.
     */
    private boolean resultSent; // flag that the result has been sent
    private BarcodeScanner barcodeScanner;
    /**
     * When true, the next pause skips recording the pause time and resets the flag.
     */
    private boolean skipAppLock;
    private TextView titleView;
    MyEditText editText;
    MyLinearLayout layout;
    /**
     * Hides only count after a show has been seen, so the layout's first measurements do not close
     * the screen.
     */
    boolean keyboardShown = false;
    /**
     * Uptime of the last configuration change; 0 means none yet.
     */
    private long lastConfigChangeTime = 0;
    /**
     * Used for rule type 26: a scan replaces the whole text with the barcode and returns at once.
     * Failures are swallowed.
     */
    private BarcodeListener resultCallback = new BarcodeListener() {
        @Override
        public void onBarcodeScanned(int barcodeFormat, String barcode) {
            try {
                editText.getEditableText().clear();
                editText.getEditableText().append(barcode);
                returnResult();
            } catch (Exception e) {
            }
        }
    };

    private String getLocalizedString(String key) {
        return StringManager.getInstance().getString(key);
    }

    private void applyLocalizedLabels() {
        final Button buttonDone = (Button) this.findViewById(R.id.buttonDone);
        buttonDone.setText(getLocalizedString("R.string.button_done"));
        final MyEditText textBox = (MyEditText) this.findViewById(R.id.textBox);
        textBox.setHint(getLocalizedString("R.string.hint_enter_comment"));
    }

    /**
     * Saves SurveyActivity's shared recorder if one exists; errors are only printed.
     */
    private void saveAudioRecording() {
        if (SurveyActivity.audioRecorder != null) {
            try {
                SurveyActivity.audioRecorder.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onKeyboardHidden() {
        // Closes the editor on a hide only after a show, and not within 1000 ms of a configuration
        // change. Example: a rotation at uptime 5000 and a hide at 5600 differ by 600, so the hide
        // is ignored; a hide at 6200 returns the result.
        if (keyboardShown && (lastConfigChangeTime == 0 || SystemClock.uptimeMillis() - lastConfigChangeTime > 1 * 1000)) {
            returnResult();
        }
    }

    @Override
    public void onKeyboardShown() {
        keyboardShown = true;
    }

    /**
     * Sends the trimmed text, and logEditFinished writes the end-of-edit event before finish.
     */
    public void returnResult() {
        resultSent = true;
        final Intent data = new Intent("RESULT_ACTION");
        data.putExtra("EXTRAKEY_VALUE", editText.getText().toString().trim());
        editText.logEditFinished();
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 44442, result 12 marks a return from the child, and result 14 is passed on
        // to this activity's caller before finishing.
        if (requestCode == 44442) {
            if (resultCode == 12) {
                returningFromChild = true;
            } else if (resultCode == 14) {
                setResult(14);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        returnResult();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation can resize the layout the way a keyboard does; clearing the flag and stamping
        // the time keeps onKeyboardHidden from returning early.
        keyboardShown = false;
        lastConfigChangeTime = SystemClock.uptimeMillis();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        this.setContentView(R.layout.textbox_activity);
        // Labels are set after setContentView so the views exist; the caller's hint and done text
        // below replace them when non-empty.
        applyLocalizedLabels();
        final Intent starter = this.getIntent();
        final String existingText = starter.getStringExtra("EXTRAKEY_VALUE");
        final String title = starter.getStringExtra("EXTRAKEY_TITLE");
        final int ruleType = starter.getIntExtra("EXTRAKEY_RULETYPE", 0);
        final String doneText = starter.getStringExtra("EXTRAKEY_STRING_DONE");
        final String hintText = starter.getStringExtra("EXTRAKEY_STRING_HINT");
        final boolean singleLine = starter.getBooleanExtra("EXTRAKEY_SINGLE_LINE", false);
        SessionLogger.logEvent("C", "");

        titleView = (TextView) this.findViewById(R.id.title);
        layout = (MyLinearLayout) this.findViewById(R.id.root);
        layout.setListener(this);
        titleView.setText(Html.fromHtml(title));

        editText = (MyEditText) findViewById(R.id.textBox);
        // A hint of the caller's own replaces the localized hint set by applyLocalizedLabels. The
        // done label below does the same.
        if (hintText != null && !hintText.isEmpty())
            editText.setHint(hintText);
        // Rule type 6 allows signed whole numbers and 4 allows signed decimals; the single-line
        // option applies only to other types.
        if (ruleType == 6) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (ruleType == 4) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            if (singleLine) {
                editText.setSingleLine(singleLine);
            }
        }

        // The field is emptied before the existing text goes in, and the cursor is then moved to
        // the end.
        editText.getEditableText().clear();
        editText.getEditableText().append(existingText);
        try {
            editText.setSelection(existingText.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        editText.activity = this;
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    returnResult();
                }
                // Returning false lets the default editor handling still run after returnResult.
                return false;
            }
        });
        editText.postDelayed(new Runnable() {

            @Override
            public void run() {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 200);

        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
        final Button done = (Button) this.findViewById(R.id.buttonDone);
        if (doneText != null && !doneText.isEmpty())
            done.setText(doneText);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        // Set true here and cleared in onResume.
        returningFromChild = true;
        // Only rule type 26 gets a scanner, which is opened in onResume and closed in onPause.
        if (ruleType == 26) {
            barcodeScanner = new BarcodeScanner(this, resultCallback);
        }
    }

    @Override
    protected void onPause() {
        try {
            // Stops the survey's active time; failures, such as a missing live SurveyActivity, are
            // only printed.
            SurveyActivity.liveInstance.survey.activeTimeStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Leaving without a result saves the audio recording and returns the current text, but only
        // while a session audio recorder exists.
        if (!resultSent) { // return result if not already saved the survey
            if (SurveyActivity.audioRecorder != null) {
                saveAudioRecording();
                returnResult();
            }
        }
        super.onPause();
        // Records the pause time for the app lock unless skipAppLock was set, in which case the
        // flag is consumed here.
        if (!skipAppLock) {
            // we go to the background, lock the app
            MobiAuditApplication.recordPauseTime();
        } else {
            skipAppLock = false;
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
    }

    @Override
    protected void onResume() {
        // A down event then an up event at the field's top-left corner act as a tap on it each
        // time the activity resumes.
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));

        super.onResume();
        try {
            // Restarts the active time that onPause stopped.
            SurveyActivity.liveInstance.survey.activeTimeStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
        returningFromChild = false;
        if (barcodeScanner != null) {
            barcodeScanner.open();
        }
    }
}
