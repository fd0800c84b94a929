/*
 * Lists the offices from SessionPrefs. Tapping one stores it as the session office, starts
 * MobiAudit and closes this screen. Each row shows the office name and a flag drawable, looked up
 * at run time from the office's image name.
 */
package com.cylara.mobiaudit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.surveys.SessionPrefs;

public class OfficeChooser extends BaseActivity {

	private ListView officeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.offices_layout);

		getToolbar().setTitle(getString(R.string.app_name));
		getToolbar().setSubtitle(
				translate("R.string.title_office_chooser"));

		officeList = (ListView) findViewById(android.R.id.list);
		officeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// The adapter's item at the tapped position is the Office built from
					// SessionPrefs' list.
					Office office = (Office) officeList.getAdapter().getItem(
							position);

					SessionPrefs.getInstance().setOffice(office);
					Intent intentLogin = new Intent(OfficeChooser.this,
							MobiAudit.class);
					startActivityForResult(intentLogin, 8668);
					finish();
			}
		});
		officeList.setDividerHeight(0);
		officeList.setAdapter(new ArrayAdapter<Office>(this,
				R.layout.office_list_item, R.id.name2, SessionPrefs.getInstance().getOffices()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated once and reused while the list scrolls.
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(getContext());
					convertView = inflater.inflate(R.layout.office_list_item,
							parent, false);
				}

				TextView nameView = (TextView) convertView
						.findViewById(R.id.name);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.image);

				Office office = getItem(position);
				nameView.setText(office.getName());
				// Builds the resource name from the image field, so an image value of xx looks for
				// drawable flag_xx; when there is no such drawable, getIdentifier returns 0 and no
				// flag image is set.
				int imageResId = getContext().getResources().getIdentifier(
						"flag_" + office.getImage(), "drawable",
						getPackageName());
				imageView.setImageResource(imageResId);
				// Passing the filled row to ArrayAdapter reuses that same view and also sets
				// R.id.name2 to the office's toString.
				return super.getView(position, convertView, parent);
			}
		});

	}
}
