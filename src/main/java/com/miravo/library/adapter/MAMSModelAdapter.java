/*
 * Starts a MAMSTask for each get call, passing the callback stored by the constructor; the adapter
 * holds no other state.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IMAMSModel;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.task.MAMSTask;
import com.miravo.library.utility.General;

/**
 * @brief The MAMSModelAdapter class implements IMAMSModel interface to perform
 *        asynchronous MAMS task.
 */
public class MAMSModelAdapter implements IMAMSModel {

	private IMAMSModelCallback mMAMSListener = null;

	public MAMSModelAdapter(IMAMSModelCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mMAMSListener = listener;
	}

	@Override
	public void get(String url) {
		// Logging errors are discarded so they cannot block the request.
		try {General.Log.v(String.format("URL: %s", url));} catch (Exception e) {}
		// Only two arguments here: "0" and the URL.
		new MAMSTask(mMAMSListener).execute(String.valueOf(0), url);
	}

}
