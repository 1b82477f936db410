/*
 * Models a keyboard shortcut as Ctrl, Shift and Alt flags plus one key label, and converts between
 * a key event, a stored display string and a comparison. getDisplayString writes the text that
 * loadFromSettings parses back, so the two formats must change together. A shortcut with no key
 * label counts as empty and matches nothing.
 */
package com.melsalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

class ShortcutKey
{
	public static final String TAG = "ShortcutKey";

	private boolean _bCtrlKey = false;
	private boolean _bShiftKey = false;
	private boolean _bAltKey = false;
	private String _strKey = "";
	
	
	
	public void initFromEvent(KeyEvent event)
	{
		_bCtrlKey = event.isCtrlPressed();
		_bShiftKey = event.isShiftPressed();
		_bAltKey = event.isAltPressed();
		
		_strKey = "";
		// getDisplayLabel yields '\0' for keys with no printable label, such as a bare modifier
		// press, which leaves the shortcut empty.
		char cLetter = (char) event.getDisplayLabel();
		if( cLetter != '\0')
		{
			_strKey = _strKey + cLetter;
		}
	}
	
	
	
	/**
	 * Parses a getDisplayString value. For "Ctrl +Shift + A" it sets Ctrl and Shift, then
	 * lastIndexOf finds the "+ " before A, giving " A", which is trimmed to "A". Flags are only
	 * ever set here, never cleared, so use a fresh instance.
	 */
	public void loadFromSettings(Context context, String strKey)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String strShortcut = prefs.getString(strKey, "");
		
		if(strShortcut.indexOf("Ctrl +") >= 0)
		{
			_bCtrlKey = true;
		}
		
		if(strShortcut.indexOf("Shift +") >= 0)
		{
			_bShiftKey = true;
		}
		
		if(strShortcut.indexOf("Alt +") >= 0)
		{
			_bAltKey = true;
		}
		
		// With no modifiers the string contains no "+ " and is the key itself, for example "A".
		int nKeyStart = strShortcut.lastIndexOf("+ ");
		if(nKeyStart >= 0)
		{
			_strKey = strShortcut.substring(nKeyStart + 1);
			// The length check keeps a space key. "Ctrl +" followed by a space and the space key
			// yields "  ", which is trimmed to " " rather than to empty.
			if(_strKey.startsWith(" ") && _strKey.length() > 1)
			{
				_strKey = _strKey.substring(1);
			}
		}
		else
		{
			_strKey = strShortcut;
		}
		
		LogBuffer.getInstance().Log(TAG, "Loaded shortcut value: '" + strShortcut + "' for key: " + strKey);
	}
	
	

	public boolean matchEvent(KeyEvent event)
	{
		boolean bReturn = false;
		
		if(isEmpty())
		{
			bReturn = false;
		}
		else
		{
			ShortcutKey evKey = new ShortcutKey();		// temporary key built from the event
			evKey.initFromEvent(event);
			bReturn = matchKey(evKey);
		}
		
		return bReturn;
	}
	
	

	public boolean matchKey(ShortcutKey key)
	{
		// All three flags and the label must match exactly, and an empty shortcut never matches.
		return !isEmpty() && key._bCtrlKey == _bCtrlKey && key._bShiftKey == _bShiftKey && key._bAltKey == _bAltKey && key._strKey.contentEquals(_strKey);
	}
	
	
	
	public boolean isEmpty()
	{
		return (_strKey == null || _strKey.length() < 1);
	}
	
	
	
	public String getDisplayString()
	{
		String strValue = "";
		if(!isEmpty())
		{
			if(_bCtrlKey)
			{
				strValue = strValue + "Ctrl +";
			}
			if(_bShiftKey)
			{
				strValue = strValue + "Shift +";
			}
			if(_bAltKey)
			{
				strValue = strValue + "Alt +";
			}
			// Adds a separator only after modifiers: Ctrl with A gives "Ctrl + A", while a plain A
			// gives "A".
			if(strValue.length() > 0)
			{
				strValue = strValue + " ";
			}
			
			strValue = strValue + _strKey;
		}
			
		return strValue;
	}
}
