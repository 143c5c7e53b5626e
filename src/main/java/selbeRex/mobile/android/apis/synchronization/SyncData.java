/*
 * Holds a lazily created singleton list of call-upload sync instances, rebuilt from stored visit
 * data, and reports their name, time and state to a sync page. On construction each stored visit
 * becomes an instance. Those whose log state is not 12 are marked 13, reset and handed to
 * ManageSyncList for upload. updateSyncStatus pushes the whole state list to the page when the
 * given instance is known here, and updateSyncData prunes old entries with state 12.
 */
package selbeRex.mobile.android.apis.synchronization;

import android.util.Log;

import selbeRex.mobile.android.apis.util.DateUtil;
import selbeRex.mobile.android.visit.SyncPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SyncData {
	public static final String TAG = "SyncData";

	public static final String NAME = "Name";
	public static final String TIME = "Time";
	public static final String STATE = "State";

	private static SyncData syncData;
	private ArrayList<SyncInstance> list = new ArrayList<SyncInstance>();
	private SyncPage syncPage;

	private SyncData() {
		ArrayList visitIds = SynchLogicManager.getAllUploadVisitData();
		Log.v(TAG, "SyncData() 重新加载历史数据");
		for (Object visit_ID : visitIds) {
			SyncInstance sync = new SyncInstance(visit_ID.toString(),
					SyncProcess.CALL_UPLOAD);
			addSyncInstance(sync);
			// Instances already at state 12 stay only in this list and are not queued again.
			if (sync.syncLog.state != 12) {
				sync.syncLog.state = 13;
				sync.reSetStatus();
				Log.v(TAG, "sync.keyID = " + sync.keyID);
				ManageSyncList.addSync(sync);
			}
		}
	}

	public static SyncData getInstance() {
		if (syncData == null) {
			syncData = new SyncData();
		}
		return syncData;
	}

	/**
	 * 更新同步数据列表
	 */
	public void updateSyncData() {
		String todayBeginningDate = DateUtil
				.getFormatTime("yyyy-MM-dd 00:00:00");
		String SIMPLE_TIME_FORMAT = "yyyy-MM-dd hh:mm:ss";
		Iterator<SyncInstance> iterator = list.iterator();
		// 发起时间不是今天且已同步成功的，删去
		while (iterator.hasNext()) {
			SyncInstance element = iterator.next();
			SyncInstance.SyncLog log = element.syncLog;
			boolean bSameDay = DateUtil.compareDefferences(
					todayBeginningDate, log.callTime, SIMPLE_TIME_FORMAT);
			// Entries for which compareDefferences returns true are kept whatever their state. The
			// rest are removed only when their state is 12.
			if (bSameDay) {
				continue;
			}
			if(log.state == 12){
				iterator.remove();
			}
		}
	}

	/**
	 * 添加数据
	 */
	public void addSyncInstance(SyncInstance sync) {
		if (list.contains(sync)) {
		} else {
			list.add(sync);
		}
	}

	public void setSyncActivity(SyncPage syncPage) {
		this.syncPage = syncPage;
	}

	public synchronized void updateSyncStatus(SyncInstance syncInstance) {
		Log.v(TAG, "updateSyncStatus--- list " + list.size());
		for (SyncInstance sync : list) {
			// Matches on keyID. With no match nothing is sent, and after the first match the loop
			// stops.
			if (!(sync.keyID.equals(syncInstance.keyID))) {
				continue;
			}

			if (syncPage != null) {
				syncPage.setList(getSyncListStates());
				// The page gets the full list, not just the changed entry, followed by message 2
				// on its handler.
				syncPage.handler.sendEmptyMessage(2);
			} else {
				Log.v(TAG, "syncPage = null");
			}

			break;
		}
	}

	public synchronized List<Map<String, Object>> getSyncListStates() {
		List statesList = new ArrayList();
		Map map;
		Log.v(TAG, "list size" + list.size());
		for (SyncInstance sync : list) {
			Log.v(TAG, "name " + sync.syncLog.customerName);
			map = new HashMap();
			map.put(SyncData.NAME, sync.syncLog.customerName);
			map.put(SyncData.TIME, sync.syncLog.callTime);
			map.put(SyncData.STATE, sync.syncLog.stateContent);
			statesList.add(map);
		}
		return statesList;
	}
}
