/*
 * Dialog that offers attachment types as three tappable rows for audio, image and video, all
 * routed to one click listener supplied by configure. configure must run before the view is
 * created, because onCreateView attaches that listener. The listener can read back the question id
 * and the success and failure callbacks through the getters. Both creation steps clear the app's
 * recorded pause time.
 */
package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.localization.StringManager;

public class FileChooserDialog extends DialogFragment implements View.OnClickListener {

    View.OnClickListener clickListener;
    DialogInterface.OnCancelListener cancelListener;
    String successCallback;
    String questionId;
    String failCallback;

    private String getLocalizedString(String key) {
        return StringManager.getInstance().getString(key);
    }

    private void applyLabels(View parent) {
        TextView imageLabel = (TextView) parent.findViewById(R.id.textView1);
        imageLabel.setText(getLocalizedString("filetype_image"));
        TextView audioLabel = (TextView) parent.findViewById(R.id.textView2);
        audioLabel.setText(getLocalizedString("filetype_audio"));
    }

    public String getQuestionId() {
        return questionId;
    }

    /**
     * Stores the listeners, question id and script callbacks; call it before the dialog is shown.
     */
    public void configure(View.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener, String questionId, String successCallback, String failCallback) {
        this.clickListener = clickListener;
        this.cancelListener = onCancelListener;
        this.questionId = questionId;
        this.successCallback = successCallback;
        this.failCallback = failCallback;
    }

    public String getSuccessCallback() {
        return successCallback;
    }

    public String getFailCallback() {
        return failCallback;
    }

    /**
     * The dialog's own onClick does nothing; row taps go to the configured clickListener instead.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditApplication app = MobiAuditApplication.getInstance();
        MobiAuditApplication.clearPauseTime();
        // Builds an AppCompatDialog with the app's dialog style, and hides a title view if the
        // layout has one.
        Dialog dialog = new AppCompatDialog(this.getActivity(), R.style.MyDialogStyle);
        View title = dialog.findViewById(R.id.title);
        if (title != null) {
            title.setVisibility(View.GONE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MobiAuditApplication app = MobiAuditApplication.getInstance();
        MobiAuditApplication.clearPauseTime();
        this.setCancelable(true);
        // The same listener serves all three rows, so it must tell them apart by view id. Only the
        // image and audio labels are localized here.
        View v = inflater.inflate(R.layout.file_chooser, container, false);
        applyLabels(v);
        ((LinearLayout) v.findViewById(R.id.audioLayout)).setOnClickListener(clickListener);
        ((LinearLayout) v.findViewById(R.id.imageLayout)).setOnClickListener(clickListener);
        ((LinearLayout) v.findViewById(R.id.videoLayout)).setOnClickListener(clickListener);
        // getDialog is available because DialogFragment creates the dialog before the view.
        getDialog().setTitle(getLocalizedString("R.string.title_attachment_type"));
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
