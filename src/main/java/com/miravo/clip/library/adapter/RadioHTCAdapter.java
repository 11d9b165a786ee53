/*
 * Drives an FM radio service that is controlled only through intents. Commands go out with
 * startService on the service action. Results come back as broadcasts on the callback action, and
 * a receiver registered in initialize (and again in startRadio after a stop) turns them into
 * listener calls. startRadio takes audio focus and sends the start command; the service's start
 * report then triggers speaker routing and a retune to the stored frequency. The started flag
 * follows the service's reports, and a focus listener plus the becoming-noisy broadcast stop
 * playback when output is lost.
 */
package com.miravo.clip.library.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;

public class RadioHTCAdapter implements IFmRadioAdapter {

	private Context mContext = null; 
	private IFMRadioEventListener mListener = null;
	private RegisteredOnAudioFocusChangeListener mAudioFocusChangeListener = null;
	private AudioManager mAudioManager = null;
	private BroadcastReceiver mBroadcastReceiver =null;
	/**
	 * Kept in the caller's units, 1000 times the value the service exchanges; for example 98000
	 * here is sent to the service as 98.
	 */
	private int mCurrFrequency = 0;
	/**
	 * Last focus change seen by the focus listener; a regain resumes playback only when this holds
	 * a transient loss.
	 */
	protected int mLastAudioFocusChange = 0;
	/**
	 * Previous signal reading; signalStrengthChanged buckets this stored value before replacing it
	 * with the new report.
	 */
	private int mRSSI = -120;
	/**
	 * Set by the service's started and frequency reports and cleared by its stopped report;
	 * startRadio only clears it, and stopRadio does not touch it.
	 */
	private boolean mIsStarted = false;
    private boolean mUseSpeaker = false;
    
	
	/**
	 * Codes carried in the callback broadcast's command extra; the receiver acts on the started,
	 * stopped, updated and RSSI codes and ignores any other code.
	 */
	private static final int RADIO_STARTED = 1;
	private static final int RADIO_STOPPED = 2;
	private static final int RADIO_UPDATED = 5;
	private static final int RADIO_RSSI_REPORT = 11;
	private static final int RADIO_SET_VOLUME = 12;
	
	private static final String HTC_ACTION = "com.htc.intent.action.FM";
    private static final String HTC_INTENT = "com.htc.fmservice";
    private static final String HTC_CALLBACK = "com.htc.fmservice.callback";
    
	@Override
	public void initialize(Context context) {
		// Registering here lets the service's callbacks be heard even before startRadio is called.
		try { General.Log.v(); } catch (Exception ex) {}
		mContext = context;
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		registerBroadcastReceivers();
	}

