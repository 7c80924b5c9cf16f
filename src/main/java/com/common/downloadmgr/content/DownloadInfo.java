/*
 * Holds one download task: its id, source url, target and partial file paths, status code and
 * timestamps, plus a list of Context and Handler pairs it notifies. The pause, resume and
 * addListener methods report through sendMessages, which stores the new status and posts a Message
 * to each listener. The listener list is guarded by syncObject. A parcel carries only the task
 * data, so an unparcelled copy starts with no listeners and cancel false.
 */
package com.common.downloadmgr.content;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadInfo implements Parcelable {

    /**
     * Stays 0 until the service assigns an id from 1 to 200; listeners receive it as arg1.
     */
    @SerializedName("downloadId")
    public int downloadId;

    @SerializedName("url")
    public String url;

    /**
     * The data is written here first, and rename moves it to filePath; it is stored under the JSON
     * key fileName.
     */
    @SerializedName("fileName")
    public String filePartial;

    /**
     * Holds one of the DownloadStatus codes; the service starts only waiting and unknown tasks.
     */
    @SerializedName("status")
    public int status = DownloadStatus.waiting;

    @SerializedName("createdTime")
    public Date createdTime;

    @SerializedName("updatedTime")
    public Date updatedTime;

    @SerializedName("fullPath")
    public String filePath;

    /**
     * Set by pause and cleared by resume; it is not parcelled.
     */
    public boolean cancel;

    /**
     * Guarded by syncObject; entries are matched by reference, not by equals.
     */
    public List<ListenerInfo> listeners;

    /**
     * Locks the listener list only; status and the other fields are read and written without it.
     */
    private Object syncObject;
    
    /**
     * 初始方法
     */
    public DownloadInfo() {
    	listeners = new ArrayList<ListenerInfo>();
		syncObject = new Object();
    	cancel = false;
    	status = DownloadStatus.waiting;
    }

    public DownloadInfo(String url, String filePath) {
        super();
        status = DownloadStatus.waiting;
        // 0 marks a task the service has not yet numbered, since service ids start at 1.
        downloadId = 0;
        this.url = url;
        this.createdTime = new Date();
        this.filePath = filePath;
        // For example, filePath a.apk gives filePartial a.apk.partial.
        filePartial = filePath + ".partial";
        listeners = new ArrayList<ListenerInfo>();
        syncObject = new Object();
    	cancel = false;
    }

    /**
     * Rename
     */
    public void rename() {
    	// Moves the partial file onto filePath, so a later check finds the finished file.
    	File fs = new File(filePartial);
    	File ft = new File(filePath);
    	fs.renameTo(ft);
	}
    
    /**
     * 检查状态修正
     */
    public void check() {
    	File ft = new File(filePath);
    	// Only a finished task whose file is gone is reset to waiting, so downloadNext fetches it
    	// again; other statuses are left alone.
    	if (!ft.exists() && status == DownloadStatus.finished) {
			status = DownloadStatus.waiting;
		}
	}
    
    /**
     * pause
     */
    public void pause() {
    	// cancel is set before listeners are told; they get paused as what, with the task id in
    	// arg1.
    	cancel = true;
    	status = DownloadStatus.paused;
    	sendMessages(status,downloadId,0,null);
    	Log.d("devlog", "AAA:[pause]:"+filePath);
	}
    
    /**
     * resume
     */
    public void resume() {
    	cancel = false;
    	// Going back to waiting lets the next downloadNext scan start the task again.
    	status = DownloadStatus.waiting;
    	sendMessages(status,downloadId,0,null);
    	Log.d("devlog", "AAA:[resume]:"+filePath);
	}
    
    public int addListener(Context context,Handler handler) {
    	boolean isFind = false;
    	// Adds the pair only if that exact Context and Handler are absent, then sends the current
    	// status to every listener, not just the new one; the size is read after the lock is
    	// released.
    	synchronized (syncObject) {
    		for (ListenerInfo item : listeners) {
        		if (item.context == context && item.handler == handler) {
        			isFind = true;
        			break;
    			}
    		}
    		if (!isFind) {
    			listeners.add(new ListenerInfo(context, handler));
			}
		}
    	sendMessages(status,downloadId,0,null);
    	return listeners.size();
	}
    
    public int removeListener(Context context,Handler handler) {
    	synchronized (syncObject) {
    		// Walks backwards so a removal does not skip the next entry; a null handler removes
    		// every entry for the context.
    		for (int i = listeners.size() - 1; i >= 0; i--) {
        		if (listeners.get(i).context == context) {
        			if (handler == null || listeners.get(i).handler == handler) {
        				listeners.remove(i);
					}
    			}
    		}
    		return listeners.size();
		}
	}
    
    public void clearAll() {
    	synchronized (syncObject) {
    		listeners.clear();
		}
	}

	/**
	 * Also overwrites status with what, so what must be a DownloadStatus code. Each listener gets
	 * its own Message, because a Message can be queued only once.
	 */
	public void sendMessages(int what,int arg1,int arg2,Object obj) {
		status = what;
		// The lock is held while posting, so listeners cannot be added or removed mid-loop.
		synchronized (syncObject) {
			for (ListenerInfo item : listeners) {
				Message message = Message.obtain();
				message.what = what;
				message.arg1 = arg1;
				message.arg2 = arg2;
				message.obj = obj;
				item.handler.sendMessage(message);
			}
		}
	}
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The write order must match the reads in createFromParcel: id, url, status, the two
    	// dates, filePath, filePartial.
    	dest.writeInt(downloadId);
    	dest.writeString(url);
    	dest.writeInt(status);
    	// writeValue accepts null, so an unset date comes back as null.
    	dest.writeValue(createdTime);
    	dest.writeValue(updatedTime);
    	dest.writeString(filePath);
    	dest.writeString(filePartial);
    }
    

    public static DownloadInfo.Creator getCreator() {
        return CREATOR;
    }

    /**
     * The platform rebuilds Parcelable objects through this public static CREATOR field.
     */
    public static final DownloadInfo.Creator CREATOR = new DownloadInfo.Creator();

    public static class Creator implements Parcelable.Creator<DownloadInfo> {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
        	// The no-arg constructor supplies the empty listener list and the lock, which the
        	// parcel does not carry.
        	DownloadInfo instance = new DownloadInfo();
        	instance.downloadId = in.readInt();
        	instance.url = in.readString();
        	instance.status = in.readInt();
        	instance.createdTime = (Date)in.readValue(Date.class.getClassLoader());
        	instance.updatedTime = (Date)in.readValue(Date.class.getClassLoader());
        	instance.filePath = in.readString();
        	instance.filePartial = in.readString();
            return instance;
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }

    }

}
