/*
 * Shared binding for inbox rows that show a single survey instance. A subclass inflates a layout
 * holding the submit, accept and submitting-progress controls, then calls bindActionButtons to
 * label the buttons and bindSurvey to fill in the title, timestamp, status line and custom
 * properties from a Survey. The submit and accept buttons get the owning fragment as their click
 * listener and the survey as their tag, so the fragment can read the survey back from the clicked
 * view. All labels come from StringManager keys rather than Android string resources.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.localization.StringManager;

import java.util.List;

public abstract class AbstractSurveyAdapter extends BaseItemAdapter {
    private String translate(String key){
        return StringManager.getInstance().getString(key);
    }

    /**
     * Sets only the text of the three buttons; their visibility is decided elsewhere, for submit
     * by bindSurvey.
     */
    protected void bindActionButtons(View view) {
        ((Button)view.findViewById(R.id.surveySubmit)).setText(translate("R.string.button_submit"));
        ((Button)view.findViewById(R.id.surveyAccept)).setText(translate("R.string.button_accept"));
        ((Button)view.findViewById(R.id.surveySubmitting)).setText(translate("R.string.button_submit"));
    }

    /**
     * lable is prepended raw to the inbox id and the result is parsed as HTML, so callers must
     * pass it already HTML-encoded; ScriptAdapter encodes the script name and SurveyAdapter passes
     * an empty string.
     */
    protected void bindSurvey(View view, Survey survey, BaseInboxFragment fragment, String lable) {
        TextView projectTitle = (TextView) view.findViewById(R.id.projectTitle);
        TextView projectSubTitle = (TextView) view.findViewById(R.id.projectSubTitle);
        TextView customProperties = (TextView) view.findViewById(R.id.customProperties);

        projectTitle.setText(Html.fromHtml(lable + survey.getIdForInbox()));
        projectSubTitle.setText(Html.fromHtml(survey.getTimestampString()));

        Button submit = (Button) view.findViewById(R.id.surveySubmit);
        Button accept = (Button) view.findViewById(R.id.surveyAccept);
        View actionS = view.findViewById(R.id.actions_separator);
        View submitting = view.findViewById(R.id.submittingProgress);
        boolean showActions = false;

        // Submit shows only while the survey is not submitting, and either stat is "complete" or
        // allowSendIncomplete is "1" with a non-empty stat; for example stat "" with
        // allowSendIncomplete "1" keeps it hidden, and a null stat always hides it.
        if (survey.getStat() != null
                && (survey.getStat().equals("complete") || ("1".equals(survey.getAllowSendIncomplete()) && !"".equals(survey.getStat())))
                && survey.submitting == false) {
            showActions = true;
            submit.setVisibility(View.VISIBLE);
            submit.setOnClickListener(fragment);
            submit.setTag(survey);
        } else {
            submit.setVisibility(View.GONE);
        }

        if (survey.submitting == true) {
            submitting.setVisibility(View.VISIBLE);
        } else {
            submitting.setVisibility(View.GONE);
        }

        // Accept is decided independently of submit, so both buttons can be visible at once.
        if (survey.isAcceptanceRequired()) {
            showActions = true;
            accept.setVisibility(View.VISIBLE);
            accept.setOnClickListener(fragment);
            accept.setTag(survey);
        } else {
            accept.setVisibility(View.GONE);
        }

        // The separator appears when at least one of submit or accept is shown; the submitting
        // progress view does not count.
        if (showActions) {
            actionS.setVisibility(View.VISIBLE);
        } else {
            actionS.setVisibility(View.GONE);
        }

        TextView status = (TextView) view.findViewById(R.id.interviewStatus);
        // Status is shown only when work is "1": saved with shouldSubmitOnCompleted gives
        // completed-not-uploaded, saved without it gives suspended-not-uploaded, and unsaved gives
        // suspended-uploaded.
        if ("1".equals(survey.getWork())) {
            if (survey.getSaved()) {
                if (survey.isShouldSubmitOnCompleted()) {
                    status.setText(translate("R.string.label_status_completed_not_uploaded"));
                } else {
                    status.setText(translate("R.string.label_status_suspended_not_uploaded"));
                }
            } else {
                status.setText(translate("R.string.label_status_suspended_uploaded"));
            }
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }

        List<CustomProperty> customPropertiesData = survey.getCustomProperties();
        // The properties line needs both a non-empty list and a non-null formatted string; any
        // other case hides the view.
        if (customPropertiesData != null && customPropertiesData.size() > 0) {
            String customPropertiesText = survey.getCustomPropertiesString();
            if (customPropertiesText != null) {
                customProperties.setVisibility(View.VISIBLE);
                customProperties.setText(Html.fromHtml(customPropertiesText));
            } else {
                customProperties.setVisibility(View.GONE);
            }
        } else {
            customProperties.setVisibility(View.GONE);
        }
    }
}
