/*
 * Keeps the latest log lines in memory and also sends each one to logcat, and can append each line
 * to a debug file. One shared instance is created on first use by getInstance. Log, Err and Dbg
 * all pass through Add, which writes lines shaped like "time - tag: message", with "ERROR: "
 * placed before the message for errors. Err also beeps, and Dbg records nothing unless mRunInIDE
 * is set. GetContents joins the stored lines with newlines.
 */
package com.melsalin;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogBuffer
{
    /**
     * Cap on stored lines. Add removes the oldest entry as soon as the count passes this value, so
     * at most 300 lines remain after each call.
     */
    static protected int mMaxListSize = 300;
    protected ArrayList<String> mLog = new ArrayList<String>();
    private static LogBuffer instance = null;
    protected File mDebugFile = null;
    public boolean mRunInIDE = false;
    private ToneGenerator mToneGen = null;

    private LogBuffer()
    {
    }

    public static LogBuffer getInstance()
    {
        if (instance == null)
            instance = new LogBuffer();
        return instance;
    }

    public void setDebug(String strFile)
    {
        // Passing null turns file output off; any other value sets the path that every later line
        // is appended to.
        mDebugFile = null;
        if (strFile != null)
            mDebugFile = new File(strFile);
    }

    private void Add(String strTag, String strData, boolean bNormalLog)
    {
        if (bNormalLog)
            Log.d(strTag, strData);
        else
            Log.e(strTag, strData);

        if (mLog != null)
        {
            Date date = new Date();
            SimpleDateFormat dt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            String strTime = dt.format(date);
            String strMsg = strTime + " - " + strTag + ": ";

            if (!bNormalLog)
                strMsg += "ERROR: ";
            strMsg += strData;

            mLog.add(strMsg);
            // Example: when the 301st line is added, the size becomes 301 and index 0 is removed,
            // bringing it back to 300.
            if (mLog.size() > mMaxListSize)
                mLog.remove(0);

            // Also append to the debug file, if one is set
            if (mDebugFile != null)
            {
                try
                {
                    // The file is opened in append mode and closed for every line, so each line is
                    // written out right away and no writer stays open between calls.
                    BufferedWriter output = new BufferedWriter(new FileWriter(mDebugFile, true));
                    output.write(strMsg + "\n");
                    output.close();
                }
                catch (IOException e)
                {
                    // A write failure only prints a stack trace; the line is already in the memory
                    // buffer and in logcat.
                    e.printStackTrace();
                }
            }
        }
    }

    public void Log(String strTag, String strData)
    {
        Add(strTag, strData, true);
    }

    public void Err(String strTag, String strData)
    {
        Add(strTag, strData, false);
        if (mRunInIDE)
        {
            beepSound();
        }
    }

    public void Dbg(String strTag, String strData)
    {
        // Without mRunInIDE the message is dropped completely, including from logcat.
        if (mRunInIDE)
        {
            Add(strTag, strData, true);
        }
    }

    public String GetContents()
    {
        String strRes = "";
        int nSize = mLog.size();
        for (int i = 0 ; i < nSize ; i++)
        {
            strRes += mLog.get(i);
            strRes += "\n";
        }
        return strRes;
    }

    private void beepSound()
    {
        try
        {
            // 100 is the top of ToneGenerator's 0–100 volume scale; the tone plays on the
            // notification stream.
            if (mToneGen == null)
                mToneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            mToneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
        catch (RuntimeException e)
        {
            // beep is optional, ignore failures
        }
    }
}
