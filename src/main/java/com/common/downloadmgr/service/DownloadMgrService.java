/*
 * Runs a bound Android service that keeps a list of download tasks and one Downloader per group
 * number. Each binder call is forwarded to a private method that works under taskObject, while
 * downObject guards the group-to-Downloader map. A timer message on the messenger calls
 * downloadCheck, which lets each group's Downloader take its next task and then reschedules
 * itself. Messages whose what is finished, paused or unknown remove finished tasks and start the
 * next task of a group. Task ids come from a pool of 1 to 200 and are freed on cancel.
 */
package com.common.downloadmgr.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.common.CommonUtils.MLog;
import com.common.CommonUtils.StringUtils;
import com.common.downloadmgr.Downloader;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;
import com.common.downloadmgr.content.ListenerInfo;
import com.obvarel.app.db.THandler;

import java.util.ArrayList;
import java.util.List;

public class DownloadMgrService extends Service {

	private static final String LOG_TAG = "DownloadService";
	/**
	 * Ids run from 1 to this value, so at most 200 tasks are held at once; addDownload returns -1
	 * when all are in use.
	 */
	private final int maxDownloadCount = 200;// 最大任务量

	/**
	 * Kept apart from the DownloadStatus codes 0 to 4, which the same handler switches on.
	 */
	private final int MSG_CHECK_TASK_TIMER = 999;// Download timer
	
	/**
	 * Guards taskList, downloadidList and lastDownloadId.
	 */
	private Object taskObject;// task thread sync object

	private Object downObject;// task thread sync object

	private List<DownloadInfo> taskList;// 任务列表

	/**
	 * Keyed by group number; each group's Downloader is created on first use and is never removed
	 * here.
	 */
	private SparseArray<Downloader> downloaderList;// 下载器列表

	/**
	 * Each id in use is stored as both key and value, so a lookup that returns 0 means the id is
	 * free.
	 */
	private SparseIntArray downloadidList; // Task id of the list
	private int lastDownloadId; // the id handed out last

	private THandler<DownloadMgrService> messenger = new THandler<DownloadMgrService>(
			this) {

		@Override
		public void handleMessage(Message msg) {
			// For status messages, arg1 is the task id and arg2 the group; the waiting and
			// downloading codes do nothing here.
			switch (msg.what) {
			case MSG_CHECK_TASK_TIMER:
				Log.d("devlog", "MSG_CHECK_TASK_TIMER");
				get().downloadCheck();
				break;
			case DownloadStatus.finished:
				// a finished task is removed, then the group moves on
				get().cancelDownload(msg.arg1);
			case DownloadStatus.unknown:
			case DownloadStatus.paused:
				get().downloadNext(msg.arg2);
			}
		}

	};

	/**
	 * Remote calls may arrive on binder threads, which is why the private methods take locks.
	 */
	private final IDownloadMgrService.Stub binder = new IDownloadMgrService.Stub() {

		@Override
		public int addDownload(String url, DownloadInfo downloadInfo, int group)
				throws RemoteException {
			return DownloadMgrService.this.addDownload(url, downloadInfo, group);
		}

		@Override
		public void addListener(int downloadId, ListenerInfo listenerInfo)
				throws RemoteException {
			DownloadMgrService.this.addListener(downloadId, listenerInfo);
		}

		@Override
		public void cancelDownload(int downloadId) throws RemoteException {
			DownloadMgrService.this.cancelDownload(downloadId);
		}

		@Override
		public void removeListeners(ListenerInfo listenerInfo)
				throws RemoteException {
			DownloadMgrService.this.removeListeners(listenerInfo);
		}

		@Override
		public void pauseDownload(int downloadId) throws RemoteException {
			DownloadMgrService.this.pauseDownload(downloadId);
		}

		@Override
		public void resumeDownload(int downloadId) throws RemoteException {
			DownloadMgrService.this.resumeDownload(downloadId);
		}

		@Override
		public DownloadInfo getDownloadById(int downloadId)
				throws RemoteException {
			return DownloadMgrService.this.getDownloadById(downloadId);
		}

		@Override
		public DownloadInfo getDownloadByUrl(String url) throws RemoteException {
			return DownloadMgrService.this.getDownloadByUrl(url);
		}

		@Override
		public DownloadInfo[] getAllDownloads() throws RemoteException {
			return DownloadMgrService.this.getAllDownloads();
		}

	};

