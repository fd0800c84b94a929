/*
 * Shows every profile held by ProfileManager in a list whose adapter reads the manager by position
 * on each call, so the list mirrors the manager instead of a separate copy. Each row shows the
 * username, the short URL, a status image and a switch that toggles the profile active, unless a
 * sync is running. Tapping a row opens the editor for that profile, and the floating button opens
 * profile creation. The fragment registers as the manager's change listener in onCreateView,
 * refreshes the list on the UI thread when notified, and unregisters in onDestroyView.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.sync.SyncManager;

public class ProfileListFragment extends ListFragment  implements ProfileManager.ProfileChangeListener,Titled,MailboxListener
{
	
	private static final String TAG = ProfileListFragment.class.toString(); 

	private void setMenuTitles(Menu menu)
	{
       MenuItem addProfileItem = menu.findItem(R.id.menu_add_profile);
       addProfileItem.setTitle(getLocalizedString("R.string.button_add_profile"));
	}
	
	private void toggleProfileActive(CompoundButton v)
	{
		// Both tags are set in the adapter's getView, so v must be a row switch built there.
		Profile p=(Profile)v.getTag(R.id.keyProfileListItem);
    	ImageView i=(ImageView)v.getTag(R.id.keyProfileListStatusImage);
    	// The profile returned by toggleActive replaces the tagged object, so the image and
    	// message follow the manager's new state.
    	p=ProfileManager.getInstance().toggleActive(p.getId());
    	if (p.getActive()) 
    	{
    		i.setImageResource(R.drawable.profile_active);
    		showToast(getLocalizedString("R.string.profile_activated"));
    	}
    	else
    	{
    		i.setImageResource(R.drawable.profile_deactived);
    		// Deactivating drops the profile's opportunity rows; activating does not bring any
    		// back here.
    		OpportunityManager.getInstance().removeRows(p.getId());
    		showToast(getLocalizedString("R.string.profile_deactivated"));
    	}
    }
    
    private void showToast(String message)
    {
    	Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
    
    private String getLocalizedString(String key) 
    {
    	return StringManager.getInstance().getString(key);
	}

	@Override
	public int getNavItemId() 
	{
		return 31;
	}

	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
    	   ProfileManager pm	=ProfileManager.getInstance();
		MobiAudit a=(MobiAudit) getActivity();
		// The row position is used directly as the manager index, the same mapping the adapter's
		// getItem uses.
		a.openProfileEditor(pm.getProfile(position).getId());
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public String getTitle()
	{
		return getLocalizedString("R.string.title_profiles");
	}

	@Override
	public void onProfilesChanged()
	{
		FragmentActivity activity =getActivity();
		// A notification that arrives after the fragment is detached finds no activity and is
		// ignored.
		if (activity!=null)
		{
			// Posted to the UI thread so the adapter is notified there, whichever thread reports
			// the change.
			activity.runOnUiThread(new Runnable() { 
				@Override
				public void run()
				{
					BaseAdapter adapter=(BaseAdapter) getListAdapter();
					adapter.notifyDataSetChanged();				
				}});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.profile_list_fragment, menu);
		// The add item is hidden, leaving the floating button as the way to create a profile;
		// onOptionsItemSelected still handles the item if it is ever shown.
		menu.findItem(R.id.menu_add_profile).setVisible(false);
		setMenuTitles(menu);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) 
	{
		MobiAuditApplication.clearPauseTime();
        setHasOptionsMenu(true);
       final View v = LayoutInflater.from(getActivity()).inflate(R.layout.settings_profiles_list, null);
        
        final ProfileManager profileManager = ProfileManager.getInstance();
        // Paired with setListener(null) in onDestroyView, so the manager stops calling a list
        // whose view is gone.
        profileManager.setListener(this);
        
        BaseAdapter baseAdapter = new BaseAdapter()
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @Override
            public int getCount()
            {
                // Count and items come straight from the manager, so notifyDataSetChanged is
                // enough to show added, removed or toggled profiles.
                return profileManager.getProfileCount();
            }

            @Override
            public Object getItem(int position)
            {
                return profileManager.getProfile(position);
            }

            @Override
            public long getItemId(int position)
            {
                // Ids equal positions, so they shift when profiles are added or removed.
                return position;
            }

            /**
             * This specifies the layout that will be used to represent each profile.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // convertView is ignored and every call inflates a new row, so no listener or tag
                // from another row is carried over.
                View view = inflater.inflate(R.layout.settings_profiles_list_row, null);
                
                Profile profile = profileManager.getProfile(position);
                String shortUrl = profile.getUrlShort();

                ((TextView) view.findViewById(R.id.profileListTitle)).setText(profile.getUsername());
                ((TextView) view.findViewById(R.id.profileListSubTitle)).setText(shortUrl);
                ImageView statusImage=(ImageView)view.findViewById(R.id.profileListImage);
                SwitchCompat profileStatus=(SwitchCompat)view.findViewById(R.id.status_switch);
                // The switch is set before its listener is attached, so filling in a row does not
                // toggle the profile.
                if (profile.getActive()) 
                { 
                	statusImage.setImageResource(R.drawable.profile_active);
                	profileStatus.setChecked(true);
                }
                else
                {
                	statusImage.setImageResource(R.drawable.profile_deactived);
                	profileStatus.setChecked(false);
                }
        		// In tour mode the switch shows the state but cannot be changed.
        		if (MobiAuditApplication.isTourMode())
        		{
        			profileStatus.setEnabled(false);
        		}
                // These tags hand the profile and its status image to toggleProfileActive.
                profileStatus.setTag(R.id.keyProfileListItem, profile);
                profileStatus.setTag(R.id.keyProfileListStatusImage,statusImage);
                
                profileStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
                {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						SyncManager manager =SyncManager.getInstance();
						// While a sync runs the toggle is refused: the warning shows and
						// notifyDataSetChanged rebuilds the rows from the manager, which sets the
						// switch back to the stored state. Example: switching an active profile
						// off mid-sync redraws it as checked.
						if (manager.syncing)
						{
							FragmentManager fragmentManager =	getActivity().getSupportFragmentManager();
							MessageDialog d=MessageDialog.newInstance();
							d.setTitle(getLocalizedString("R.string.title_warning"));
							d.setMessage(getLocalizedString("R.string.message_error_syncing"));
							d.setButtonText(getLocalizedString("R.string.button_ok"));
							d.show(fragmentManager, "SYNCING_WARNING");
							notifyDataSetChanged();
						}
						else
						{
							toggleProfileActive(buttonView);
						}
					}
				});
                return view;
            }
        };

        setListAdapter(baseAdapter);

        FloatingActionButton floater = (FloatingActionButton)v.findViewById(R.id.add_profile_button);
        floater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                ((MobiAudit)getActivity()).openProfileCreation();
            }
        });

        return v;
	}

	@Override
	public void onDestroyView()
	{
		// onCreateView registers again when the list comes back.
		ProfileManager.getInstance().setListener(null);
		super.onDestroyView();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_add_profile)
        {
            ((MobiAudit)getActivity()).openProfileCreation();
        }
        return super.onOptionsItemSelected(item);
    }
}
