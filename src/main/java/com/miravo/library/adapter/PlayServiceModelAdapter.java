/*
 * Registers and unregisters a device through PlayServiceTask, both operations sharing the one
 * callback given to the constructor and each starting its own task.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPlayServiceModel;
import com.miravo.library.Iadapter.IPlayServicesModelCallback;
import com.miravo.library.task.PlayServiceTask;
import com.miravo.library.utility.General;

/**
 * @brief The PlayServiceModelAdapter class implements IPlayServiceModel
 *        interface to perform asynchronous Play Service credential
 *        registration task.
 */
public class PlayServiceModelAdapter implements IPlayServiceModel {

	private IPlayServicesModelCallback mListener = null;

	public PlayServiceModelAdapter(IPlayServicesModelCallback listener){
		try {General.Log.v();} catch (Exception e) {}
		mListener = listener;
	}
	
	@Override
	public void register(String url, String deviceID) {
		try {General.Log.v(String.format("URL: %s ID: %s", url, deviceID));} catch (Exception e) {}
		// Registration sends three arguments: "0", URL and device ID.
		new PlayServiceTask(mListener).execute(String.valueOf(0), url, deviceID);
	}

	@Override
	public void unregister(String url) {
		try {General.Log.v(String.format("URL: %s", url));} catch (Exception e) {}
		// Unregistration sends only "0" and the URL, with no device ID, so the task receives two
		// arguments instead of three.
		new PlayServiceTask(mListener).execute(String.valueOf(0), url);
	}
}
