/*
 * Builds a text-input alert dialog in which the subclass decides, through onOkClicked, whether the
 * entered text is accepted. The builder is its own button listener. OK passes the text to
 * onOkClicked and dismisses only on true, while Cancel and the back key both go through
 * onCancelClicked.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener 
{
	public static final String TAG = "PromptDlg";

	private final EditText input;
	
	/**
	 * Return false to keep the dialog open, for example after rejecting the input.
	 */
	public abstract boolean onOkClicked(String input);
	
	/**
	 * Override to react to cancellation; the default only dismisses.
	 */
	public void onCancelClicked(DialogInterface dialog)
	{
		dialog.dismiss();
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == AlertDialog.BUTTON_POSITIVE)
		{
			if(onOkClicked(input.getText().toString()))
			{
				dialog.dismiss();
			}
		}
		else
		{
			onCancelClicked(dialog);
		}
	}
	

	/**
	 * nInputType takes InputType flags. bSelectText selects the initial text so that typing
	 * replaces it.
	 */
	public PromptDialog(Context context, String title, String message, String text, boolean bSelectText, int nInputType) 
	{
		super(context);
		
		this.setTitle(title);
		this.setMessage(message);
		input = new EditText(context);
		input.setInputType(nInputType);
		
		input.setText(text);
		if(bSelectText)
		{
			input.selectAll();
		}
		this.setView(input);
		this.setPositiveButton(android.R.string.ok, this);
        this.setNegativeButton(android.R.string.cancel, this);
        
        this.setOnKeyListener(new DialogInterface.OnKeyListener() 
        {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				boolean handled = false;
				// Other keys return false, so the dialog handles them as usual.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					LogBuffer.getInstance().Log(TAG, "popup closed with back key, cancel");
					onCancelClicked(dialog);
					handled = true;
				}
				return handled;
			}
		});
        
        // show keyboard
        if(input.requestFocus())
		{
        	LogBuffer.getInstance().Log(TAG, "focus request success, request keyboard");
        	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        	// Forces the soft keyboard open right away, rather than waiting for the user to tap
        	// the field.
        	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		else
		{
			LogBuffer.getInstance().Log(TAG, "focus request failed");
		}
	}
}
