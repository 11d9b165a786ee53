/*
 * Fetches catalog data by starting a CatalogTask per get call, passing along the callback saved by
 * the constructor.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ICatalogModel;
import com.miravo.library.Iadapter.ICatalogModelCallback;
import com.miravo.library.task.CatalogTask;
import com.miravo.library.utility.General;

/**
 * @brief The CatalogModelAdapter class implements ICatalogModel interface to perform
 *        asynchronous catalog task.
 */
public class CatalogModelAdapter implements ICatalogModel {

	/**
	 * Reused by every task started here.
	 */
	private ICatalogModelCallback mCatalogListener = null;

	public CatalogModelAdapter(ICatalogModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		mCatalogListener = listener;
	}

	@Override
	public void get(String url, String stationCodes) {
		try {
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {
		}
		// The stationCodes string is forwarded as given after "0" and the URL; it is not logged
		// above.
		new CatalogTask(mCatalogListener).execute(String.valueOf(0), url, stationCodes);
	}
}
