/*
 * Builds a plain AlertDialog each time the fragment creates its dialog. The title comes from the
 * app's string resources, and the message is the version name with the version code in brackets.
 * The OK label comes from StringManager, and the button just closes the dialog.
 */
package com.cylara.mobiaudit.userguides;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.localization.StringManager;

/**
 * The About dialog: the app's name and version.
 */
public class UserGuideDialog extends DialogFragment {

	public static UserGuideDialog newInstance() {
		return new UserGuideDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.app_name))
				.setMessage(MobiAuditApplication.getVersionName() + " (" + MobiAuditApplication.getVersionCode() + ")")
				.setPositiveButton(StringManager.getInstance().getString("R.string.button_ok"), null)
				.create();
	}
}
