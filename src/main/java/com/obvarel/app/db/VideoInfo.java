/*
 * Describes one video both as an ORMLite table row keyed by ContentId and as a Parcelable, so the
 * same object can be stored locally and passed between Android components. Besides the server
 * metadata, the persisted columns track download progress and viewing. The fields without
 * @DatabaseField are not stored; they let one list mix video rows with date header rows.
 * writeToParcel and CREATOR must move the same fields in the same order, because a Parcel is read
 * by position.
 */
package com.obvarel.app.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

@DatabaseTable
public class VideoInfo implements Parcelable {
	
	@DatabaseField(id = true)
	public int ContentId;
	
	@DatabaseField
	public String Title;
	@DatabaseField
	public String Description;
	@DatabaseField
	public String PublishedDate;
	
	@DatabaseField
	public int TimesViewed;
	
	@DatabaseField
	public String Icon;
	
	@DatabaseField
	public String VideoFile;
	@DatabaseField
	public String Streaming; // 流
	@DatabaseField
	public int PlayTimes;
	@DatabaseField
	public int FlowerNumber;

	@DatabaseField
	public int state;  // download state
	@DatabaseField 
	public int percent;
	@DatabaseField
	public int downloadid; //downloading id
	@DatabaseField
	public long downloadorder; //下载顺序

	@DatabaseField
	public int hasviewed;
	
	//----------------------------------------------------------------------
	public int group;
	public String datestring;
	public boolean datebar;
	public boolean expending; //默认是展开
	/**
	 * Builds a plain video row, not a date header and expanded by default; ORMLite and CREATOR
	 * both start from this constructor.
	 */
	public VideoInfo() {
		datebar = false;
		expending = true;
	}
	
	/**
	 * Builds a date header row for grouping: datebar marks it as a header, and ContentId and the
	 * other video fields keep their default values.
	 */
	public VideoInfo(String date, int groupid){
		datebar = true;
		expending = true;
		group = groupid;
		datestring = date;
	}
	
	public String getVideoName(){
		// Local file name built from the id, e.g. ContentId 42 gives "video_42.mp4"; the fixed
		// locale keeps the number format independent of the device's default locale.
		return String.format(Locale.CHINA, "video_%d.mp4", ContentId);
	}
	
	public String getVideoUrl(){
		return "http://api.campus.example/server/" + VideoFile;
	}
	
	public String getVideoIcon(){
		return "http://api.campus.example/server/" + Icon;
	}
	
	
	public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {   
		   
		@Override
        public VideoInfo createFromParcel(Parcel source) {   
			// Reads the fields in exactly the order writeToParcel writes them; reordering either
			// side shifts every later value into the wrong field.
			VideoInfo info = new VideoInfo(); 
			info.ContentId = source.readInt();
			info.Title = source.readString();
			info.Description = source.readString();
			info.PublishedDate = source.readString();
			info.TimesViewed = source.readInt();
			info.Icon = source.readString();
			info.VideoFile = source.readString();
			info.Streaming = source.readString();
			info.PlayTimes = source.readInt();
			info.FlowerNumber = source.readInt();
			info.state = source.readInt();
			info.percent = source.readInt();
			info.downloadid = source.readInt();
			info.hasviewed = source.readInt();
			return info;   
        }   

		@Override
        public VideoInfo[] newArray(int size) {   
	        return new VideoInfo[size]; 
		}
	};
	
	@Override  
    public int describeContents() 
    {   
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;   
	}

	@Override
    public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(ContentId);
		parcel.writeString(Title);
		parcel.writeString(Description);
		parcel.writeString(PublishedDate);
		parcel.writeInt(TimesViewed);
		parcel.writeString(Icon);
		parcel.writeString(VideoFile);
		parcel.writeString(Streaming);
		parcel.writeInt(PlayTimes);
		parcel.writeInt(FlowerNumber);
		parcel.writeInt(state);
		parcel.writeInt(percent);
		parcel.writeInt(downloadid);
		parcel.writeInt(hasviewed);
    }
}
