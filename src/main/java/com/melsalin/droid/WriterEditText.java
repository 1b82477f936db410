/*
 * Extends EditText so selection moves can be observed. onSelectionChanged lets the superclass
 * update first, then forwards the offsets to the listener given to setOnSelectionChangedListener.
 */
package com.melsalin.droid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The editor's text field; it reports every selection change to its listener.
 */
public class WriterEditText extends EditText
{
	private SelectionChangedListener mListener = null;

	public WriterEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnSelectionChangedListener(SelectionChangedListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onSelectionChanged(int nSelStart, int nSelEnd)
	{
		super.onSelectionChanged(nSelStart, nSelEnd);
		if (mListener != null)
			mListener.onSelectionChanged(nSelStart, nSelEnd);
	}
}
