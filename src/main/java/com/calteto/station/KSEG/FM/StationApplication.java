package com.calteto.station.KSEG.FM;

import android.app.Application;

import com.miravo.library.LocalModel;

/**
 * The KSEG FM application: hands LocalModel the application context before any activity,
 * receiver or service of the app runs.
 */
public class StationApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Done in onCreate so LocalModel holds a context before any component of the app runs.
		LocalModel.initialize(this);
	}
}
