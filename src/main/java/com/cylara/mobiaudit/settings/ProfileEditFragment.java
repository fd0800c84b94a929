/*
 * Edits the profile named by the static profileId, or creates one when that id matches no stored
 * profile. onCreateView restores the id and the deleting flag from saved state when the id is
 * unset, fills the form and sets up the URL spinner. The menu's save runs validateAndSave, which
 * checks the fields, rewrites the URL to https and calls saveProfile; delete opens a confirm
 * dialog instead. The dialog's answer comes back through onClick, where the deleting flag chooses
 * between deletion and a plain save. Both paths update ProfileManager and then navigate back to
 * the profile settings screen.
 */
package com.cylara.mobiaudit.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.sync.ServerApi;

import java.util.UUID;

/**
 * Edits one stored profile, or adds one when none is set. It also receives the confirm dialog's answer through onClick, which
 * either deletes the profile or saves the form.
 */
public class ProfileEditFragment extends Fragment implements DialogInterface.OnClickListener, Titled,MailboxListener
{
	private static final String TAG = ProfileEditFragment.class.getName();
	/**
	 * Static, so the id outlives this fragment instance and is shared by every
	 * ProfileEditFragment; setProfileId writes it, and onCreateView falls back to saved state only
	 * while it is still null.
	 */
	static String profileId;
	View hub;
	/**
	 * Chooses what onClick does with a dialog answer: true after confirmDelete, false after
	 * validateAndSave. It is saved with the instance state so a recreated fragment routes the
	 * answer the same way.
	 */
	boolean deleting=false;
	private UrlSpinnerHelper urlHelper;
	
	
	private void setMenuTitles(Menu menu)
	{
		 menu.findItem(R.id.menu_delete).setTitle(getLocalizedString("R.string.button_delete"));
		 menu.findItem(R.id.menu_save).setTitle(getLocalizedString("R.string.button_save"));
	}
	
	
	private void setFieldHints(View hub)
	{
		((EditText)hub.findViewById(R.id.profileEditUsername)).setHint(getLocalizedString("R.string.hint_username"));
		((EditText)hub.findViewById(R.id.profileEditPassword)).setHint(getLocalizedString("R.string.hint_password"));
		((EditText)hub.findViewById(R.id.profileURL)).setHint(getLocalizedString("R.string.hint_server_url_edit"));
		
		
	}
	

	/**
	 * Builds a new Profile from the form but carries over the stored active flag, id and
	 * geo-tracking password, then replaces the old entry by id; with no stored profile it adds one.
	 */
	private void saveProfile(String un, String p, String u) 
	{
		ProfileManager pm=ProfileManager.getInstance();
		Profile profile=	pm.getProfileById(profileId);
		if (profile == null)
		{
			// a new profile (openProfileCreation): active, with its own id
			Profile added=new Profile(un, p, u);
			// A fresh random UUID string keeps the new id apart from the ids already stored.
			added.setId(UUID.randomUUID().toString());
			pm.addProfile(added);
		}
		else
		{
		final Profile updated=new Profile(un, p, u,profile.getActive());
		updated.setId(profileId);
		updated.setGeoTrackingDBPassword(profile.getGeoTrackingDBPassword());
		pm.replaceProfile(profileId, updated);
		}
		// After either branch, auto sync is started and the activity returns to the profile
		// settings screen, so this fragment leaves the screen once the save is done.
		MobiAudit a = (MobiAudit) getActivity();
		a.startAutoSync(true);
		a.openProfileSettings();
	}
	
	private String getLocalizedString(String key)
	{
		return StringManager.getInstance().getString(key);	
	}
	
