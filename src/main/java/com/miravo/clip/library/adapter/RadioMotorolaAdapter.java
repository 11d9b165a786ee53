/*
 * Drives an FM radio through a bound AIDL service. startRadio spawns a background thread that
 * binds, polls for the connection, takes audio focus, enables the service muted and tunes it. The
 * service's asynchronous command callbacks unmute, report frequency and signal changes, and handle
 * shutdown. Frequencies are stored in service units (the caller's value divided by 1000) and
 * multiplied back for the listener. mConnectedToService, set by the ServiceConnection and read by
 * the polling thread, links the two paths, and initialize must run first to create the Handler and
 * AudioManager.
 */
package com.miravo.clip.library.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.motorola.android.fmradio.IFMRadioService;
import com.motorola.android.fmradio.IFMRadioServiceCallback;

/**
 * Class: RadioMotorolaAdapter adapter for motorola devices 
 * 
 **/
public class RadioMotorolaAdapter implements IFmRadioAdapter {

	
	private Context mContext = null; 
	private IFMRadioEventListener mListener = null;
	private RegisteredOnAudioFocusChangeListener mAudioFocusChangeListener = null;


	/**
	 * Null until the first connection; toggleSpeaker and powerOffAsync skip service calls while it
	 * is null.
	 */
	private IFMRadioService mIFMRadioService = null;

	/**
	 * Written by the connection callbacks on the main thread and polled by the start thread; it
	 * becomes true only after callback registration succeeds.
	 */
	private boolean mConnectedToService = false;
	/**
	 * Raised only by the runnable posted in onRadioEnabled and cleared by powerOffAsync.
	 */
	private boolean mIsPoweredOn = false;
	private boolean mUseSpeaker = false;
	/**
	 * Held in service units; startRadio(98000) stores 98, and the listener is told 98000.
	 */
	private int mCurrFrequency = 0;
	/**
	 * Created in initialize on the calling thread; onRadioEnabled posts its delayed start
	 * notification here.
	 */
	private Handler mHandler;
	private Thread mThreadRadioStart;
	/**
	 * Last focus change seen; the focus listener reads it to recognise a regain after a transient
	 * loss.
	 */
	protected int mLastAudioFocusChange = 0;
	private AudioManager mAudioManager = null;
	
	/**
	 * Routing values passed to setFMRouting, one for the headset and one for the built-in speaker.
	 */
	public static int ROUTE_FM_HEADSET = 0x00000000;
	public static int ROUTE_FM_SPEAKER = 0x00000001;
	
	public RadioMotorolaAdapter() {
		try { General.Log.v(); } catch (Exception ex) {}
	}
	
