/*
 * Lists the clients held by SurveyListManager as the top inbox level. Construction clears the
 * selected project, sample point and script in the manager, reads the current client list,
 * registers for change callbacks and sets the activity's inbox badge to the client count.
 * onChanged swaps in the manager's latest list on each change. Closed projects are drawn disabled,
 * half-faded and with a red closed label in place of the count.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.surveys.SurveyListManager;
import com.cylara.mobiaudit.localization.StringManager;

import java.util.ArrayList;

public class ProjectAdapter extends BaseItemAdapter implements SurveyListManager.Listener {
    /**
     * A zero-length animation from 0.5 to 0.5 alpha with fill-after, so a closed row simply stays
     * at half opacity.
     */
    protected AlphaAnimation fadeAnimation = new AlphaAnimation(0.5f, 0.5f);
    private LayoutInflater inflater;
    ArrayList<Project> projects;
    private BaseInboxFragment fragment;

    public ProjectAdapter(BaseInboxFragment fragment) {
        fadeAnimation.setDuration(0);
        fadeAnimation.setFillAfter(true);
        // resetting the selected project, sample point and script
        SurveyListManager.getInstance().setProject(null);
        SurveyListManager.getInstance().setSamplePoint(null);
        SurveyListManager.getInstance().setScript(null);

        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        this.projects = SurveyListManager.getInstance().getClients();
        // Registered after the list is read, so every later change is picked up by onChanged
        // replacing the list.
        SurveyListManager.getInstance().setListener(this);

        ((MobiAudit) this.fragment.getActivity())
                .setInboxBadge(projects.size());
    }

    private String translate(String key){
        return StringManager.getInstance().getString(key);
    }

    public Project getProject(int index) {
        return projects.get(index);
    }

    @Override
    public void onChanged() {
        // The list is replaced by reference; the badge and view refresh run only while the
        // fragment has an activity, but the empty-state refresh is checked either way.
        this.projects = SurveyListManager.getInstance().getClients();
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            ((MobiAudit) activity).setInboxBadge(projects.size());
            notifyDataSetChanged();
        }
        if (getCount() == 0) {
            fragment.refreshEmptyState();
        }
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Object getItem(int i) {
        return getProject(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and each row is newly inflated, yet enabled state and animation
        // are still set in both branches below.
        View view = inflater.inflate(R.layout.project_list_item, null);
        TextView projectTitle = (TextView) view
                .findViewById(R.id.projectTitle);
        TextView projectSubTitle = (TextView) view
                .findViewById(R.id.projectSubTitle);
        Project project = getProject(position);
        projectTitle.setText(Html.fromHtml(project.getNameUnescaped()));
        // The translated label is joined before formatting; for example label "Sample points" and
        // a count of 3 yields "Sample points 3".
        projectSubTitle.setText(String.format(
                translate("R.string.label_sample_points") + " %d", project.getSamplePoints()));
        // Closed projects overwrite the count subtitle with the red closed label.
        if (project.isClosed()) {
            view.setEnabled(false);
            String label = translate("R.string.lable_closed_project");
            projectSubTitle.setText(Html.fromHtml("<font color='red'>" + label + "</font>"));
            view.startAnimation(fadeAnimation);
        } else {
            view.setEnabled(true);
            view.clearAnimation();
        }

        return view;
    }

}
