/*
 * Pairs a Context with the Handler that DownloadInfo posts status Messages to; DownloadInfo
 * matches entries by comparing these two references. Both fields are written with writeValue and
 * read back with readValue in the same order, and the empty constructor exists for the Creator to
 * fill.
 */
package com.common.downloadmgr.content;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ListenerInfo implements Parcelable {

	@SerializedName("Context")
	public Context context;

	@SerializedName("Handler")
	public Handler handler;
	
	public ListenerInfo() {
	}

	public ListenerInfo(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel: context first, then handler.
		dest.writeValue(this.context);
		dest.writeValue(this.handler);
	}

	public static final ListenerInfo.Creator CREATOR = new ListenerInfo.Creator();

	public static class Creator implements Parcelable.Creator<ListenerInfo> {
		@Override
		public ListenerInfo createFromParcel(Parcel in) {
			ListenerInfo instance = new ListenerInfo();
			instance.context = (Context) in.readValue(Context.class
					.getClassLoader());
			instance.handler = (Handler) in.readValue(Handler.class
					.getClassLoader());
			return instance;
		}

		@Override
		public ListenerInfo[] newArray(int size) {
			return new ListenerInfo[size];
		}

	}

}
