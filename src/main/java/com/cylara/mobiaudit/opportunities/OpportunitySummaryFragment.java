/*
 * Shows one opportunity's summary in a WebView that loads a bundled HTML page with JavaScript on
 * and a bridge object named "MobiAudit". The apply button and the apply menu item both go through
 * startApplyActivity. The profile and survey ids are static and must be set by setSurveyIds before
 * onCreateView, which reads them to fill the bridge. A successful apply result marks the shared
 * current mailbox row and sets the static applied flag, and onResume consumes that flag to return
 * to the opportunities and start a sync. notifySummaryLoaded calls the page's summaryLoaded
 * function on the UI thread.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.surveys.ProfileManager;

public class OpportunitySummaryFragment extends Fragment implements Titled, MailboxListener {

    /**
     * Static, so it is shared by every instance. Only onActivityResult sets it to true, after a
     * successful apply, and onResume clears it.
     */
    private static boolean applied = false;

    public static String cachedSummary;

    public static String cachedSurveyId;

    public static String cachedProfileId;

    /**
     * These are static, so the values from the last setSurveyIds call are seen by any instance.
     * They must be set before onCreateView builds the bridge.
     */
    private static String profileId;
    private static String surveyId;
    private WebView webView;
    private LinearLayout rootLayout;

    /**
     * Opens the apply screen, unless the opportunity was already applied for.
     */
    private void startApplyActivity() {
        // currentMailbox is the application-wide row being viewed. If it is already applied, only
        // a toast is shown and no activity starts.
        if (MobiAuditApplication.currentMailbox.getApplyed()) {
            Toast.makeText(MobiAuditApplication.getAppContext(), lookupString("R.string.oppo_apply_applyed"), Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent i = new Intent(this.getActivity(), ApplyActivity.class);
            i.putExtra("EXTRAKEY_INSTANCE_ID", surveyId);
            i.putExtra("EXTRAKEY_PROFILE_ID", profileId);
            // The request code 34449 is the one onActivityResult matches. Starting the activity
            // through the fragment routes the result back to this fragment.
            startActivityForResult(i, 34449);
        }
    }

    /**
     * sets menu texts
     *
     * @param menu - menu
     */
    private void setApplyMenuTitle(Menu menu) {
        // Runs right after the menu is inflated in onCreateOptionsMenu. R.menu.oo_summary_fragment
        // must contain menu_apply, or item is null here.
        MenuItem item = menu.findItem(R.id.menu_apply);
        item.setTitle(lookupString("R.string.button_apply"));
    }

    private void setApplyButtonText(LinearLayout rootLayout) {
        Button applyButton = (Button) rootLayout.findViewById(R.id.buttonApply);
        applyButton.setText(lookupString("R.string.button_apply"));
    }

    /**
     * @param id - id to lookup
     * @return String
     */
    private String lookupString(String id) {
        // Keys are plain strings such as "R.string.button_apply" that StringManager resolves. They
        // are not Android resource ids.
        return StringManager.getInstance().getString(id);
    }

    /**
     * Tells the summary page that its data has been loaded.
     */
    public void notifySummaryLoaded(String summary) {
        // When the fragment is detached, getActivity is null and the call is dropped. Otherwise
        // the WebView is reached on the UI thread, as WebView requires.
        FragmentActivity a = this.getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl("javascript:summaryLoaded()");
                    }
                }
            });
        }

    }

    public void setSurveyIds(String profile, String surveyInstanceId) {
        OpportunitySummaryFragment.profileId = profile;
        OpportunitySummaryFragment.surveyId = surveyInstanceId;
    }

    @Override
    public String getTitle() {
        return lookupString("R.string.web_survey_summary");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result carrying EXTRAKEY_SUCCESS set to true changes state. Null data, a missing
        // extra or false leave the row and the applied flag as they were.
        if (requestCode == 34449) {
            if (data != null) {
                if (data.hasExtra("EXTRAKEY_SUCCESS")) {
                    MobiAudit a = (MobiAudit) this.getActivity();
                    if (data.getBooleanExtra("EXTRAKEY_SUCCESS", false)) {
                        MobiAuditApplication.currentMailbox.setApplyed(true);
                        // onActivityResult runs before onResume when the fragment comes back, so
                        // onResume sees this flag on that same return.
                        applied = true;
                        Toast.makeText(a, lookupString("R.string.oppo_apply_success_toast"), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.oo_summary_fragment, menu);
        setApplyMenuTitle(menu);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MobiAuditApplication.clearPauseTime();
        // Without this, onCreateOptionsMenu would never be called and the apply menu item would
        // not appear.
        setHasOptionsMenu(true);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.opportunity_summary, container, false);
        setApplyButtonText(rootLayout);
        webView = (WebView) rootLayout.findViewById(R.id.webView);

        Button applyButton = (Button) rootLayout.findViewById(R.id.buttonApply);
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startApplyActivity();
            }
        });

        // The fragment instance survives configuration changes, but onCreateView still runs again
        // and builds a new WebView each time.
        setRetainInstance(true);
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the page's summaryLoaded call, its alert and confirm dialogs,
        // and the bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // These settings only exist on newer API levels, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OpportunitySummaryFragment.this.getActivity());

                builder.setMessage(Html.fromHtml(message))
                        .setCancelable(false)
                        .setNegativeButton(lookupString("R.string.button_ok"), null)

                        .setTitle(lookupString("R.string.title_alert"));
                AlertDialog a = builder.create();
                a.show();
                a.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        result.confirm();
                    }
                });

                return true;

            }

            @Override
            public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {

                // OK confirms (the script gets true) and Cancel cancels (false). The dialog is not
                // cancelable, so the user has to choose one of the two buttons.
                new AlertDialog.Builder(OpportunitySummaryFragment.this.getActivity())

                        .setTitle(lookupString("R.string.title_confirm"))
                        .setMessage(message)
                        .setPositiveButton(lookupString("R.string.button_ok"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(lookupString("R.string.button_cancel"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setCancelable(false).create().show();
                return true;
            }

        });

        // profileId comes from the static field set by setSurveyIds.
        final Profile profile = ProfileManager.getInstance().getProfileById(profileId);
        OppsSummaryJSStuff jsStuff = new OppsSummaryJSStuff();
        // The bridge is added before loadUrl and its fields are filled before loadUrl, so the page
        // can use the object from its first script.
        webView.addJavascriptInterface(jsStuff, "MobiAudit");

        jsStuff.oppFragment = this;
        jsStuff.profile = profile;
        jsStuff.surveyId = surveyId;
        webView.loadUrl("file:///android_asset/www/opportunities/oppsSummary.html");
        return rootLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both branches fall through to super, so the item is never reported as consumed here.
        if (id == R.id.menu_apply) {

            startApplyActivity();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After a successful apply, goes back to the opportunities and starts a sync.
     */
    @Override
    public void onResume() {
        // The flag is cleared before navigating, so a later resume does not open the opportunities
        // and sync again.
        if (applied == true) {
            applied = false;
            ((MobiAudit) this.getActivity()).openOpportunities();
            ((MobiAudit) this.getActivity()).startAutoSync(true);
        }
        super.onResume();
    }

    /**
     * @return page id of the opportunity summary
     */
    @Override
    public int getNavItemId() {
        // Fixed page id 22 for this screen in the navigation.
        return 22;
    }
}