	/**
	 * download check
	 */
	public void downloadCheck() {
		int[] downloads = null;
		// Copies the group keys under downObject and releases it before calling downloadNext,
		// which takes downObject and taskObject itself.
		synchronized (downObject) {
			if (downloaderList == null) {
				// Returning here also skips the rescheduling below.
				return;
			}
			downloads = new int[downloaderList.size()];
			for (int i = 0; i < downloaderList.size(); i++) {
				downloads[i] = downloaderList.keyAt(i);
			}
		}
		if (downloads != null) {
			for (int i = 0; i < downloads.length; i++) {
				downloadNext(downloads[i]);
			}
		}
		// Drops any pending tick so only one remains: one every 20 seconds with no tasks, every 2
		// seconds otherwise.
		messenger.removeMessages(MSG_CHECK_TASK_TIMER);
		synchronized (taskObject) {
			if (taskList == null || taskList.size() <= 0) {
				messenger.sendEmptyMessageDelayed(MSG_CHECK_TASK_TIMER, 20000);
			} else {
				messenger.sendEmptyMessageDelayed(MSG_CHECK_TASK_TIMER, 2000);
			}
		}
	}

	/**
	 * Check Next task
	 */
	public void downloadNext(int group) {
		Downloader downloader = null;
		synchronized (downObject) {
			if (downloaderList == null) {
				downloaderList = new SparseArray<Downloader>();
			}
			if (downloaderList.get(group) == null) {
				downloaderList.put(group, new Downloader(messenger, group));
			}
			downloader = downloaderList.get(group);
		}
		if (downloader != null) {
			downloader.reset();
		}
		// Scans in two passes, waiting tasks first and then unknown ones, in list order, and stops
		// at the first task the Downloader accepts; with tasks [A unknown, B waiting], B is tried
		// before A. Paused and downloading tasks are never picked.
		synchronized (taskObject) {
			if (taskList == null) {
				taskList = new ArrayList<DownloadInfo>();
			}
			for (DownloadInfo item : taskList) {
				// check first turns a finished task whose file is gone back into waiting, so it
				// can be picked in this same pass.
				item.check();
				if (item.status == DownloadStatus.waiting) {
					
					Log.d("devlog", "waiting:"+item.downloadId);
					
					if (downloader.download(item)) {
						return;
					}
				}
			}
			for (DownloadInfo item : taskList) {
				item.check();
				if (item.status == DownloadStatus.unknown) {
					
					Log.d("devlog", "unknown:"+item.downloadId);
					
					if (downloader.download(item)) {
						return;
					}
				}
			}
		}

	}

