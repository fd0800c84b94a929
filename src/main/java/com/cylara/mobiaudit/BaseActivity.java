/*
 * Base screen for the app. translate looks strings up in StringManager by id. setContentView
 * reapplies the app language after inflating, then installs the layout's my_toolbar, when there is
 * one, as the action bar.
 */
package com.cylara.mobiaudit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.localization.StringManager;

public class BaseActivity extends AppCompatActivity {
	protected String translate(String id){
		return StringManager.getInstance().getString(id);
	}
	private Toolbar toolbar;

	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		MobiAuditApplication.getInstance().applyLanguage();
		toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		// When a layout has no my_toolbar, getToolbar keeps returning null, so subclasses that
		// call it need that view in their layout.
		if(null != toolbar) {
			setSupportActionBar(toolbar);
		}
	}
}
