/*
 * Loads on-air schedule data by starting an OnAirScheduleTask for each get call, using the
 * callback held since construction.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IOnAirScheduleModel;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.task.OnAirScheduleTask;
import com.miravo.library.utility.General;

/**
 * @brief The OnAirScheduleModelAdapter class implemented IOnAirScheduleModel
 *        interface to perform asynchronous On Air task.
 */
public class OnAirScheduleModelAdapter implements IOnAirScheduleModel {

	/**
	 * Passed to every task; never reassigned.
	 */
	private IOnAirScheduleModelCallback mOnAirListener = null;

	public OnAirScheduleModelAdapter(IOnAirScheduleModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		mOnAirListener = listener;
	}

	@Override
	public void get(String url, String stationCodes) {
		try {
			// Only the URL is logged; stationCodes is forwarded but not recorded.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {
		}
		// Task arguments: "0", URL, stationCodes.
		new OnAirScheduleTask(mOnAirListener).execute(String.valueOf(0), url, stationCodes);
	}

}
