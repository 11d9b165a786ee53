/*
 * Requests preroll data by launching a PrerollTask per get call, forwarding the callback stored at
 * construction.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPrerollModel;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.task.PrerollTask;
import com.miravo.library.utility.General;

/**
 * @brief The PrerollModelAdapter class implements IPrerollModel interface to
 *        perform asynchronous Preroll task.
 */
public class PrerollModelAdapter implements IPrerollModel {

	private IPrerollModelCallback mPrerollListener = null;

	public PrerollModelAdapter(IPrerollModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		mPrerollListener = listener;
	}

	@Override
	public void get(String dummyURL, String stations) {
		try {
			// Logs the URL only; logging errors are swallowed.
			General.Log.v(String.format("URL: %s", dummyURL));
		} catch (Exception e) {
		}
		// Arguments: "0", the dummyURL value and the stations string, exactly as received.
		new PrerollTask(mPrerollListener).execute(String.valueOf(0), dummyURL, stations);
	}

}
