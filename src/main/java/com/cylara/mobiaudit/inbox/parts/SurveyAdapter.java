/*
 * Lists the filtered surveys from SurveyListManager at the lowest inbox level. Templates are drawn
 * as a new-interview row whose button only carries a label, while other surveys use the shared
 * instance row through bindSurvey with an empty title prefix. Unlike the other list adapters it
 * clears no selection on construction; it reads the list, registers for change callbacks and sets
 * the badge to the survey count.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.SurveyListManager;
import com.cylara.mobiaudit.localization.StringManager;

import java.util.ArrayList;

public class SurveyAdapter extends AbstractSurveyAdapter implements SurveyListManager.Listener {
    private LayoutInflater inflater;
    ArrayList<Survey> surveys;
    BaseInboxFragment fragment;

    public SurveyAdapter(BaseInboxFragment fragment) {
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        this.surveys = SurveyListManager.getInstance().getFilteredSurveys();
        SurveyListManager.getInstance().setListener(this);

        ((MobiAudit) this.fragment.getActivity())
                .setInboxBadge(surveys.size());
    }

    private String translate(String key){
        return StringManager.getInstance().getString(key);
    }

    public Survey getSurvey(int index) {
        return surveys.get(index);
    }

    @Override
    public void onChanged() {
        // Reload, then badge and notify only while an activity exists, then the empty-state check.
        this.surveys = SurveyListManager.getInstance().getFilteredSurveys();
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            ((MobiAudit) activity).setInboxBadge(surveys.size());
            notifyDataSetChanged();
        }
        if (getCount() == 0) {
            fragment.refreshEmptyState();
        }
    }

    @Override
    public int getCount() {
        return surveys.size();
    }

    @Override
    public Object getItem(int i) {
        return getSurvey(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;

        Survey survey = getSurvey(position);

        // A null entry inflates nothing and view stays null.
        if (survey != null) {
            if (survey.isTemplate()) {
                view = inflater.inflate(
                        R.layout.instance_list_item_new_interview, null);
                Button newInterviewButton = (Button) view
                        .findViewById(R.id.lableNewInstance);
                newInterviewButton.setText(translate("R.string.button_new_interview"));
                // Not clickable, so the button does not consume taps and the row itself receives
                // the click.
                newInterviewButton.setClickable(false);
            } else {
                view = inflater.inflate(R.layout.instance_list_item, null);
                bindActionButtons(view);
                bindSurvey(view, survey, fragment, "");
            }
        }

        return view;
    }

}
