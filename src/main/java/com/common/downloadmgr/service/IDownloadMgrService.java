/*
 * Declares the download manager's operations and a Binder Stub that resolves only in-process. The
 * Stub constructor registers the object under DESCRIPTOR, and asInterface looks that registration
 * up with queryLocalInterface and casts the result. No marshalling code is shown, so the caller
 * works on the service's own objects.
 */
package com.common.downloadmgr.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.ListenerInfo;

/**
 * 下载服务接口。服务与界面在同一进程，Stub.asInterface 返回服务内的对象本身，
 * 界面拿到的 DownloadInfo 就是服务中的任务。
 */
public interface IDownloadMgrService extends IInterface {
	int addDownload(String url, DownloadInfo downloadInfo, int group) throws RemoteException;

	void addListener(int downloadId, ListenerInfo listenerInfo) throws RemoteException;

	void cancelDownload(int downloadId) throws RemoteException;

	void removeListeners(ListenerInfo listenerInfo) throws RemoteException;

	void pauseDownload(int downloadId) throws RemoteException;

	void resumeDownload(int downloadId) throws RemoteException;

	DownloadInfo getDownloadById(int downloadId) throws RemoteException;

	DownloadInfo getDownloadByUrl(String url) throws RemoteException;

	DownloadInfo[] getAllDownloads() throws RemoteException;

	abstract class Stub extends Binder implements IDownloadMgrService {
		private static final String DESCRIPTOR = "com.common.downloadmgr.service.IDownloadMgrService";

		public Stub() {
			// The registration that lets queryLocalInterface in asInterface find and return this
			// object.
			attachInterface(this, DESCRIPTOR);
		}

		public static IDownloadMgrService asInterface(IBinder binder) {
			// A null binder, for example before the service connection is made, gives a null
			// interface.
			if (binder == null) {
				return null;
			}
			// queryLocalInterface returns null when the binder has no local interface under
			// DESCRIPTOR, so callers must handle a null result.
			return (IDownloadMgrService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
