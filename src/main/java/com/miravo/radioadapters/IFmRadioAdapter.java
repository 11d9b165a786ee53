/*
 * FM radio backend contract: initialise, start at a frequency, stop, switch speaker, query state,
 * register a listener.
 */
package com.miravo.radioadapters;

import android.content.Context;

public interface IFmRadioAdapter {
	void initialize(Context appContext);
	void startRadio(int desiredFrequency);
	void stopRadio();
	void toggleSpeaker(boolean bSpeakerOn);
	boolean getIsStarted();
	boolean getIsSpeakerOn();
	void setRadioCallback(IFMRadioEventListener callback);
}
