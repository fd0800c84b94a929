/*
 * Lists the scripts of the selected sample point, clearing only the selected script on
 * construction. When isWithOneInstanceThatIsNotTemplate holds, the row shows that script's first
 * instance directly through bindSurvey, prefixed with the script name; otherwise it is a plain
 * name row. Badge and change handling follow the same pattern as the other list adapters.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.surveys.SurveyListManager;

import java.util.ArrayList;

public class ScriptAdapter extends AbstractSurveyAdapter implements SurveyListManager.Listener {
    private LayoutInflater inflater;
    ArrayList<Script> scripts;
    private BaseInboxFragment fragment;

    public ScriptAdapter(BaseInboxFragment fragment) {
        // resetting the selected script
        SurveyListManager.getInstance().setScript(null);

        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        this.scripts = SurveyListManager.getInstance().getScripts();
        SurveyListManager.getInstance().setListener(this);

        ((MobiAudit) this.fragment.getActivity()).setInboxBadge(scripts.size());
    }

    public Script getScript(int index) {
        return scripts.get(index);
    }

    @Override
    public void onChanged() {
        // Same refresh order as the other adapters: reload, then badge and notify only with an
        // activity, then the empty-state check.
        this.scripts = SurveyListManager.getInstance().getScripts();
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            ((MobiAudit) activity).setInboxBadge(scripts.size());
            notifyDataSetChanged();
        }
        if (getCount() == 0) {
            fragment.refreshEmptyState();
        }
    }

    @Override
    public int getCount() {
        return scripts.size();
    }

    @Override
    public Object getItem(int i) {
        return getScript(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        Script script = getScript(position);
        // The name is HTML-encoded before use because bindSurvey parses the title as HTML; for
        // example "A&B" becomes "A&amp;B - " followed by the inbox id.
        if (script.isWithOneInstanceThatIsNotTemplate()) {
            view = inflater.inflate(R.layout.instance_list_item, null);
            bindActionButtons(view);
            bindSurvey(view, script.getFirstInstance(), fragment, TextUtils.htmlEncode(script.getNameUnescaped()) + " - ");
        } else {
            view = inflater.inflate(R.layout.project_list_item, null);
            TextView projectTitle = (TextView) view
                    .findViewById(R.id.projectTitle);
            TextView projectSubTitle = (TextView) view
                    .findViewById(R.id.projectSubTitle);

            // Plain rows set the name as literal text, not HTML, and hide the subtitle.
            projectTitle.setText(script.getNameUnescaped());
            projectSubTitle.setVisibility(View.GONE);
        }
        return view;
    }

}
