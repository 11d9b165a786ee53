/*
 * Stand-in for the FM radio library of the LG G3 ("g3") and Sharp ("sg306sh") phones
 * (org.nablabs.libFmRadioImpl.FmRadio, which the device carries and which is not published). It has the members
 * RadioAdapter calls: power on, tune, sound to the speaker or the headset, power off, and the events it reports back.
 * The tuner is the device's and is not rebuilt: this FmRadio keeps the state the library keeps (power, frequency,
 * sound output) and reports each change to its Listener at once, where the library reports it when the tuner has
 * carried it out.
 */
package org.nablabs.libFmRadioImpl;

public class FmRadio {

    /**
     * The events of the radio.
     */
    public interface Listener {

        /**
         * The tuner is powered on.
         */
        void onPowerOn();

        /**
         * The tuner is tuned to a frequency, in kHz.
         */
        void onTuned(int frequency);

        /**
         * The tuner is powered off.
         */
        void onPowerOff();
    }

    private final Listener mListener;
    private boolean mPoweredOn = false;
    private int mFrequency = 0;
    private boolean mSpeakerOn = false;

    public FmRadio(Listener listener) {
        mListener = listener;
    }

    /**
     * Powers the tuner on; reports onPowerOn.
     */
    public void powerOn() {
        if (!mPoweredOn) {
            mPoweredOn = true;
            mListener.onPowerOn();
        }
    }

    /**
     * Tunes to a frequency in kHz; reports onTuned. Does nothing while the tuner is off.
     */
    public void tune(int frequency) {
        if (mPoweredOn) {
            mFrequency = frequency;
            mListener.onTuned(mFrequency);
        }
    }

    /**
     * Sends the sound to the speaker (true) or the headset (false).
     */
    public void setSpeakerOn(boolean speakerOn) {
        mSpeakerOn = speakerOn;
    }

    /**
     * Powers the tuner off; reports onPowerOff.
     */
    public void powerOff() {
        if (mPoweredOn) {
            mPoweredOn = false;
            mListener.onPowerOff();
        }
    }
}