	private void confirmDelete()
	{
		FragmentManager manager =	((MobiAudit)getActivity()).getSupportFragmentManager();
		// Set before the dialog shows so that the answer reaching onClick deletes; validateAndSave
		// clears it again.
		deleting =true;
		ConfirmDialogFragment f=ConfirmDialogFragment.newInstance();
		f.setTitle(getLocalizedString("R.string.title_delete_profile"));
		f.setMessage(getLocalizedString("R.string.message_delete_profile"));
		f.setPositiveText(getLocalizedString("R.string.button_confirm"));
		f.setNegativeText(getLocalizedString("R.string.button_cancel"));
		// The listener is set through a static method, so this fragment registers itself again
		// right before showing instead of relying on the registration made in onCreateView.
		ConfirmDialogFragment.setListener(this);
		f.show(manager, "confirmDialog");
	}
	
	@Override
	public int getNavItemId() 
	{
		return 33;
	}


	private void validateAndSave()	
	{
		// A cancelled delete leaves the flag set; UrlValidator's confirm must save, not delete.
		deleting=false;
		String un=((EditText)hub.findViewById(R.id.profileEditUsername)).getText().toString();
		String p=((EditText)hub.findViewById(R.id.profileEditPassword)).getText().toString();
		String u=((EditText)hub.findViewById(R.id.profileURL)).getText().toString();
		
		// Any empty field stops the save and only shows a message. No field is trimmed, so a lone
		// space counts as filled.
		if (un.length()==0||p.length()==0||u.length()==0)
		{
			FragmentManager manager =	((MobiAudit)getActivity()).getSupportFragmentManager();
			MessageDialog d=MessageDialog.newInstance();
			d.setTitle(getLocalizedString("R.string.title_all_fileds_required"));
			d.setMessage(getLocalizedString("R.string.message_all_fields_required"));
			d.setButtonText(getLocalizedString("R.string.button_ok"));
			d.show(manager, "dialog");
		}
		else if (UrlValidator.isValid(u, (MobiAudit)getActivity()))
		{
			  if (u.startsWith("http://"))
			  {
				  u="https://"+u.substring("http://".length());
			  }
			  else if (!u.startsWith("https://"))
			  {
				  u="https://"+u;
			  }
			  // a trailing "..." is completed with the default domain
			  if (u.endsWith("..."))
			  {
				  u=u.substring(0,u.length()-2)+"vendor.example";
			  }
				saveProfile(un,p,u);
			
		}
		
	}



	public void loadProfileFields()
	{
		Profile profile=ProfileManager.getInstance().getProfileById(profileId);
		if (profile == null)
		{
			return;
		}
		EditText username=((EditText)hub.findViewById(R.id.profileEditUsername));
		username.setText(profile.getUsername());
		
		EditText password=(EditText)hub.findViewById(R.id.profileEditPassword);
		password.setText(profile.getPassword());
		
		EditText url =(EditText)hub.findViewById(R.id.profileURL);
		url.setText(profile.getUrl());
	}

	public void setProfileId(String profileId)
	{
		// Writes the static field, so the id set here is also seen by any later instance until it
		// is set again.
		ProfileEditFragment.profileId = profileId;
	}

	

