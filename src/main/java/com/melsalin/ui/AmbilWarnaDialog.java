/*
 * Builds an AlertDialog around a vertical layout holding a preview strip and 8-bit channel
 * sliders, all of which edit one packed ARGB int. Each slider rewrites only its own byte of that
 * int and repaints the preview. OK passes the current int to the listener, and Cancel only
 * notifies it. The constructor builds the dialog, and show must be called to display it.
 */
package com.melsalin.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A colour picker dialog: a preview of the colour and one slider for each of its red, green and
 * blue parts (and alpha, when supported). OK hands the colour to the listener.
 */
public class AmbilWarnaDialog
{
	public interface OnAmbilWarnaListener
	{
		void onOk(AmbilWarnaDialog dialog, int nColor);

		void onCancel(AmbilWarnaDialog dialog);
	}

	private final AlertDialog mDialog;
	private final View mPreview;
	private final SeekBar[] mBars;
	/**
	 * The current colour as packed ARGB, shared by every slider listener and the OK button.
	 */
	private int mColor;

	public AmbilWarnaDialog(Context context, int nInitialColor, boolean bSupportsAlpha, final OnAmbilWarnaListener listener)
	{
		// Without alpha, the top byte is forced to 0xFF so the colour stays opaque, e.g.
		// 0x00336699 becomes 0xFF336699.
		mColor = bSupportsAlpha ? nInitialColor : (nInitialColor | 0xFF000000);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPreview = new View(context);
		// The preview is 48 dp high, converted to pixels using the screen density.
		layout.addView(mPreview, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * context.getResources().getDisplayMetrics().density));
		mBars = new SeekBar[bSupportsAlpha ? 4 : 3];
		for (int i = 0; i < mBars.length; i++)
		{
			// The shift is 16, 8 and 0 for i = 0, 1 and 2, and 24 for the fourth bar at i = 3.
			final int nShift = (i < 3) ? 16 - 8 * i : 24; // red, green, blue, alpha
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			// An unsigned shift plus the mask gives 0..255 even when the alpha bit makes the int
			// negative; the listener is attached afterwards, so this call does not fire it.
			mBars[i].setProgress((mColor >>> nShift) & 0xFF);
			mBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int nValue, boolean bFromUser)
				{
					// Clears this channel's byte and inserts the new value; e.g. the green bar
					// (shift 8) set to 0x80 turns 0xFF112233 into 0xFF118033.
					mColor = (mColor & ~(0xFF << nShift)) | (nValue << nShift);
					mPreview.setBackgroundColor(mColor);
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			layout.addView(mBars[i]);
		}
		// No listener ran during setup, so the initial colour is painted here.
		mPreview.setBackgroundColor(mColor);
		mDialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int nWhich)
					{
						listener.onOk(AmbilWarnaDialog.this, mColor);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int nWhich)
					{
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	public void show()
	{
		mDialog.show();
	}
}
