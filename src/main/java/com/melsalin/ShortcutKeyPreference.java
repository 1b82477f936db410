/*
 * A settings entry that records a keyboard shortcut by capturing key presses in a dialog rather
 * than typed text. The dialog shows the stored value and replaces it with the display string of
 * each labelled key event. When the dialog closes with OK, the last such value is written back to
 * the default preferences under this entry's key. Without a hardware keyboard the field is
 * disabled and nothing is saved.
 */
package com.melsalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class ShortcutKeyPreference extends DialogPreference
{
	public static final String TAG = "ShortcutKeyPreference";

	private String _strKey = null;
    private EditText _txtEdit = null;
    private String _strValue = null;
    

    public ShortcutKeyPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // Reads the entry's android:key attribute, which names both the stored setting and the log
        // text, so the entry must declare one.
        _strKey = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
    }
    
    
    
    @Override
    protected void onBindDialogView(View view) 
    {
        super.onBindDialogView(view);

        _txtEdit = (EditText) view.findViewById(R.id.txtShortcutKey);
        TextView textWarning = (TextView) view.findViewById(R.id.textWarning);
        
        if(!isHardwareKeyboardAvailable()) 
        {
        	_txtEdit.setEnabled(false);
        	textWarning.setText(R.string.err_no_hardware_keyboard);
        }
        else
        {
        	textWarning.setVisibility(View.GONE);
        }
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	String strDeleteNoteShortcut = prefs.getString(_strKey, "");
        _txtEdit.setText(strDeleteNoteShortcut);
        // Seeds the pending value with the stored one, so pressing OK without a new key press
        // keeps it.
        _strValue = strDeleteNoteShortcut;
        
        _txtEdit.setOnKeyListener(new View.OnKeyListener() 
        {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				ShortcutKey key = new ShortcutKey();
				key.initFromEvent(event);
				// Modifier-only presses have no label and leave the value unchanged.
				if(!key.isEmpty())
				{
					_strValue = key.getDisplayString();
					_txtEdit.setText(_strValue);
					LogBuffer.getInstance().Log(TAG, "Set shortcut value: '" + _strValue + "' for key: " + _strKey);
				}
				// Consuming every key except back stops the EditText from inserting typed
				// characters while still letting back close the dialog.
				return keyCode != KeyEvent.KEYCODE_BACK;
			}
		});
    }
      

    
    @Override
    protected void onDialogClosed(boolean positiveResult) 
    {
        super.onDialogClosed(positiveResult);
        // Checked again here, so nothing is saved when no hardware keyboard is present at closing
        // time.
        if((positiveResult) && isHardwareKeyboardAvailable()) 
        {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor e = prefs.edit();
            e.putString(_strKey, _strValue);
            e.apply();
        }
    }
    
    
    
    private boolean isHardwareKeyboardAvailable() 
    {
        // KEYBOARD_NOKEYS means there is no hardware keyboard; any other keyboard type counts as
        // available.
        return getContext().getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }
}