	@Override
	public void onCreate() {
		MLog.i(LOG_TAG, "DownloadMgrService.onCreate");
		super.onCreate();

		// The locks must exist before any binder call or timer message uses them.
		downObject = new Object();
		taskObject = new Object();

		if (taskList == null) {
			taskList = new ArrayList<DownloadInfo>();
		}
		if (downloaderList == null) {
			downloaderList = new SparseArray<Downloader>();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLog.d(LOG_TAG, "DownloadMgrService.onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		MLog.d(LOG_TAG, "DownloadMgrService.onDestroy");
		// Pauses every task, so a running download stops at its next chunk and none starts
		// again, and drops the pending check timer.
		synchronized (taskObject) {
			for (DownloadInfo item : taskList) {
				item.pause();
			}
		}
		messenger.removeMessages(MSG_CHECK_TASK_TIMER);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		MLog.d(LOG_TAG, "DownloadMgrService.onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		MLog.d(LOG_TAG, "DownloadMgrService.onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public boolean stopService(Intent name) {
		MLog.d(LOG_TAG, "DownloadMgrService.stopService");
		return super.stopService(name);
	}

	/**
	 * add download task
	 * 
	 * @param url
	 * @param downloadInfo
	 * @param group
	 * @return the task id, or -1 if the task was not added
	 */
	private int addDownload(String url, DownloadInfo downloadInfo,
			int group) {
		int downloadId = -1;

		// Rejects a null task or an empty url before touching any list, so every stored task has a
		// non-empty url for the equals calls.
		if (downloadInfo == null
				|| StringUtils.isNullOrEmpty(downloadInfo.url)) {
			return downloadId;
		}
		
		synchronized (downObject) {
			if (downloaderList == null) {
				downloaderList = new SparseArray<Downloader>();
			}
			// The group's Downloader is created even when the url turns out to be a duplicate.
			if (downloaderList.get(group) == null) {
				downloaderList.put(group, new Downloader(messenger, group));
			}
		}
		
		synchronized (taskObject) {
			if (taskList == null) {
				taskList = new ArrayList<DownloadInfo>();
			}

			boolean isExist = false;
			for (DownloadInfo item : taskList) {
				// A task with the same url is reused: it is set back to waiting and its id
				// returned, while the passed DownloadInfo is dropped and takes no id.
				if (item.url.equals(downloadInfo.url)) {
					item.status = DownloadStatus.waiting;
					isExist = true;
					downloadId = item.downloadId;					
					break;
				}
			}
			if (!isExist) {
				int nextId = getNextDownloadId();
				// 0 means all 200 ids are taken; the task is then not added and -1 is returned.
				if (nextId > 0) {
					downloadId = nextId;
					downloadInfo.downloadId = downloadId;
					taskList.add(downloadInfo);
					downloadidList.put(downloadId, downloadId);
				}
			}
		}

		// Replaces any pending tick with one in 200 ms, so the new task starts soon.
		messenger.removeMessages(MSG_CHECK_TASK_TIMER);
		messenger.sendEmptyMessageDelayed(MSG_CHECK_TASK_TIMER, 200);

		return downloadId;
	}

	/**
	 * 获取一个不在使用中的任务Id
	 * 
	 * @return the free id, or 0 if none is left
	 */
	private int getNextDownloadId() {
		int downloadId = 0;
		
		if (downloadidList == null) {
			downloadidList = new SparseIntArray();
		}
		
		// Returns the first free id after the last one handed out, so an ended task's id comes
		// back only after the others (the screens still hold it). Callers hold taskObject.
		for (int n = 1; n <= maxDownloadCount; n++) {
			// Walks ids circularly after lastDownloadId: with lastDownloadId 5 and id 6 taken, n 1
			// gives 6 and n 2 gives 7; with lastDownloadId 200, n 1 gives 200 % 200 + 1 = 1.
			int i = (lastDownloadId + n - 1) % maxDownloadCount + 1;
			// SparseIntArray.get returns 0 for a missing key, and every stored value is an id of
			// at least 1.
			if (downloadidList.get(i) == 0) {
				downloadId = i;
				lastDownloadId = i;
				break;
			}
		}
		
		return downloadId;
	}

	/**
	 * 取消下载任务
	 */
	private void cancelDownload(int downloadId) {
		synchronized (taskObject) {
			for (int i = taskList.size() - 1; i >= 0; i--) {
				if (taskList.get(i).downloadId == downloadId) {
					taskList.remove(i);
					// downloadidList exists here, because a matching task could only have been
					// added after getNextDownloadId created it.
					downloadidList.delete(downloadId);
					break;
				}
			}
			// The check is pulled forward only while tasks remain; otherwise the pending tick
			// keeps its delay.
			if (taskList.size() > 0) {
				messenger.removeMessages(MSG_CHECK_TASK_TIMER);
				messenger.sendEmptyMessageDelayed(MSG_CHECK_TASK_TIMER, 200);
			}
		}
	}

	private void addListener(int downloadId, ListenerInfo listenerInfo) {
		synchronized (taskObject) {
			// An unknown id is ignored; on a match, DownloadInfo.addListener also posts the
			// current status to that task's listeners.
			for (DownloadInfo item : taskList) {
				if (item.downloadId == downloadId) {
					item.addListener(listenerInfo.context,
							listenerInfo.handler);
					break;
				}
			}
		}
	}

	private void removeListeners(ListenerInfo listenerInfo) {
		synchronized (taskObject) {
			// Removes the listener from every task; a null handler removes all entries for that
			// context.
			for (DownloadInfo item : taskList) {
				item.removeListener(listenerInfo.context, listenerInfo.handler);
			}
		}
	}

	private void pauseDownload(int downloadId) {
		synchronized (taskObject) {
			for (DownloadInfo item : taskList) {
				if (item.downloadId == downloadId) {
					item.pause();
					break;
				}
			}
			if (taskList.size() > 0) {
				messenger.removeMessages(MSG_CHECK_TASK_TIMER);
				messenger.sendEmptyMessageDelayed(MSG_CHECK_TASK_TIMER, 200);
			}
		}
	}

	private void resumeDownload(int downloadId) {
		synchronized (taskObject) {
			for (DownloadInfo item : taskList) {
				if (item.downloadId == downloadId) {
					item.resume();
					break;
				}
			}
			// A check in 200 ms lets the resumed task, now waiting, be picked up.
			if (taskList.size() > 0) {
				messenger.removeMessages(MSG_CHECK_TASK_TIMER);
				messenger.sendEmptyMessageDelayed(MSG_CHECK_TASK_TIMER, 200);
			}
		}
	}

	private DownloadInfo getDownloadById(int downloadId) {
		synchronized (taskObject) {
			// Returns the stored object itself, or null when no task has the id.
			for (DownloadInfo item : taskList) {
				if (item.downloadId == downloadId) {
					return item;
				}
			}
		}
		return null;
	}

	private DownloadInfo getDownloadByUrl(String url) {
		synchronized (taskObject) {
			for (DownloadInfo item : taskList) {
				if (item.url.equals(url)) {
					return item;
				}
			}
		}
		return null;
	}

	private DownloadInfo[] getAllDownloads() {
		synchronized (taskObject) {
			// A new array over the stored DownloadInfo objects, taken under the lock.
			return taskList.toArray(new DownloadInfo[0]);
		}
	}
}
