/*
 * Callbacks for FM radio start, stop, updates and signal strength changes.
 */
package com.miravo.radioadapters;

public interface IFMRadioEventListener {
	void onRadioStarted();
    void onRadioUpdated(int info);
    void onRadioStopped();
    void onRadioStrengthChanged(int level, int maxLevel);
}
