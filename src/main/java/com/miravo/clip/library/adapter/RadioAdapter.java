/*
 * Drives the FmRadio library behind the IFmRadioAdapter interface and turns its power-on, tuned
 * and power-off callbacks into IFMRadioEventListener events. initialize must run first, because it
 * creates the FmRadio and fetches the AudioManager. startRadio stores the frequency and asks for
 * music-stream audio focus; only when focus is granted does it register the noisy-audio receiver
 * and power on. On power-on the stored frequency is tuned, and each tuned report replaces that
 * frequency. Power-off clears the started flag, unregisters the receiver and abandons focus.
 * stopRadio only requests power-off, so all of the stop bookkeeping runs in the callback.
 */
package com.miravo.clip.library.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;

import org.nablabs.libFmRadioImpl.FmRadio;

/**
 * Class: RadioAdapter adapter for the devices with the org.nablabs.libFmRadioImpl FM library (LG G3, Sharp sg306sh)
 * 
 **/
public class RadioAdapter implements IFmRadioAdapter {

	private Context mContext = null; 
	private IFMRadioEventListener mListener = null;
	private RegisteredOnAudioFocusChangeListener mAudioFocusChangeListener = null;
	private AudioManager mAudioManager = null;
	private BroadcastReceiver mBroadcastReceiver = null;
	private FmRadio mFmRadio = null;
	/**
	 * Current frequency in Hz, set by startRadio and then replaced by each tuned report.
	 */
	private int mCurrFrequency = 0;
	/**
	 * True from the library's power-on callback until its power-off callback, not from the
	 * startRadio call itself.
	 */
	private boolean mIsStarted = false;
	private boolean mUseSpeaker = false;

	@Override
	public void initialize(Context context) {
		try { General.Log.v(); } catch (Exception ex) {}
		mContext = context;
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		mFmRadio = new FmRadio(new FmRadio.Listener() {
			@Override
			public void onPowerOn() {
				radioStarted();
			}

			@Override
			public void onTuned(int frequency) {
				radioFrequencyUpdated(frequency);
			}

			@Override
			public void onPowerOff() {
				radioStopped();
			}
		});
	}

	@Override
	public void setRadioCallback(IFMRadioEventListener radioEventListener) {
		try { General.Log.v(); } catch (Exception ex) {}
		mListener = radioEventListener;
	}

	private void registerBroadcastReceivers() {
		try { General.Log.v(); } catch (Exception ex) {}
		//the headset is the antenna: stop when it is unplugged
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
						if (getIsStarted()) {
							stopRadio();
						}
					}
				}
			};
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
	}

	private void unregisterBroadcastRecievers() {
		try { General.Log.v(); } catch (Exception ex) {}
		if (mBroadcastReceiver != null) {
			try {
				mContext.unregisterReceiver(mBroadcastReceiver);
				// Cleared only after a successful unregister, so a failed unregister leaves the
				// field set.
				mBroadcastReceiver = null;
			} catch (Exception e) { }
		}
	}

	private void radioStarted() {
		try { General.Log.v(); } catch (Exception ex) {}
		mIsStarted = true;
		if (mListener != null)
			mListener.onRadioStarted();
		mFmRadio.tune(mCurrFrequency / 1000);    //frequency is kept in Hz, the library expects kHz
	}

	private void radioFrequencyUpdated(int freq) {
		try { General.Log.v(); } catch (Exception ex) {}
		// The library reports kHz, so onTuned(101100) stores 101100000 and passes that value to
		// the listener.
		mCurrFrequency = freq * 1000;
		if (mListener != null)
			mListener.onRadioUpdated(mCurrFrequency);
	}

	private void radioStopped() {
		try { General.Log.v(); } catch (Exception ex) {}
		// Reading the flag before clearing it means the listener hears onRadioStopped only for a
		// radio that had powered on; a power-off report while already stopped raises no event.
		boolean wasStarted = mIsStarted;
		mIsStarted = false;
		unregisterBroadcastRecievers();
		if (mAudioFocusChangeListener != null) {
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
			mAudioFocusChangeListener = null;
		}
		if (mListener != null && wasStarted)
			mListener.onRadioStopped();
	}

	@Override
	public boolean getIsStarted() {
		try { General.Log.v(); } catch (Exception ex) {}
		return mIsStarted;
	}

	@Override
	public boolean getIsSpeakerOn() {
		try { General.Log.v(); } catch (Exception ex) {}
		return mUseSpeaker;
	}

	@Override
	public void toggleSpeaker(boolean useSpeaker) {
		try { General.Log.v(); } catch (Exception ex) {}
		mUseSpeaker = useSpeaker;
		mFmRadio.setSpeakerOn(useSpeaker);
	}

	@Override
	public void stopRadio() {
		try { General.Log.v(); } catch (Exception ex) {}
		mFmRadio.powerOff();
	}

	@Override
	public void startRadio(int startFrequency) {
		try { General.Log.v(); } catch (Exception ex) {}
		mCurrFrequency = startFrequency;

		// Kept in a field so radioStopped can abandon this same focus request later.
		mAudioFocusChangeListener = new RegisteredOnAudioFocusChangeListener();
		int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);

		//if we do not gain focus dont bother playing
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			registerBroadcastReceivers();
			mFmRadio.powerOn();
		}
	}

	public class RegisteredOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			try { General.Log.v(); } catch (Exception ex) {}
			//another player took the sound over for good
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				stopRadio();
			}
		}
	}
}
