/*
 * Carries one document's sync details (ID, name, UID, title and size) and lets them pass between
 * Android components as a Parcel.
 */
package com.melsalin;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncDocInfo implements Parcelable
{
	/**
	 * -1 is the ID held by an instance built with the default constructor.
	 */
	public int nID = -1;
	public String strName = null;
	public String strUID = null;
	public String strTitle = null;
	public int nSize = 0;
	

	SyncDocInfo()
	{
	
	}

	
	SyncDocInfo (Parcel in)
	{
		readFromParcel(in);
	}
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	

	/**
	 * The field order here must match readFromParcel exactly, because Parcel values are read back
	 * by position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(nID);
		dest.writeString(strName);
		dest.writeString(strUID);
		dest.writeString(strTitle);
		dest.writeInt(nSize);
	}
	

	public void readFromParcel(Parcel in)
	{
		nID = in.readInt();
		strName = in.readString();
		strUID = in.readString();
		strTitle = in.readString();
		nSize = in.readInt();
	}
	

	/**
	 * Required by Parcelable; rebuilds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<SyncDocInfo> CREATOR = new Parcelable.Creator<SyncDocInfo>() 
	{
		public SyncDocInfo createFromParcel(Parcel in) 
		{
			return new SyncDocInfo(in);
		}

		public SyncDocInfo[] newArray(int size) 
		{
			return new SyncDocInfo[size];
		}
	};
}
