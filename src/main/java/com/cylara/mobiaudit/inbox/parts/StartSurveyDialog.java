/*
 * Dialog shown before opening a survey; callers must supply the survey with setSurvey and the
 * inbox fragment with setCallback before showing it. It shows client, name, location and inbox id
 * and offers start (or resume), practice and cancel. Start calls back with the practice flag
 * false; practice first asks for confirmation in a second dialog and then calls back with true;
 * both paths dismiss this dialog. A template whose start date has not passed gets start disabled
 * and a warning.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.util.StringUtils;

public class StartSurveyDialog extends DialogFragment {
    /**
     * No instance state is saved here, so after recreation this is null and onCreateView
     * dismisses.
     */
    private Survey survey;
    private BaseInboxFragment callback;

    private String translate(String key){
        return StringManager.getInstance().getString(key);
    }

    private void setupButtonLabels(View view) {
        ((Button)view.findViewById(R.id.buttonStart)).setText(translate("R.string.button_start"));
        ((Button)view.findViewById(R.id.buttonPractice)).setText(translate("R.string.button_practice"));
        ((Button)view.findViewById(R.id.buttonCancel)).setText(translate("R.string.button_cancel"));
    }

    /**
     * The listener is set through a static setter on ConfirmDialogFragment rather than on this
     * instance; its click leads to startSurvey(true), which also dismisses this dialog.
     */
    protected void confirmPractice() {
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance();
        confirmDialog.setTitle(translate("R.string.title_warning"));
        confirmDialog.setMessage(translate("R.string.message_enter_practice"));
        confirmDialog.setPositiveText(translate("R.string.button_ok"));
        confirmDialog.setNegativeText(translate("R.string.button_cancel"));
        ConfirmDialogFragment.setListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSurvey(true);
            }
        });
        confirmDialog.show(this.getFragmentManager(), "CONFIRM_PRACTICE");
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public void setCallback(BaseInboxFragment callback) {
        this.callback = callback;
    }

    /**
     * Requires setCallback first; the fragment is notified before this dialog is dismissed.
     */
    protected void startSurvey(boolean isPractice) {
        callback.openSurveyWithFlag(survey, isPractice);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditApplication.clearPauseTime();

        Dialog dlg;

        dlg = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);

        // Width is 90% of the activity's decor view, capped at the dimension; for example decor
        // width 1080 gives 972, capped to 600 if that is the max, while decor width 600 gives 540
        // and stays.
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
        int curentWidth = (int) (getActivity().getWindow().getDecorView().getWidth() * 0.9);
        int dialogWidth = curentWidth <= maxWidth ? curentWidth : maxWidth;

        dlg.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing survey closes the dialog and returns no view instead of reaching the lookups
        // below.
        if (this.survey == null) {
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.start_survey_dialog, container, false);

        setupButtonLabels(v);

        TextView projectTitle = (TextView) v.findViewById(R.id.projectTitle);
        TextView surveyTitle = (TextView) v.findViewById(R.id.surveyTitle);
        TextView surveyLocation = (TextView) v.findViewById(R.id.surveyLocation);
        TextView idForInbox = (TextView) v.findViewById(R.id.surveyID);

        projectTitle.setText(Html.fromHtml(StringUtils.unescapeAndEncode(survey.getClientName())));
        surveyTitle.setText(Html.fromHtml(survey.getEscapedName()));
        surveyLocation.setText(Html.fromHtml(this.survey.getLocid() + " - " + this.survey.getEscapedLocation()));

        idForInbox.setText(survey.getIdForInbox());

        Button buttonStart = (Button) v.findViewById(R.id.buttonStart);
        Button buttonPractice = (Button) v.findViewById(R.id.buttonPractice);

        // Only templates are checked for a future start date; start is disabled but practice stays
        // available, and a separate message shows the formatted start date.
        if (survey.isTemplate() && !survey.isStartDatePassed()) {
            buttonStart.setEnabled(false);
            MessageDialog dialog = MessageDialog.newInstance();
            dialog.setTitle(translate("R.string.title_warning"));
            dialog.setMessage(String.format(translate("R.string.message_future_start_date"),
                    DateUtils.formatDate(survey.getStartUtcDate())));
            dialog.setButtonText(translate("R.string.button_ok"));
            dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_START_DATE_FUTURE");
        }

        // Work "1", the same flag that drives the inbox status line, only relabels start to
        // resume; the click still calls startSurvey(false).
        if ("1".equals(survey.getWork())) {
            buttonStart.setText(translate("R.string.button_resume"));
        }

        if (!this.survey.isAllowPracticeMode()) {
            // INVISIBLE rather than GONE keeps the button's space, so the others do not shift.
            buttonPractice.setVisibility(View.INVISIBLE);
        }

        buttonStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSurvey(false);
            }
        });

        buttonPractice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmPractice();
            }
        });

        Button buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }
}
