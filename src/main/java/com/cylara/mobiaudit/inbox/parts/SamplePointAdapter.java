/*
 * Lists the sample points of the selected project as the second inbox level. Construction clears
 * the selected sample point and script but keeps the selected project, reads the manager's sample
 * point list, registers for change callbacks and sets the inbox badge to that count. onChanged
 * repeats the read and the badge update.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.surveys.SurveyListManager;

import java.util.ArrayList;

public class SamplePointAdapter extends BaseItemAdapter implements SurveyListManager.Listener {
    private LayoutInflater inflater;
    ArrayList<SamplePoint> samplePoints;
    private BaseInboxFragment fragment;

    public SamplePointAdapter(BaseInboxFragment fragment) {
        // resetting the selected sample point and script
        SurveyListManager.getInstance().setSamplePoint(null);
        SurveyListManager.getInstance().setScript(null);

        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        this.samplePoints = SurveyListManager.getInstance().getSamplePoints();
        SurveyListManager.getInstance().setListener(this);

        ((MobiAudit) this.fragment.getActivity())
                .setInboxBadge(samplePoints.size());
    }

    public SamplePoint getSamplePoint(int index) {
        return samplePoints.get(index);
    }

    @Override
    public void onChanged() {
        // Replaced wholesale; the badge update and notifyDataSetChanged need an attached activity,
        // while the empty-state check runs regardless.
        this.samplePoints = SurveyListManager.getInstance().getSamplePoints();
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            ((MobiAudit) activity).setInboxBadge(samplePoints.size());
            notifyDataSetChanged();
        }
        if (getCount() == 0) {
            fragment.refreshEmptyState();
        }
    }

    @Override
    public int getCount() {
        return samplePoints.size();
    }

    @Override
    public Object getItem(int i) {
        return getSamplePoint(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever the list does.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the project row layout with the location id as title and the unescaped location
        // as subtitle, both parsed as HTML; convertView is ignored.
        View view = inflater.inflate(R.layout.project_list_item, null);
        TextView projectTitle = (TextView) view
                .findViewById(R.id.projectTitle);
        TextView projectSubTitle = (TextView) view
                .findViewById(R.id.projectSubTitle);

        SamplePoint samplePoint = getSamplePoint(position);

        projectTitle.setText(Html.fromHtml(samplePoint.getLocID()));
        projectSubTitle.setText(Html.fromHtml(samplePoint
                .getLocationUnescaped()));

        return view;
    }

}
