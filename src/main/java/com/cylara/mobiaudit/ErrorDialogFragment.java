/*
 * Shows sync errors grouped by category in a dialog. create stores the map and the title, and
 * onCreateDialog then builds one row per category. Each row joins that category's errors as HTML
 * lines and may offer a "more" link for one exception. A shared ErrorDetailsListener handles every
 * "more" click and gets the exception from the clicked view's tag.
 */
package com.cylara.mobiaudit;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ErrorDetailsListener;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.sync.SyncError;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * create stores its data in static fields, not fragment arguments. Every instance therefore shows
 * the data from the most recent call; one restored in a new process, where create never ran,
 * closes.
 */
public class ErrorDialogFragment extends DialogFragment {
	/**
	 * The map is stored by reference, so changes made to it after this call show up when the
	 * dialog is built.
	 */
	static ErrorDialogFragment create(HashMap<String, ArrayList<SyncError>> errortsByCategory, String title) {
		ErrorDialogFragment df = new ErrorDialogFragment();
		errorsByCategory = errortsByCategory;
		dialogTitle = title;
		return df;
	}

	public static HashMap<String, ArrayList<SyncError>> errorsByCategory = null;
	public static String dialogTitle = "";

	private String getLocalizedString(String key){
		return StringManager.getInstance().getString(key);
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no map, onCreateDialog would dereference null. Turning off showsDialog before
		// dismiss keeps the dialog from being built.
		if (errorsByCategory == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MobiAuditApplication.getInstance().applyLanguage();

		Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
		dialog.setContentView(R.layout.errors_dialog);
		TextView dtv = (TextView) dialog.findViewById(R.id.dialog_title);
		dtv.setText(dialogTitle);
		dialog.setCancelable(true);
		View title = dialog.findViewById(R.id.title);
		if (title != null) {
			title.setVisibility(View.GONE);
		}

        MobiAuditApplication.getInstance().applyLanguage();

		moreClickListener = new ErrorDetailsListener(getActivity());

		ViewGroup ll = (ViewGroup)
				dialog.findViewById(R.id.errorDialogContent);

		// Rows follow the map's iteration order, which for a HashMap is unspecified.
		String[] keys = errorsByCategory.keySet().toArray(new String[0]);
		boolean first = true;
		for (String categoryName : keys) {
			String txt = "";
			Exception ex = null;
			boolean firstError = true;
			// For example, errors A and B give "A<br/>B". ex ends up as B's exception, which may
			// be null even when A had one.
			for (SyncError e : errorsByCategory.get(categoryName)) {
				txt = txt + (firstError ? "" : "<br/>") + e;
				ex = e.getException();
				firstError = false;
			}
			View view = dialog.getLayoutInflater().inflate(R.layout.error_dialog_item, ll, false);
			TextView errorText = (TextView) view.findViewById(R.id.error_text);
			errorText.setText(Html.fromHtml(txt));
			TextView more = (TextView) view.findViewById(R.id.more);
			// The link is hidden when that last exception is null or its message equals the given
			// constant. Putting the constant first keeps a null message from throwing.
			if (ex != null && !"ERROR_AUTHENTIVATION_FAILURE".equals(ex.getMessage())) {
				more.setVisibility(View.VISIBLE);
				more.setText(getLocalizedString("ma_error_more"));
                // The tag is how the shared listener learns which exception belongs to the clicked
                // row.
                more.setTag(ex);
                more.setOnClickListener(moreClickListener);
			} else {
				more.setVisibility(View.GONE);
			}
			// Only the first row hides its separator, so separators appear only between rows.
			if (first) {
				view.findViewById(R.id.sep).setVisibility(View.GONE);
			}
			ll.addView(view);
			first = false;
		}

		Button ok = (Button) dialog.findViewById(R.id.errorDialogDismiss);
		ok.setText(getLocalizedString("R.string.button_dismiss"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// For example, a 1000 px decor view gives 900, and with a 800 px maximum the smaller
		// value, 800, is used.
		int maxDialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
		int screenWidth = (int) (getActivity().getWindow().getDecorView().getWidth() * 0.9);
		int width = screenWidth <= maxDialogWidth ? screenWidth : maxDialogWidth;

		dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

		return dialog;
	}

    /**
     * Set in onCreateDialog, and one instance is shared by every row's "more" link.
     */
    private View.OnClickListener moreClickListener;
}
