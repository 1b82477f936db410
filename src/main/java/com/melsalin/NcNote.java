/*
 * Holds a note's picture records and keeps their offsets in step with edits to the text.
 * onTextChanged takes a TextWatcher-style change (start, before, count). It flags a picture for
 * removal when the picture lies inside the replaced span, and shifts it by count − before when it
 * lies after the span. It sets the bRemove and bMoved flags rather than deleting anything from the
 * list.
 */
package com.melsalin;

import java.util.ArrayList;

public class NcNote
{
    public static final String TAG = "NcNote";
    public  ArrayList<FormatLoaderNcdb.NcPic> pics = new ArrayList<FormatLoaderNcdb.NcPic>();

    public void clear()
    {
        pics.clear();
    }

    void onTextChanged(CharSequence s, int start, int before, int count, App app)
    {
        LogBuffer.getInstance().Log(TAG, "onTextChanged: [" + start + "," + (start + count) + "] " + "replaced old [" + start + "," + (start + before) + "]");
        // check whether some pictures would be removed
        int nMax = pics.size();
        for (int i = nMax - 1 ; i >= 0 ; i--)
        {
            long nOffset = pics.get(i).nOffset;
            LogBuffer.getInstance().Dbg(TAG, "onTextChanged: check picture at the offset: " + pics.get(i).nOffset);
            // Example: start=10, before=5, count=2. A picture at 12 is flagged for removal, a
            // picture at 20 moves to 17, and a picture at 8 is left as it is.
            if (nOffset >= start && nOffset < start + before)
            {
                // picture inside replaced region -> remove it
                LogBuffer.getInstance().Log(TAG, "onTextChanged: remove picture at the offset: " + pics.get(i).nOffset);
                pics.get(i).bRemove = true;
            }
            else if (nOffset >= start + before)
            {
                // picture outside region replaced -> move it according to size difference
                int nSizeDiff = count - before;
                LogBuffer.getInstance().Log(TAG, "onTextChanged: move picture from " + pics.get(i).nOffset + " by " + nSizeDiff);
                pics.get(i).nOffset = pics.get(i).nOffset + nSizeDiff;
                pics.get(i).bMoved = true;
            }
        }
    }
}
