/*
 * Keeps one static, shared list of sync instances and starts their uploads, at most three at a
 * time. Callers add or remove instances, then call start. Each started upload takes a slot counted
 * in syncIndex, and only reduceSyncNum gives that slot back.
 */
package selbeRex.mobile.android.apis.synchronization;

import android.util.Log;

import java.util.ArrayList;

/**
 * 同步操作类
 */
public class ManageSyncList {
	private static final byte MAX_UPLOAD_NUM = 3;//最大同时上传数量
	private static ArrayList<SyncInstance> list = new ArrayList<SyncInstance>();
	private static final String TAG = "ManageSyncList";

	/**
	 * Count of started uploads. start never resets it, and cleanAll leaves it unchanged.
	 */
	private static int syncIndex = 0;

	public static void addSync(SyncInstance sync) {
		if (!list.contains(sync)) {
			Log.v(TAG, "sync.keyID = " + sync.keyID);
			list.add(sync);
		}
	}

	public static void delete(SyncInstance sync) {
		if (list.contains(sync)) {
			list.remove(sync);
		}
	}

	public static ArrayList<SyncInstance> getSyncList() {
		return list;
	}

	public static boolean isExistingSyncInstance() {
		return list.size() > 0;
	}

	/**
	 * Every instance whose upload result is not 12 gets its result and state set to 10. start
	 * launches instances whose upload status is 10.
	 */
	public static void reStartFailedSync() {
		for (SyncInstance sync : list) {
			if (sync.getUploadResult() == 12) {
				continue;
			} else {
				sync.setUploadResult((byte) 10);
				sync.setUploadState((byte) 10);
			}

		}
	}

	/**
	 * Returns false only for an empty list. Otherwise it returns true, even when no slot is free
	 * or nothing has status 10.
	 */
	public synchronized static boolean start() {
		// 已上传但失败的同步重置为未上传
		for (SyncInstance sync : list) {
			if ((sync.getUploadResult() == 13)
					&& (sync.getUploadStatus() == 14)) {
				sync.syncResult = 10;
				sync.syncState = 10;
			}
		}

		
		if (list.size() != 0) {
			for (SyncInstance sync : list) {
				if (syncIndex >= MAX_UPLOAD_NUM) {
					break;
				} else {
					if (sync.getUploadStatus() == 10) {
						sync.start();
						syncIndex++;
					}
				}
			}//循环结束
		}else{
			Log.v(TAG, "no data to upload");
			return false;
		}
		return true;
	}

	
	public static void reduceSyncNum(){
		syncIndex--;
	}
	public static void cleanAll() {
		list.clear();
	}
}
