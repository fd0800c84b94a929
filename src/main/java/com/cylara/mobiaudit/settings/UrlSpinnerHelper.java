/*
 * Sets up the server URL input of the profile form in one of two ways. With the URL catalog
 * enabled, it hides the text field and shows a spinner of catalog entries headed by a placeholder
 * item. It then preselects the entry matching the given URL and copies each selected entry's URL
 * into the hidden field, which the edit fragment reads on save. Otherwise it hides the spinner
 * and, when AppSettings gives a server URL, fills the field with it and locks it.
 */
package com.cylara.mobiaudit.settings;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.dao.URLListItem;
import com.cylara.mobiaudit.surveys.UrlCatalog;

import java.util.ArrayList;
import java.util.List;

public class UrlSpinnerHelper 
{
	private String getLocalizedString(String key)
	{
		return StringManager.getInstance().getString(key);	
	}

	public void setupUrlSpinner(final View parent, final Fragment fragment, final String url) 
	{
		
		
		UrlCatalog uc=  UrlCatalog.getInstance();
		final Spinner urlList=(Spinner)parent.findViewById(R.id.urlList);
		final EditText urlEdit=(EditText)parent.findViewById(R.id.profileURL);
		if (uc.isEnabled())
		{
			urlList.setVisibility(View.VISIBLE);
			urlEdit.setVisibility(View.GONE);
			// A copy, so inserting the placeholder at index 0 leaves the catalog's own list
			// unchanged.
			List<URLListItem> listFromArray =new ArrayList<URLListItem>(uc.getUrls());
			URLListItem addUrl=new URLListItem();
			addUrl.setName(getLocalizedString("R.string.label_select_url"));
			listFromArray.add(0,addUrl);
			ArrayAdapter<URLListItem> adapter=new ArrayAdapter<URLListItem>(fragment.getActivity(),R.layout.url_list_item, R.id.name2,listFromArray)
				{
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent)
					{
							// Dropdown rows use the same binding as the closed spinner.
							return getView(position, convertView, parent);
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) 
					{
							if (convertView ==null)
							{
								LayoutInflater inflater = LayoutInflater.from(getContext());
								convertView = inflater.inflate(R.layout.url_list_item, parent, false);			
							}
						
							// Lookup view for data population
							TextView nameTextView =(TextView) convertView.findViewById(R.id.name);					
							// Populate the data into the template view using the data object
							nameTextView.setText(getItem(position).getName());
							
							// super.getView reuses convertView and also writes the item's toString
							// into R.id.name2, so each row fills both name and name2.
							return super.getView(position, convertView, parent);
					}
				};
					urlList.setAdapter(adapter);
					if (url != null)
					{
						// Index 0 is the placeholder, so 0 also means no match and leaves the
						// spinner on the placeholder. Example: a URL equal to the second catalog
						// entry gives selection 2.
						int selection=0;
						for (int i=0;i<listFromArray.size();i++)
						{
							URLListItem sel=listFromArray.get(i);
							if (sel.getUrl()!=null && sel.getUrl().equals(url))
							{
								selection=i;
								break;
							}
						}
						if (selection !=0)
						{
							urlList.setSelection(selection);
						}
						
					}
					urlList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
	 
						@Override
						public void onItemSelected(
								AdapterView<?> adapterView, View selectedView,
								int position, long rowId)
						{
							// Every selection, including the placeholder and the spinner's initial
							// one, overwrites the hidden field with that item's URL.
							URLListItem selectedUrl=	(URLListItem) adapterView.getAdapter().getItem(position);
							urlEdit.setText(selectedUrl.getUrl());
							int itemCount=adapterView.getAdapter().getCount();
								urlEdit.setVisibility(View.GONE);
							
						}
	 
						@Override
						public void onNothingSelected(AdapterView<?> adapterView) 
						{
							urlEdit.setText("");
						}
					});
			
			
		}
		else
		{
			urlList.setVisibility(View.GONE);
			// A configured server URL replaces user input: the field is disabled and filled with
			// it, and the text and the icon are greyed with the same colour.
			if (!"".equals(AppSettings.profileServerUrl))
			{
				urlEdit.setEnabled(false);
				urlEdit.setText(AppSettings.profileServerUrl);
	
				urlEdit.setTextColor(0xffb2b2b2);	
				
				((ImageView)((ViewGroup)urlEdit.getParent().getParent()).findViewById(R.id.profile_url_icon)).setColorFilter(0xffb2b2b2);
			}
		}
	}
	
}