	/**
	 * Method: getIsStarted
	 * return true if the Radio has been started and not yet stopped
	 **/
	@Override
	public boolean getIsStarted() {
		try { General.Log.v(); } catch (Exception ex) {}
		return mIsPoweredOn;
	}
	
	
	/**
	 * Method: getIsSpeakerOn 
	 * return true if the radio is connected to the speaker, false if connected to headphones
	 */
	@Override
	public boolean getIsSpeakerOn() {
		try { General.Log.v(); } catch (Exception ex) {}
		return mUseSpeaker;
	}

	
	/**
	 * Method: initialize
	 * Stores the context and prepares the handler and audio manager for this adapter
	 */
	@Override
	public void initialize(Context context) {
		try { General.Log.v(); } catch (Exception ex) {}
		mContext = context;
		// Reset so the next start binds the service again.
		mConnectedToService = false;
		mHandler = new Handler();
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	

	/**
	 * Method: stopRadio
	 * Disables the radio service to stop playback
	 */
	@Override
	public void stopRadio() {
		try { General.Log.v(); } catch (Exception ex) {}
		powerOffAsync();
	}
	
	/**
	 * Method: startRadio
	 * Begins radio playback, and links radio to the appropriate output device
	 */
	@Override
    public void startRadio(int startFrequency) {
		try { General.Log.v(); } catch (Exception ex) {}
        powerOnAsync(startFrequency);
	}
	
	
	@Override
	public void setRadioCallback(IFMRadioEventListener radioEventListener) {
		try { General.Log.v(); } catch (Exception ex) {}
		mListener = radioEventListener;
	}
	
	

	/**
	 * Method: toggleSpeaker
	 */
	@Override
	public void toggleSpeaker(boolean useSpeaker) {
		try { General.Log.v(); } catch (Exception ex) {}
		// The chosen route is remembered even while no service is bound, but it is sent only once
		// the service exists; a RemoteException still leaves the remembered value updated.
		int route = useSpeaker?ROUTE_FM_SPEAKER:ROUTE_FM_HEADSET;
		mUseSpeaker = useSpeaker ? true : false;
		try
        {
            if (mIFMRadioService != null)
                mIFMRadioService.setFMRouting(route);
        } catch (RemoteException e)
        {
        }
	}
	
	
	/**
	 * Method: powerOffAsync 
	 * Routes to the headset and disables the motorola radio service
	 */	
	private void powerOffAsync() {
        try { General.Log.v(); } catch (Exception ex) {}
        
		// Disabling the listener first keeps a late focus callback from calling stopRadio again.
		if(mAudioFocusChangeListener != null) {
			mAudioFocusChangeListener.mDisabled = true;
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}

        try
        {
            // Routing goes back to the headset before the disable; the listener's stopped
            // notification comes from the command 10 callback, not from here.
            toggleSpeaker(false);
            if (mIFMRadioService != null)
            {
                mIFMRadioService.disable();
                boolean status = mIFMRadioService.isFmOn();
                mIFMRadioService.notifyFMStatus(status);
            }
            mIsPoweredOn = false;
        } catch (RemoteException e)
        {
        }

    }
	
	private void powerOnAsync(final int startingFrequency) {
        try { General.Log.v(); } catch (Exception ex) {}
        // Any earlier start thread is interrupted before a new one replaces the field.
        if (mThreadRadioStart != null)
            mThreadRadioStart.interrupt();
        // execute the following on a background thread - it blocks for a long
        // time
        mThreadRadioStart = new Thread(new Runnable() {
            @Override
            public void run() {
                try { General.Log.v(); } catch (Exception ex) {}
                // bind the service
                if (!mConnectedToService) {
                    // bindService returns at once, and the connection arrives later through
                    // mConnection, which is why the loop below polls.
                    mContext.bindService(new Intent("com.motorola.android.fmradio.FMRADIO_SERVICE"), mConnection,
                            Context.BIND_AUTO_CREATE);
                }

                // Conversion to service units; 98000 becomes 98.
                mCurrFrequency = startingFrequency/1000;

                // poll once a second, up to 16 times, looking for a bound service
                int tries = 0;
                // tries runs 0 to 15 before each increment, giving at most 16 one-second sleeps,
                // about 16 seconds, after which an unbound service leaves the start silently
                // abandoned.
                while (!mConnectedToService && tries <= 15) {
                    ++tries;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }
                }

                if (mConnectedToService)
                {
                	// Focus is requested only after binding, from this background thread; without
                	// the grant the service is never enabled.
                	mLastAudioFocusChange = AudioManager.AUDIOFOCUS_GAIN;
                	mAudioFocusChangeListener = new RegisteredOnAudioFocusChangeListener();
                	int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
           			    // Use the music stream.
           			    AudioManager.STREAM_MUSIC,
           			    // Request permanent focus.
           			    AudioManager.AUDIOFOCUS_GAIN);
           			 
           			//if we do not gain focus dont bother playing
           			if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
           			{
                        // enable the service
                        try
                        {
                            mIFMRadioService.enable(0);

                            // Enabled muted; the completion callback for enable or tune unmutes it
                            // with setMute(0).
                            mIFMRadioService.setMute(1);

                            boolean status = mIFMRadioService.isFmOn();

                            mIFMRadioService.notifyFMStatus(status);

                            // Both outcomes go on to onRadioEnabled; the isFmOn result only feeds
                            // notifyFMStatus.
                            if (mIFMRadioService.isFmOn())
                            {
                                onRadioEnabled();
                            }
                            else
                            {
                                onRadioEnabled();
                            }

                        } catch (RemoteException e)
                        {
                        }
           			}

                }
            }
        });
        mThreadRadioStart.setName("MotorolaRadioStart");
        mThreadRadioStart.start();
    }

	
    // binding is asynchronous - the connection is complete only once onServiceConnected is called
    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            try { General.Log.v(); } catch (Exception ex) {}

            // The binder is wrapped and the callback registered before mConnectedToService is set,
            // so the polling thread never sees a connection without a registered callback.
            mIFMRadioService = IFMRadioService.Stub.asInterface(service);
            try {
                // Register the callback interface
                mIFMRadioService.registerCallback(mCallback);

                mConnectedToService = true;
            } catch (RemoteException e) {
                // The service has crashed.
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            try { General.Log.v(); } catch (Exception ex) {}

            // Only the flag is cleared; mIFMRadioService keeps the old proxy.
            mConnectedToService = false;
        }
    };
    /**
     * Runs on the start thread: it routes to the speaker, overriding any earlier choice, and
     * tunes; the listener is told on the Handler thread after a one-second sleep that blocks that
     * thread for the second.
     */
    private void onRadioEnabled()
    {
        try { General.Log.v(); } catch (Exception ex) {}
        try {
        	toggleSpeaker(true);  // Start with the speaker
            mIFMRadioService.tune(mCurrFrequency);

            mIFMRadioService.notifyFMStatus(true);
            mHandler.post(new Runnable() {
                public void run() {
                    try { General.Log.v(); } catch (Exception ex) {}
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }
                    mIsPoweredOn = true;
                    mListener.onRadioStarted();
                    // Back to caller units, so 98 is reported as 98000.
                    mListener.onRadioUpdated(mCurrFrequency * 1000);
                }
            });
        } catch (RemoteException e)
        {
        }
    }

    /**
     * AIDL callbacks run on a binder thread, so listener calls from here arrive off the Handler
     * thread.
     */
    protected IFMRadioServiceCallback mCallback = new IFMRadioServiceCallback.Stub() {
        // this is an async callback reporting completed service commands
        public void onCommandComplete(int command, int status, String value) throws RemoteException {
            try { General.Log.v(String.format("command: %d status: %d value: %s",command,status,value)); } catch (Exception ex) {}
            int newFrequency;
            switch (command) {
                // Enable or tune completion unmutes and reads value as the tuned frequency in
                // service units; the listener hears only a real change, as strength -1,1 and the
                // frequency times 1000.
                case 1: // command 1 is tune
                case 0: // 0 is enable
                    mIFMRadioService.setMute(0);
                    newFrequency = Integer.parseInt(value);

                    if(newFrequency != mCurrFrequency)
                    {
                        mCurrFrequency = newFrequency;

                        mListener.onRadioStrengthChanged(-1,1);
                        mListener.onRadioUpdated(mCurrFrequency*1000);
                    }
                    break;
                // Stored silently, so a following tune completion with the same value does not
                // notify again.
                case 25: // parameter_info, passed after we call tune
                    mCurrFrequency = Integer.parseInt(value);
                    break;
                // Seek and RSSI events all report strength -1,3 without reading value.
                case 4: // rssi unsolicited event
                case 5: // startSeek
                case 6: // stopSeek
                    mListener.onRadioStrengthChanged(-1,3);
                    break;

                // The callback is unregistered, the service unbound if connected and the frequency
                // reset to 0 before the listener hears onRadioStopped; a RemoteException skips the
                // rest of this cleanup, but the listener is still notified.
                case 10: // fmDisable or recovery
                    try
                    {
                        if (mIFMRadioService != null)
                        {
                            mIFMRadioService.unregisterCallback(mCallback);
                        }
                        if (mConnectedToService)
                        {
                            mContext.unbindService(mConnection);

                        }
                        mConnectedToService = false;
                        mCurrFrequency = 0;
                    } catch (RemoteException e)
                    {

                    }

                    mListener.onRadioStopped();

                    break;

            }
        }

    };

    
    public class RegisteredOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

		/**
		 * Set by powerOffAsync; later callbacks return at once.
		 */
		private boolean mDisabled = false;
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			try { General.Log.v(); } catch (Exception ex) {}
			
			if(mDisabled) return;  //exit early if disabled
			
			// Only the listener is told; the service stays enabled, so a regain can resume without
			// re-enabling.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {  //loss of focus we can temporarily stop
				mListener.onRadioStopped();
			}
			else if(mLastAudioFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && focusChange == AudioManager.AUDIOFOCUS_GAIN) {

				  // A regain after a transient loss resumes only with a wired headset; otherwise
				  // the radio is powered off and this change is not recorded.
				  if(mContext != null) {
					
					  AudioManager amanager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
					  if (!amanager.isWiredHeadsetOn()) {
						  stopRadio();
						  return;
					  }
				  }

				  //focus is gained again, so start the radio
				  mListener.onRadioStarted();
				  mListener.onRadioUpdated(mCurrFrequency * 1000);
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) { 
				mAudioManager.abandonAudioFocus(this);
				stopRadio();
			}
			
			// Recorded so the next callback can tell whether a gain follows a transient loss.
			mLastAudioFocusChange = focusChange;
	    }
	    
	}
    
}
