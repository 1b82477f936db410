/*
 * Shows the app's settings screen and keeps the summaries of several read-only entries in step
 * with the stored values. onCreate loads the preference layout and fills the version and
 * registered-user summaries once. It then calls RefreshReadOnlySettingsSummaries and registers a
 * listener on the default shared preferences that calls it again whenever any key changes. The
 * debug-logging setting is sampled when the screen opens and compared again in onPause, so logging
 * is started or stopped once, as the user leaves the screen.
 */
package com.melsalin;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class Preferences extends PreferenceActivity
{
 	private static final String TAG = "Preferences";
	
	/**
	 * These keys must match the android:key values in R.xml.preferences, because findPreference
	 * returns null for an unknown key and the setSummary calls below would then throw.
	 */
	private static final String KEY_APP_VERSION_PREFERENCE = "versionPref";
	private static final String KEY_REGISTERED_TO_PREFERENCE = "registeredPref";
    private static final String KEY_SYNC_HOST_PREFERENCE = "syncHost";
    private static final String KEY_SYNC_PORT_PREFERENCE = "syncPort";
    private static final String KEY_SYNC_USER_PREFERENCE = "syncUser";
    private static final String KEY_SYNC_PASS_PREFERENCE = "syncPass";
    private static final String KEY_FONT_SCALE_PREFERENCE = "scaleFontSize";
    private static final String KEY_SHORTCUT_DELETE_NOTE = "keyDeleteNote";
    private boolean mDebugLog = false;
    
    
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // enable Action Bar with back button
        android.app.ActionBar ab = getActionBar();
        // getActionBar returns null when the activity's theme has no action bar, so the up button
        // is enabled only when one exists.
        if(ab != null)
        {
        	ab.setDisplayHomeAsUpEnabled(true);
        }
        
        // Stays null if the package lookup fails, which leaves the version entry with no summary
        // text.
        String strVersion = null;
        
        try 
        {
        	PackageManager manager = getPackageManager();
        	PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
        	strVersion = info.versionName;
		} 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
        
        Preference prefVersion = getPreferenceScreen().findPreference(KEY_APP_VERSION_PREFERENCE);
        
        prefVersion.setSummary(strVersion);
        
        // The cast requires the application object to be an App.
        App app = (App)getApplicationContext();
        
        Preference registeredPref = getPreferenceScreen().findPreference(KEY_REGISTERED_TO_PREFERENCE);
        
        registeredPref.setSummary(app.strLicUser);
        
        // Fills the summaries before the listener is registered, so the first view already shows
        // current values.
        RefreshReadOnlySettingsSummaries();

        // A change to any key refreshes every summary, not just the one for the changed key.
        _spChanged = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				RefreshReadOnlySettingsSummaries();
			}
        };
        
        // add listener to refresh the summaries when settings change
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(_spChanged);
        
        // Snapshot of the debug-log setting taken as the screen opens; onPause compares against
        // it.
        mDebugLog = app.getCreateDebugLogPref();
    }
    
    
    
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, so a listener
     * referenced only by a local could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener _spChanged = null;
    
    
    
    @Override
    protected void onPause()
    {
    	LogBuffer.getInstance().Log(TAG, "onPause");
 	
    	// check if the state changed in order to initiate or stop log
    	App app = (App)getApplicationContext();
    	// Only a change made while this screen was open triggers work. For example, false at open
    	// and true now flips mDebugLog to true and calls initDebugLogging.
    	if(mDebugLog != app.getCreateDebugLogPref())
    	{
    		mDebugLog = !mDebugLog; 		// switch state
    		if(mDebugLog)
    		{
    			app.initDebugLogging();
    		}
    		else
    		{
    			app.stopDebugLogging();
    		}
    	}
    	super.onPause();
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
    	boolean bReturn = false;
    	
    	// Handle item selection
    	int menuItemID = item.getItemId();
    	switch(menuItemID) 
    	{
    	// The action-bar up arrow closes this screen and returns to the previous activity.
    	case android.R.id.home:
    		finish();
    		bReturn = true;
    		break;
    	default:
    		bReturn = super.onOptionsItemSelected(item);
    	}
    	
    	return bReturn;
    }

    
	
    /**
     * Each read-only entry shows its current value, or the prefs_empty_value string when unset.
     * Sync values come from App, while the font scale and the shortcut are read straight from the
     * default preferences.
     */
    void RefreshReadOnlySettingsSummaries()
	{
    	String strValue = null;
    	int nValue = 0;

    	App app = (App)getApplicationContext();
    	strValue = app.getSyncServer();
    	if(strValue == null || strValue.length() < 1)
    	{
    		strValue = getString(R.string.prefs_empty_value); 
    	}
    	Preference syncHostPref = getPreferenceScreen().findPreference(KEY_SYNC_HOST_PREFERENCE);
    	syncHostPref.setSummary(strValue);

    	nValue = app.getSyncPort();
    	// A port of zero or below, such as 0, is shown as 57201 instead; the stored value itself
    	// is not changed.
    	if(nValue < 1)
    	{
    		LogBuffer.getInstance().Log(TAG, "Port invalid, set to default");
    		nValue = 57201;
    	}
		LogBuffer.getInstance().Log(TAG, "Update port to " + nValue);
    	Preference syncPortPref = getPreferenceScreen().findPreference(KEY_SYNC_PORT_PREFERENCE);
    	syncPortPref.setSummary(Integer.toString(nValue));
    	
    	strValue = app.getSyncUser();
    	if(strValue == null || strValue.length() < 1)
    	{
    		strValue = getString(R.string.prefs_empty_value); 
    	}
    	Preference syncUserPref = getPreferenceScreen().findPreference(KEY_SYNC_USER_PREFERENCE);
    	syncUserPref.setSummary(strValue);

    	strValue = app.getSyncPass();
    	// The password itself never appears: a set password shows prefs_hidden_value, so the
    	// summary reveals only whether one exists.
    	if(strValue == null || strValue.length() < 1)
    	{
    		strValue = getString(R.string.prefs_empty_value); 
    	}
    	else
    	{
    		strValue = getString(R.string.prefs_hidden_value);
    	}
    	Preference syncPassPref = getPreferenceScreen().findPreference(KEY_SYNC_PASS_PREFERENCE);
    	syncPassPref.setSummary(strValue);
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The font scale is stored as a string, and "1.0" is shown when the key is absent.
		strValue = prefs.getString(KEY_FONT_SCALE_PREFERENCE, "1.0");
		Preference fontScalePref = getPreferenceScreen().findPreference(KEY_FONT_SCALE_PREFERENCE);
		fontScalePref.setSummary(strValue);
		
		// The default "" falls through to the empty-value text below.
		strValue = prefs.getString(KEY_SHORTCUT_DELETE_NOTE, "");

		Preference deleteNoteKeyPref = getPreferenceScreen().findPreference(KEY_SHORTCUT_DELETE_NOTE);
		if(strValue.length() > 0)
		{
			deleteNoteKeyPref.setSummary(strValue);
		}
		else
		{
			deleteNoteKeyPref.setSummary(getString(R.string.prefs_empty_value));
		}
	}
}