	@Override
	public void setRadioCallback(IFMRadioEventListener radioEventListener) {
		try { General.Log.v(); } catch (Exception ex) {}
		mListener = radioEventListener;
	}
	
	
	private void registerBroadcastReceivers() {
		try { General.Log.v(); } catch (Exception ex) {}
		//registers the broadcast receiver for HTC radio callbacks and audio becoming noisy
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver =  new BroadcastReceiver(){
				public void onReceive( Context context, Intent intent) {
					if(intent.getAction().equals( HTC_CALLBACK)) {
					    Bundle extras = intent.getExtras();
					    // freq and rssi are read for every command but used only by the matching
					    // branch; a missing extra reads as 0.
					    int command = extras.getInt("command");
					    int data1 = extras.getInt("freq");
					    int data2 = extras.getInt("rssi");
					    if(command == RADIO_STARTED) {
					        radioStarted();
					    }
					    else if(command == RADIO_STOPPED) {
					    	radioStopped();
					    }
					    else if(command == RADIO_UPDATED) {
							radioFrequencyUpdated(data1);
						}
						else if(command == RADIO_RSSI_REPORT) {
							signalStrengthChanged(data2);
						}
					}
					else if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
					{
						if(getIsStarted()) {
							stopRadio();
						}
					}
			   }
			} ;
			
			IntentFilter radioFilter = new IntentFilter();
			radioFilter.addAction(HTC_CALLBACK);
			radioFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			mContext.registerReceiver(mBroadcastReceiver, radioFilter);
		}
	}
	
	private void unregisterBroadcastRecievers() {
		try { General.Log.v(); } catch (Exception ex) {}
		if (mBroadcastReceiver != null) {
			try {  
				mContext.unregisterReceiver(mBroadcastReceiver);
				mBroadcastReceiver = null;
			} catch (Exception e) { }
		}
	}
	
	private void radioStarted() {
		try { General.Log.v(); } catch (Exception ex) {}
		mIsStarted = true;
	    if(mListener != null)
	    	mListener.onRadioStarted();
	    // Routing and tuning are re-sent once the service confirms the start, so the speaker
	    // choice and the frequency given to startRadio take effect.
	    toggleSpeaker(mUseSpeaker);
	    setRadioFrequency(mCurrFrequency);
	    if(mListener != null)
	    	mListener.onRadioUpdated(mCurrFrequency);
	}
	
	private void radioStopped() {
		try { General.Log.v(); } catch (Exception ex) {}
        // The stopped notification and the receiver teardown happen only on the transition from
        // started, so a repeated stopped report is silent; once unregistered, no callback is heard
        // until startRadio registers again.
        if(mListener!= null && mIsStarted) {
        	mListener.onRadioStopped();
        }
        if (mIsStarted) unregisterBroadcastRecievers();
        mIsStarted = false;
	}
	
	private void radioFrequencyUpdated(int freq) {
		try { General.Log.v(); } catch (Exception ex) {}
		mIsStarted = true;
		// The service reports the frequency divided by 1000, so freq 98 becomes 98000; the
		// listener is told only when that differs from the stored value, and any update also marks
		// the radio started.
		if(mCurrFrequency != freq*1000) {
		    mCurrFrequency = freq*1000;
		    if(mListener!= null)
		    	mListener.onRadioUpdated(mCurrFrequency);
		}
	}
	
	private void signalStrengthChanged(int rssi) {
		try { General.Log.v(); } catch (Exception ex) {}
        // Stored reading -95 or lower gives 1, -94 to -86 gives 2, -85 and above gives 3; with the
        // initial -120 the first report gets 1.
        byte strength = 0;
        if(mRSSI <= -95) strength = 1;
        else if(mRSSI < -85) strength = 2;
        else strength = 3;

        if(mListener != null)
        	mListener.onRadioStrengthChanged(strength,rssi);

        mRSSI = rssi;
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
		
		// The volume command goes out only on a switch from speaker to headphones, while the
		// routing broadcast below is sent on every call, even when the value does not change.
		if(mUseSpeaker && !useSpeaker) {
            Intent i = new Intent(HTC_INTENT);
            i.putExtra("command", 12);
            i.putExtra("volume_level", 0.3);
            mContext.startService(i);
		}
		
		mUseSpeaker = useSpeaker;
		
        Intent intent2 = new Intent(HTC_ACTION);
        intent2.putExtra("state", 1);
        if(useSpeaker)
            intent2.putExtra("path", 1); //1 - Built-In Speaker, 0 - Headphones
        else
            intent2.putExtra("path", 0); //1 - Built-In Speaker, 0 - Headphones
        mContext.sendBroadcast(intent2);
	}

	@Override
	public void stopRadio() {
		try { General.Log.v(); } catch (Exception ex) {}
		// Disabling the current focus listener before abandoning focus keeps any late focus
		// callback from reacting; the started flag waits for the service's stopped broadcast.
		if(mAudioFocusChangeListener != null) {
			mAudioFocusChangeListener.mDisabled = true;
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}

		Intent intent = new Intent(HTC_INTENT);
	    intent.putExtra("command", 2);
	    mContext.startService(intent);
	}

	@Override
	public void startRadio(int startFrequency) {
		try { General.Log.v(); } catch (Exception ex) {}
		// Cleared up front so the radio counts as started only once the service reports back.
		mIsStarted = false;
	  	 
		 mLastAudioFocusChange = AudioManager.AUDIOFOCUS_GAIN;
		 // A fresh listener for each start, so the one disabled by an earlier stop stays disabled.
		 mAudioFocusChangeListener = new RegisteredOnAudioFocusChangeListener();
		 //call to requestAudioFocus
		 int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
			    // Use the music stream.
			    AudioManager.STREAM_MUSIC,
			    // Request permanent focus.
			    AudioManager.AUDIOFOCUS_GAIN);
			 
		 //if we do not gain focus dont bother playing
		 if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			
			 // Needed because radioStopped unregisters the receiver; without this no start
			 // callback would be heard after an earlier stop.
			 registerBroadcastReceivers();
			
			 mCurrFrequency = startFrequency;
			 
			 //start the FM Radio
			 Intent intent = new Intent(HTC_INTENT);
			 intent.putExtra("command", 1);
			 intent.putExtra("freq", startFrequency/1000);            //frequency is kept multiplied by 1000, the service expects it divided
			 intent.putExtra("band", 1);
			 
			 mContext.startService(intent);
		 }
	}
	
	
	/**
	 * Sends the tune command in service units; radioStarted calls it with the stored frequency.
	 */
	private void setRadioFrequency(int freq) {
		 try { General.Log.v(); } catch (Exception ex) {}
		 Intent intent = new Intent(HTC_INTENT);
	     intent.putExtra("command", 5);
	     intent.putExtra("freq", freq/1000);     //frequency is kept multiplied by 1000, the service expects it divided
	     mContext.startService(intent);
	}
	
	public class RegisteredOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

		/**
		 * Set by stopRadio so this listener ignores callbacks arriving after focus is abandoned.
		 */
		private boolean mDisabled = false;
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			try { General.Log.v(); } catch (Exception ex) {}
			
			if(mDisabled) return;  //exit early if disabled
			
			// No stop command is sent here, so a later regain can report a resume without a new
			// start command.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {  //loss of focus we can temporarily stop
				mListener.onRadioStopped();
			}
			else if(mLastAudioFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && focusChange == AudioManager.AUDIOFOCUS_GAIN) {

				  // On regain after a transient loss, the radio is stopped instead of resumed when
				  // no wired headset is plugged in; the early return skips recording this change.
				  if(mContext != null) {
					
					  AudioManager amanager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
					  if (!amanager.isWiredHeadsetOn()) {
						  stopRadio();
						  return;
					  }
				  }

				  //focus is gained again, so start the radio
				  mListener.onRadioStarted();
				  mListener.onRadioUpdated(mCurrFrequency);
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) { 
				mAudioManager.abandonAudioFocus(this);
				stopRadio();
			}
			
			// Recorded so the next callback can tell a regain after a transient loss from other
			// gains.
			mLastAudioFocusChange = focusChange;
	    }
	    
	}


}
