/*
 * ORMLite entity for episode rows keyed by ContentId. It is also Parcelable, so episodes can be
 * passed between Android components. It stores display counters as text, plus local download
 * state, progress, a viewed flag and a sort setting. writeToParcel and CREATOR must keep the same
 * field order; downloadorder is stored in the database but not parceled, so it comes back as 0.
 */
package com.obvarel.app.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EpisodeInfo implements Parcelable {
	@DatabaseField(id = true)
	public String ContentId;
	@DatabaseField
	public String Title;
	@DatabaseField
	public String TitleName;
	@DatabaseField
	public String PublishDate;
	@DatabaseField
	public String ViewTimes;
	@DatabaseField
	public String DownloadTimes;
	@DatabaseField
	public String FlowerNumber;
	@DatabaseField
	public String ShareTimes;
	@DatabaseField
	public String CollectedTimes;

	@DatabaseField
	public long downloadorder;
	@DatabaseField
	public int downloadid;
	@DatabaseField
	public int state; // 下载状态
	@DatabaseField
	public int percent; // 下载百分比
	/**
	 * DaoTool queries this column with hasviewed = 1 to find viewed episodes.
	 */
	@DatabaseField
	public int hasviewed; // 是否阅读过
	@DatabaseField
	public int rankby; // 排序方式

	
	/**
	 * For example, ContentId "42" gives episode_42.zip, and a null ContentId gives
	 * episode_null.zip.
	 */
	public String getZipFile()
	{
		return String.format("episode_%s.zip",ContentId);
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeString(ContentId);
		parcel.writeString(Title);
		parcel.writeString(TitleName);
		parcel.writeString(PublishDate);
		parcel.writeString(ViewTimes);
		parcel.writeString(DownloadTimes);
		parcel.writeString(FlowerNumber);
		parcel.writeString(ShareTimes);
		parcel.writeString(CollectedTimes);
		// The ints are written as state, percent, downloadid, rankby, hasviewed; createFromParcel
		// must read them in this exact order, or values land in the wrong fields.
		parcel.writeInt(state);
		parcel.writeInt(percent);
		parcel.writeInt(downloadid);
		parcel.writeInt(rankby);
		parcel.writeInt(hasviewed);

	}

	/**
	 * Required by Parcelable: Android looks up this static field by name to rebuild instances.
	 */
	public static final Parcelable.Creator<EpisodeInfo> CREATOR = new Parcelable.Creator<EpisodeInfo>() {

		@Override
		public EpisodeInfo createFromParcel(Parcel source) {
			EpisodeInfo con = new EpisodeInfo();
			con.ContentId = source.readString();
			con.Title = source.readString();
			con.TitleName = source.readString();
			con.PublishDate = source.readString();
			con.ViewTimes = source.readString();
			con.DownloadTimes = source.readString();
			con.FlowerNumber = source.readString();
			con.ShareTimes = source.readString();
			con.CollectedTimes = source.readString();
			con.state = source.readInt();
			con.percent = source.readInt();
			con.downloadid = source.readInt();
			con.rankby = source.readInt();
			con.hasviewed = source.readInt();

			return con;
		}

		@Override
		public EpisodeInfo[] newArray(int size) {
			// Makes an array of nulls of the given size for Parcel's array reads.
			return new EpisodeInfo[size];
		}
	};
}
