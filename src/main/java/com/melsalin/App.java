/*
 * Application subclass that holds process-wide state for the activities: the open NcDocument, the
 * current note ID and search result, screen metrics and license flags. Most methods are thin
 * wrappers that each read or commit one key in the default SharedPreferences. The recent-file list
 * lives in a separate named preferences file as a count plus indexed keys, and every change to it
 * goes load, edit in memory, then save. onCreate sets up debug logging before the first log line
 * and creates the document, and onTerminate closes it. Device capability checks call
 * PackageManager.hasSystemFeature through reflection and cache each answer in a Boolean field.
 */
package com.melsalin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class App extends Application
{
	/**
	 * Name of the preferences file that holds only the recent-file list; all user settings below
	 * use the default preferences instead.
	 */
	private static final String PREFS_NAME = "MelsaLin";
	private static final String TAG = "App";

	/**
	 * Upper bound on stored recent files, applied both when loading and when saving, so a list
	 * that grew past it loses its oldest (last) entries on the next save.
	 */
	private static final int MAX_RECENT_ENTRIES = 20;

	public String strOpenDocLink = null;

	/**
	 * Created in onCreate and closed in onTerminate; because it lives on the Application, every
	 * activity sees the same instance.
	 */
	public NcDocument document = null;
	public String strCurNoteID = null;
	public NcDocument.NcSearchRes objSearchRes = null;
	public Boolean useLiteMode = false;
	public Boolean bLicenseChecked = false;

	/**
	 * These start at 1.0 and 400, and nothing in this class updates them.
	 */
	public float nScreenDensity = 1.0f;
	public int nScreenDensityDpi = 1;
	public int nScreenHeightPx = 400;
	public int nScreenWidthPx = 400;

	public String strLicUser = null;

	/**
	 * Tri-state cache: null means the probe has not run yet; once set, the answer is reused for
	 * the rest of the process.
	 */
	private Boolean hasTelephony = null;
	private Boolean hasCamera = null;

	public ShortcutKey keyNoteDelete = new ShortcutKey();

	public boolean getCreateDebugLogPref()
	{
		boolean bDebugLog;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bDebugLog = prefs.getBoolean("createDebugLog", true);
		return bDebugLog;
	}

	/**
	 * The scale is stored as text, so it is parsed here; unparsable text is printed and the factor
	 * stays at 1.0.
	 */
	public float getFontSizeScaleFactorPref()
	{
		float fResult = 1.0f;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		try
		{
			fResult = Float.parseFloat(prefs.getString("scaleFontSize", "1.0"));
		}
		catch (NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		return fResult;
	}

	public boolean getConfirmDocumentClosePref()
	{
		boolean bAsk;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bAsk = prefs.getBoolean("confirmDocumentClose", true);
		return bAsk;
	}

	public void setConfirmDocumentClosePref(boolean bAsk)
	{
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("confirmDocumentClose", bAsk);
		e.commit();
	}

	public boolean getConfirmSavingNoteChangesPref()
	{
		boolean bAsk;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bAsk = prefs.getBoolean("confirmSavingNoteChanges", true);
		return bAsk;
	}

	public void setConfirmSavingNoteChangesPref(boolean bAsk)
	{
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("confirmSavingNoteChanges", bAsk);
		e.commit();
	}

	public boolean getShowRecentFilesNameOnlyPref()
	{
		boolean bResult;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bResult = prefs.getBoolean("showRecentFilesNameOnly", false);
		return bResult;
	}

	public boolean getFontTreeViewSmallPref()
	{
		boolean bResult;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bResult = prefs.getBoolean("fontTreeViewSmall", false);
		return bResult;
	}

	public boolean getFontRecentFilesSmallPref()
	{
		boolean bResult;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bResult = prefs.getBoolean("fontRecentFilesSmall", false);
		return bResult;
	}

	public boolean getTextViewResizeImages()
	{
		boolean bResult;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bResult = prefs.getBoolean("textResizeImages", false);
		return bResult;
	}

	public boolean getTextViewStretchImages()
	{
		boolean bResult;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bResult = prefs.getBoolean("textStretchImages", false);
		return bResult;
	}

	public boolean getHighQualityCameraPref()
	{
		boolean bResult;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		bResult = prefs.getBoolean("cameraQualPref", false);
		return bResult;
	}

	public String getLastFileOpenDirectory()
	{
		String strDir;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		strDir = prefs.getString("lastFileOpenDirectory", "");
		return strDir;
	}

	public void setLastFileOpenDirectory(String strDir)
	{
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putString("lastFileOpenDirectory", strDir);
		e.commit();
	}

	public String getLastPicFileOpenDirectory()
	{
		String strDir;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		strDir = prefs.getString("lastPicFileOpenDirectory", "");
		return strDir;
	}

	public void setLastPicFileOpenDirectory(String strDir)
	{
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putString("lastPicFileOpenDirectory", strDir);
		e.commit();
	}

	public String getLastLinkFileOpenDirectory()
	{
		String strDir;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		strDir = prefs.getString("lastLinkFileOpenDirectory", "");
		return strDir;
	}

	public void setLastLinkFileOpenDirectory(String strDir)
	{
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putString("lastLinkFileOpenDirectory", strDir);
		e.commit();
	}

	public String getLastAttFileOpenDirectory()
	{
		String strDir;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		strDir = prefs.getString("lastAttFileOpenDirectory", "");
		return strDir;
	}

	public void setLastAttFileOpenDirectory(String strDir)
	{
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putString("lastAttFileOpenDirectory", strDir);
		e.commit();
	}

	/**
	 * The first call computes the answer and stores it in the hasTelephony field; later calls skip
	 * the probe and return the cached value. A missing TelephonyManager or PackageManager counts
	 * as no telephony. On SDK levels below 5 telephony is assumed without checking. Otherwise
	 * hasSystemFeature is invoked by reflection, and any reflection failure or non-Boolean result
	 * is cached as false.
	 */
	public boolean hasTelephony(Context context)
	{
		boolean bHasTelephony = false;
		if (hasTelephony == null)
		{
			boolean bResult = false;

			TelephonyManager tm =
					(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null)
			{
				hasTelephony = false;
				return false;
			}
			else
			{
				//no way below android 2.0 using the packagemanager - so here we use the checkless way:
				if (Build.VERSION.SDK_INT < 5)
				{
					hasTelephony = true;
				}
				else
				{
					PackageManager pm = context.getPackageManager();
					if (pm == null)
					{
						hasTelephony = false;
						return false;
					}
					else
					{
						try
						{
							//java reflects us here:
							Class<?>[] parameters = new Class[1];
							parameters[0] = String.class;
							Method method = pm.getClass().getMethod("hasSystemFeature", parameters);
							Object[] parm = new Object[1];
							parm[0] = "android.hardware.telephony";
							Object retValue = method.invoke(pm, parm);
							if (retValue instanceof Boolean)
							{
								bResult = ((Boolean)retValue).booleanValue();
								hasTelephony = bResult;
							}
							else
							{
								hasTelephony = false;
							}
						}
						catch (Exception e)
						{
							//well - if exception happens here
							//someone has messed with the internals
							//do the best we can now:
							hasTelephony = false; //we are conservative ...
						}
					}
				}
			}
				
		}

		bHasTelephony = hasTelephony;

		return bHasTelephony;
	}
 
	
	/**
	 * Calls hasSystemFeature by reflection so the lookup does not fail where the method is
	 * missing; a null PackageManager, a non-Boolean result or any exception gives false. Unlike
	 * hasTelephony, nothing here is cached.
	 */
	protected boolean hasFeature(String strFeature) 
	{
		boolean bResult = false;
		try
		{
			Class<?>[] parameters = new Class[1];
			parameters[0] = String.class;
			PackageManager pm = getPackageManager();
			if (pm == null)
				return false;
			Method method = pm.getClass().getMethod("hasSystemFeature", parameters);
			Object[] parm = new Object[1];
			parm[0] = strFeature;
			Object retValue = method.invoke(pm, parm);
			if (retValue instanceof Boolean)
			{
				bResult = ((Boolean)retValue).booleanValue();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * The back camera is checked first and the front camera only if that is absent, so a device
	 * with just a front camera still reports true; the result is cached in hasCamera.
	 */
	public boolean hasCamera(Context context)
	{
		if (hasCamera == null)
		{
			if (Build.VERSION.SDK_INT < 5)
			{
				hasCamera = true;
				return true;
			}
			hasCamera = hasFeature(PackageManager.FEATURE_CAMERA);
			if (!hasCamera)
			{
				@SuppressLint("InlinedApi") String strCamFeature = PackageManager.FEATURE_CAMERA_FRONT;
				hasCamera = hasFeature(strCamFeature);
			}
		}

		return hasCamera;
	}


	/**
	 * initDebugLogging must run first so that the log target is set before the first Log call
	 * below; mRunInIDE is set before logging because the first message reports it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		initDebugLogging();

		LogBuffer.getInstance().mRunInIDE = RunInIDE();

		LogBuffer.getInstance().Log(TAG, "onCreate, debug=" + LogBuffer.getInstance().mRunInIDE);
		document = new NcDocument();
	}

	@Override
	public void onTerminate()
	{
		LogBuffer.getInstance().Log(TAG, "onTerminate");
		if (document != null)
			document.close();
		super.onTerminate();
	}

	/**
	 * Loads full paths (not base names), removes any existing copy and inserts the file at the
	 * front, so re-opening a file moves it to the top instead of duplicating it. Null or empty
	 * names are ignored.
	 */
	public void mru_AddEntry(String strFile)
	{
		if (strFile == null)
			return;
		if (strFile.length() < 1)
			return;

		ArrayList<String> values;

		values = mru_LoadList(false);
		// If the list already held the maximum, it briefly holds one extra entry; mru_SaveList
		// then drops the oldest.
		values.remove(strFile);
		values.add(0, strFile);
		mru_SaveList(values);
	}

	public void mru_RemoveEntry(String strFile)
	{
		if (strFile == null)
			return;
		if (strFile.length() < 1)
			return;

		ArrayList<String> values;
		values = mru_LoadList(false);
		values.remove(strFile);
		mru_SaveList(values);
	}

	/**
	 * The position must lie inside the loaded list, or ArrayList.remove throws
	 * IndexOutOfBoundsException.
	 */
	public void mru_RemoveEntry(int position)
	{
		ArrayList<String> values;
		values = mru_LoadList(false);
		values.remove(position);
		mru_SaveList(values);
	}
	
	/**
	 * Reads straight from storage without loading the list: a position at or past the stored count
	 * gives null, and a missing key inside the count gives an empty string.
	 */
	public String mru_GetEntry(int position)
	{
		String entry;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int nFileCnt = settings.getInt("RecentFilesCnt", 0);
		if (position >= nFileCnt)
			return null;
		entry = settings.getString("RecentFile_" + position, "");
		return entry;
	}
	
	/**
	 * Returns at most MAX_RECENT_ENTRIES entries in stored order (most recent first). With
	 * bBaseNames, each path is cut to its file name without extension, for example
	 * "/sdcard/notes/work.ncd" becomes "work".
	 */
	public ArrayList<String> mru_LoadList(boolean bBaseNames)
	{
		int i;
		String entry;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int nFileCnt = settings.getInt("RecentFilesCnt", 0);
		if (nFileCnt > MAX_RECENT_ENTRIES)
			nFileCnt = MAX_RECENT_ENTRIES;

		ArrayList<String> values = new ArrayList<String>(nFileCnt);
		for (i = 0; i < nFileCnt; i++)
		{
			entry = settings.getString("RecentFile_" + i, "");
			if (entry != null)
			{
				if (bBaseNames)
				{
					int dot = entry.lastIndexOf('.');
					int sep = entry.lastIndexOf('/');
					// A dot before the last slash belongs to a directory, not the file, so the
					// whole tail is kept: "/sdcard/my.dir/notes" gives dot 10 and sep 14, and the
					// result is "notes". With no slash, sep is -1 and the name starts at index 0.
					if (dot <= sep)
						dot = entry.length();
					entry = entry.substring(sep+1, dot);
				}
				values.add(entry);
			}
		}

		return values;
	}

	/**
	 * Rewrites keys RecentFile_0 up to the new count so indices stay contiguous, then deletes keys
	 * left over from a longer old list. Null or empty entries are removed from the caller's list
	 * itself, which the caller will see afterwards.
	 */
	public void mru_SaveList(ArrayList<String> values)
	{
		int i;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int nOldFileCnt = settings.getInt("RecentFilesCnt", 0);
		int nFileCnt = values.size();
		if (nFileCnt > MAX_RECENT_ENTRIES)
			nFileCnt = MAX_RECENT_ENTRIES;

		SharedPreferences.Editor e = settings.edit();
		for (i = 0; i < nFileCnt; i++)
		{
			if (values.get(i) == null || values.get(i).length() < 1)
			{
				// After removing an entry the later items shift down by one, so the count is
				// recomputed and i is stepped back to revisit the same index. With ["a", "", "b"],
				// "b" is then written as RecentFile_1 and the count becomes 2.
				values.remove(i);
				nFileCnt = Math.min(values.size(), MAX_RECENT_ENTRIES);
				i--;
				continue;
			}
			e.putString("RecentFile_" + i, values.get(i));
		}
		if (nOldFileCnt > nFileCnt)
		{
			for (i = nFileCnt ; i < nOldFileCnt; i++)
			{
				e.remove("RecentFile_" + i);
			}
		}
		e.putInt("RecentFilesCnt", nFileCnt);
		e.commit();
	}

	/**
	 * Saving an empty list writes a count of 0 and removes every old RecentFile_ key.
	 */
	public void mru_ClearList()
	{
		ArrayList<String> values = new ArrayList<String>();
		mru_SaveList(values);
	}

	/**
	 * The shortcut carries a launch intent for ActionMain whose data URI is the document path,
	 * with the note ID as the fragment when one is given, such as "/sdcard/a.ncd#42". The shortcut
	 * label is the file's last path component. The request is sent as an INSTALL_SHORTCUT
	 * broadcast, and any launcher that handles that action creates the icon.
	 */
	public void createShortcutOnDesktop(String strDocPath, String strNoteID)
	{
		File fileSource = new File(strDocPath);
		Intent i = new Intent();
		i.setClassName("com.melsalin", "com.melsalin.ActionMain");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Uri uri;
		Uri.Builder builder = new Uri.Builder();
		if (strNoteID != null)
			builder = builder.fragment(strNoteID);
		builder.path(strDocPath);
		uri = builder.build();
		i.setData(uri);
		Intent shortcutIntent = new Intent();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fileSource.getName());
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
		shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		LogBuffer.getInstance().Log(TAG, "Create desktop shortcut for URI: " + uri.toString());

		sendBroadcast(shortcutIntent);
	}

	public String getSyncServer()
	{
		String strFileServer;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		strFileServer = prefs.getString("syncHost", "");
		return strFileServer;
	}

	/**
	 * The port may be stored as an int or as a string: getInt throws ClassCastException for a
	 * string value, which is then parsed. Unparsable text is logged and 57201 is kept, as is the
	 * case when the key is absent.
	 */
	public int getSyncPort()
	{
		int nPort = 57201;
		String strPort;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		try
		{
			nPort = prefs.getInt("syncPort", 57201);
		}
		catch (ClassCastException e)
		{
			// the value may be stored as a String - parse it here:
			strPort = prefs.getString("syncPort", "57201");
			try
			{
				nPort = Integer.parseInt(strPort);
			}
			catch (NumberFormatException e1)
			{
				LogBuffer.getInstance().Log(TAG, "Port invalid, set to default, value was: (" + strPort + ")");
			}
		}

		return nPort;
	}

	public String getSyncUser()
	{
		String strUser = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		strUser = prefs.getString("syncUser", "");
		
		return strUser;
	}

	public String getSyncPass()
	{
		String strPass = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		strPass = prefs.getString("syncPass", "");
		
		return strPass;
	}
	
	public long getLastUpdateCheckTime()
	{
		long nCheckTime;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		nCheckTime = prefs.getLong("LastUpdateCheck", 0L);
		return nCheckTime;
	}
	
	/**
	 * Returns null if the package lookup fails.
	 */
	public String getAppVersion()
	{
		String versionName = null;
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			ex.printStackTrace();
		}
		return versionName;
	}
	
	/*
	* Compare two version strings of the form X.Y.Z (also X.Y or X), where X, Y and Z are integers.
	* return values: 0 = equal, +1: version1 is higher, -1: version1 is lower
	* A null version is treated as lower than any other.
	* */
	public static int compareVersions(String strVer1, String strVer2)
	{
		// Checking strVer1 first means two null versions give -1, not 0. Missing segments count as
		// 0, so "2" equals "2.0.0", and segments after the third are ignored. Each segment is
		// compared as a number, so "1.10" beats "1.9.5" (10 > 9). A segment that is not an
		// integer, including the empty string, makes Integer.parseInt throw NumberFormatException,
		// which propagates to the caller.
		if (strVer1 == null)
			return -1;
		if (strVer2 == null)
			return 1;

		int nMaj1 = 0;
		int nMin1 = 0;
		int nPatch1 = 0;
		String[] strSegments1 = strVer1.split("\\.");
		int nSize1 = strSegments1.length;
		if (nSize1 > 0)
		{
			nMaj1 = Integer.parseInt(strSegments1[0]);
			if (nSize1 > 1)
			{
				nMin1 = Integer.parseInt(strSegments1[1]);
				if (nSize1 > 2)
				{
					nPatch1 = Integer.parseInt(strSegments1[2]);
				}
			}
		}

		int nMaj2 = 0;
		int nMin2 = 0;
		int nPatch2 = 0;
		String[] strSegments2 = strVer2.split("\\.");
		int nSize2 = strSegments2.length;
		if (nSize2 > 0)
		{
			nMaj2 = Integer.parseInt(strSegments2[0]);
			if (nSize2 > 1)
			{
				nMin2 = Integer.parseInt(strSegments2[1]);
				if (nSize2 > 2)
				{
					nPatch2 = Integer.parseInt(strSegments2[2]);
				}
			}
		}

		if (nMaj1 > nMaj2)
			return 1;
		else if (nMaj1 < nMaj2)
			return -1;
		else if (nMin1 > nMin2)
			return 1;
		else if (nMin1 < nMin2)
			return -1;
		else if (nPatch1 > nPatch2)
			return 1;
		else if (nPatch1 < nPatch2)
			return -1;
		else
			return 0;
	}
	
	/**
	 * Stores the value under the same key that getLastUpdateCheckTime reads, which returns 0
	 * before the first store.
	 */
	public void setLastUpdateCheckTime(Long nTime)
	{
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putLong("LastUpdateCheck", nTime);
		e.commit();
	}

	/**
	 * Overwrites (append false) the named file in the external storage root with a header, device
	 * details, the LogBuffer contents and, when ex is non-null, its stack trace; the header then
	 * reads "crashed at" instead of "log created at". If the package lookup fails, the version
	 * prints as "null". Write errors are only printed.
	 */
	void writeLogToFile(String strFile, Throwable ex)
	{
		Log.d(TAG, "Write log file to: " + strFile);

		String strVersion = null;
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			strVersion = info.versionName + " (" + info.versionCode+")(" + getBuildTime() + ")";
		}
		catch (PackageManager.NameNotFoundException ex1)
		{
			ex1.printStackTrace();
		}
		try
		{
			PrintWriter pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + strFile, false));
			pw.append("NoteCase Lite v" + strVersion + (ex != null ? " crashed at: " : " log created at: ")
					+ Calendar.getInstance().getTime().toString() + "\n");
			pw.append("Device info:\n");
			pw.append("VERSION " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.INCREMENTAL
					+ "), SDK (" + android.os.Build.VERSION.SDK_INT + ")");
			pw.append("\nDEVICE (" + android.os.Build.DEVICE + "), BRAND (" + android.os.Build.BRAND + "), BOARD ("
					+ android.os.Build.BOARD + "), MODEL (" + android.os.Build.MODEL + "), MANUFACTURER ("
					 + android.os.Build.MANUFACTURER + "), PRODUCT (" + android.os.Build.PRODUCT + ")");
			pw.append("\n\nCrash info:\n");

			LogBuffer log = LogBuffer.getInstance();
			pw.append(log.GetContents());

			if (ex != null)
				ex.printStackTrace(pw);
			pw.flush();
			pw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Always stops and deletes the previous log first, so each start begins a fresh file. If the
	 * preference is on (its default is true), LogBuffer is pointed at the debug file and the
	 * version and device details are logged as its first lines.
	 */
	void initDebugLogging()
	{
		stopDebugLogging();

		if ( getCreateDebugLogPref() )
		{
			String strFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nc_pro_debug.log";
			LogBuffer.getInstance().setDebug(strFile);

			String strVersion = null;
			try
			{
				PackageManager manager = this.getPackageManager();
				PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
				strVersion = info.versionName + " (" + info.versionCode+")(" + getBuildTime() + ")";
			}
			catch (PackageManager.NameNotFoundException ex1)
			{
				ex1.printStackTrace();
			}
			LogBuffer.getInstance().Log("App", "NoteCase Lite v" + strVersion + " log created at: "
					+ Calendar.getInstance().getTime().toString());
			LogBuffer.getInstance().Log("App", "Device info:");
			LogBuffer.getInstance().Log("App", "VERSION " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.INCREMENTAL
					+ "), SDK (" + android.os.Build.VERSION.SDK_INT + ")");
			LogBuffer.getInstance().Log("App", "DEVICE (" + android.os.Build.DEVICE + "), BRAND (" + android.os.Build.BRAND + "), BOARD ("
					+ android.os.Build.BOARD + "), MODEL (" + android.os.Build.MODEL + "), MANUFACTURER ("
					 + android.os.Build.MANUFACTURER + "), PRODUCT (" + android.os.Build.PRODUCT + ")");
		}
	}
	
	/**
	 * Clearing the LogBuffer target before deleting the file keeps further log lines from going to
	 * the old path.
	 */
	void stopDebugLogging()
	{
		String strFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nc_pro_debug.log";

		LogBuffer.getInstance().setDebug(null);
		File file = new File(strFile);
		file.delete();
	}

	/**
	 * True when the installed package is marked debuggable, which is what the FLAG_DEBUGGABLE bit
	 * in the application flags reflects.
	 */
	public boolean RunInIDE()
	{
		ApplicationInfo mAppInfo = getApplicationInfo();
		return (0 != (mAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
	
	/**
	 * False when there is no active network or when it is not yet connected.
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm =
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Each unit is used only while the value stays below 1024 of it. Example: 1536 gives 1.5 kB
	 * and 1048576 gives 1.00 MB, and the largest int gives about 2.00 GB. Negative input stays in
	 * bytes. String.format uses the default locale, so the decimal separator may be a comma.
	 */
	public String FormatSizeUnits(int nBytes)
	{
		String strResult;

		if (nBytes < 1024)
		{
			strResult = String.format("%d B", nBytes);
		}
		else
		{
			double dValue = nBytes / 1024.0;
			// Kilo Bytes
			if (dValue < 1024)
			{
				strResult = String.format("%.1f kB", dValue);
			}
			else
			{
				dValue /= 1024;
				// Mega Bytes
				if (dValue < 1024)
				{
					strResult = String.format("%.2f MB", dValue);
				}
				else
				{
					dValue /= 1024;
					strResult = String.format("%.2f GB", dValue);
				}
			}
		}

		return strResult;
	}
	
	/**
	 * Uses the modification time of the classes.dex entry inside the installed APK as the build
	 * time. Any failure, including a missing entry (ze is then null), is printed and gives null,
	 * which callers append as the text "null".
	 */
	public String getBuildTime()
	{
		String strDate = null;
		try
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			strDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(time));
			zf.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return strDate;
	}

}
