/*
 * Process-wide registry that pairs each launched request with an SBundle. generateRequestCode
 * stores the bundle under a new id and writes that id into it, and getData finds the bundle again
 * by id. The finished-result methods pick out or remove every bundle whose result code is set. Ids
 * start at 10000 and grow from the largest id still stored, so ids freed by clearing can be handed
 * out again.
 */
package com.solrafen.snappii.application.activityresultbus;

import com.solrafen.snappii.ui.view.SBundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ActivityResultBus {

	private static ActivityResultBus instance;
	private Map<Integer, SBundle> activityResultDataMap;

	private ActivityResultBus() {
		activityResultDataMap = new HashMap<>();
	}

	public static ActivityResultBus getInstance() {
		if (instance == null) {
			synchronized (ActivityResultBus.class) {
				if (instance == null) {
					instance  = new ActivityResultBus();
				}
			}
		}
		return instance;
	}

	public int generateRequestCode(SBundle data) {
		Integer nextRequestId = getNextRequestId();
		// The id is written into the bundle before storing so the bundle itself carries the code
		// it was registered under.
		data.setActionId(nextRequestId);
		activityResultDataMap.put(nextRequestId, data);
		return nextRequestId;
	}

	// Next id is one above the largest pending one, starting at 10000
	private Integer getNextRequestId() {
		final int initialRequestId = 10000;
		// With 10000 and 10003 pending, the next id is 10004; once both are cleared, the map is
		// empty and the next id is 10000 again.
		return !activityResultDataMap.isEmpty() ? Collections.max(activityResultDataMap.keySet()) + 1 : initialRequestId;
	}

	public SBundle getData(int requestId) {
		return activityResultDataMap.get(requestId);
	}

	/**
	 * Returns a new map holding the same bundle objects, so the caller can iterate it while
	 * clearFinishedResults later edits the registry.
	 */
	public Map<Integer, SBundle> getFinishedResults() {
		Map<Integer, SBundle> common = new HashMap<>();
		for (Entry<Integer, SBundle> e : activityResultDataMap.entrySet()) {
			Integer resultCode = e.getValue().getResultCode();
			if (resultCode != null) {
				common.put(e.getKey(), e.getValue());
			}
		}
		return common;
	}

	public void clearFinishedResults() {
		// Removal goes through the iterator because removing from the map inside a for-each loop
		// would throw ConcurrentModificationException.
		for (Iterator<Entry<Integer, SBundle>> iterator = activityResultDataMap.entrySet().iterator(); iterator.hasNext();) {
			Entry<Integer, SBundle> e = iterator.next();
			if (e.getValue().getResultCode() != null) {
				iterator.remove();
			}
		}
	}
}