	@Override
	public String getTitle()
	{
		return getLocalizedString("R.string.title_edit_profile");
	}


	
	@SuppressLint("NewApi")
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The branch depends on deleting alone; the button index passed in as which is not read.
		if (deleting)
		{
			// Fetched before removal so the background unregister still has the profile after the
			// manager has dropped it.
			final Profile p=	ProfileManager.getInstance().getProfileById(profileId);
			ProfileManager.getInstance().removeProfile(profileId);
			// Opportunity rows stored under this id are removed together with the profile.
			OpportunityManager.getInstance().removeRows(profileId);					
			// Counts active profiles, so deleting the last active one also clears the language
			// override even when inactive profiles remain.
			if (ProfileManager.getInstance().getActiveProfiles().size()==0)//remove last one
			{
				SessionPrefs.getInstance().setLanguageOverride("");
			}
			
			((MobiAudit)getActivity()).openProfileSettings();
			AsyncTask<Void, Void, Void> asy=new AsyncTask<Void, Void, Void>() {
				protected Void unregisterGcm(Void... params)
				{					
					String res=ServerApi.unregisterNotification(p);
					Log.w(TAG, "GCM: unregister result- "+res);
					return null;
				}

				@Override
				protected Void doInBackground(Void... params)
				{
					return unregisterGcm(params);
				}};
			
			// From API 11 a plain execute runs tasks one at a time on a shared serial executor, so
			// the thread pool lets this call run without waiting behind other AsyncTasks; older
			// versions already ran them in parallel.
			if (Build.VERSION.SDK_INT>=11)
			asy.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else
				asy.execute(new Void[0]);
			
		}
		else
		{
			// This branch saves the form text as typed, without the empty-field check or the https
			// rewrite that validateAndSave applies.
			String un=((EditText)hub.findViewById(R.id.profileEditUsername)).getText().toString();
			String p=((EditText)hub.findViewById(R.id.profileEditPassword)).getText().toString();
			String u=((EditText)hub.findViewById(R.id.profileURL)).getText().toString();
			saveProfile(un,p,u);
		}
	}
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	    {
	        super.onCreateOptionsMenu(menu, inflater);
	        inflater.inflate(R.menu.edit_profile_fragment, menu);

	        setMenuTitles(menu);
	
	        // Delete is offered only when profileId names a stored profile, so a new profile shows
	        // save alone.
	        menu.findItem(R.id.menu_delete).setVisible(ProfileManager.getInstance().getProfileById(profileId) != null);
	    }
	
	
	@Override
	public View onCreateView(LayoutInflater inf, final ViewGroup parent, Bundle state)
	{
		MobiAuditApplication.clearPauseTime();
		 setHasOptionsMenu(true);
		// Because the listener is static, registering here lets a dialog left open across
		// recreation report to the new instance.
		ConfirmDialogFragment.setListener(this);
		hub = inf.inflate(R.layout.settings_profiles_edit,parent,false);
		setFieldHints(hub);
		 EditText p=((EditText)hub.findViewById(R.id.profileEditPassword));
		p.setTypeface(Typeface.DEFAULT);
		// Saved state is read only while the static id is unset; a value already in profileId
		// takes precedence over the bundle.
		if (profileId == null)
		{
			if (state != null)
			{
				profileId = state.getString("profileId");
				
				deleting = state.getBoolean("BUNDLEKEY_DELETING");
			}
		}
		// An empty form when profileId names no profile.
		loadProfileFields();
		Profile profile = ProfileManager.getInstance().getProfileById(profileId);
		
		urlHelper=new UrlSpinnerHelper();
		// The stored URL, or null for a new profile, lets the spinner preselect the matching
		// catalog entry.
		urlHelper.setupUrlSpinner(hub, this, profile != null ? profile.getUrl() : null);
		
		return hub;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		// In tour mode every menu action is blocked with a warning, and neither save nor delete
		// runs.
		if (MobiAuditApplication.isTourMode())
		{
			FragmentManager manager =	((MobiAudit)getActivity()).getSupportFragmentManager();
			MessageDialog d=MessageDialog.newInstance();
			d.setTitle(getLocalizedString("R.string.title_warning"));
			d.setMessage(getLocalizedString("R.string.message_tour_opperation_not_allowed"));
			d.setButtonText(getLocalizedString("R.string.button_ok"));
			d.show(manager, "dialog");
			  return super.onOptionsItemSelected(item);
		}
		if (item.getItemId() == R.id.menu_save)
		{
			validateAndSave();
		}
        else if (item.getItemId() == R.id.menu_delete)
        {
            confirmDelete();
        }
        return super.onOptionsItemSelected(item);
       
    }


	@Override
	public void onSaveInstanceState(Bundle state)
	{
		
		// Both values are read back in onCreateView under the same keys.
		state.putString("profileId",profileId);
		state.putBoolean("BUNDLEKEY_DELETING",deleting);
		super.onSaveInstanceState(state);
	}

}
