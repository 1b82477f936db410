/*
 * Callback through which WriterEditText reports each new selection's start and end.
 */
package com.melsalin.droid;

public interface SelectionChangedListener
{
	void onSelectionChanged(int nSelStart, int nSelEnd);
}
