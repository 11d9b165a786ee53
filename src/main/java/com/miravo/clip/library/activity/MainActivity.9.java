package com.miravo.clip.library.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.OnAirScheduleModelAdapter;
import com.miravo.library.adapter.PrerollModelAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback {
	private View mClipDetailCachedWebView;
	private WebPollingFragment mWebPollingFragment = null;
	private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
	private boolean mStreamingButtonWasPressed = false;
	private Intent mAudioPlayerServiceIntent = null;
    private String mCurentMAMSURL = null;
    private boolean mInterstitialPlaying = false;
    private BaseFragment mPINBaseFragment = null;
    private String mPINUniqueID = null;
    private String mPINClipID = null;
    private String mPINPlaylistID = null;
    private String mPINAudioType = null;
    private String mPINURL = null;

    public void pauseAudioService() {
    	try {
    		General.Log.d();
    	}
    	catch (Exception ignore) {}
    	try {
			mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE", new String());
			startService(mAudioPlayerServiceIntent);	
        }
    	finally {
			mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE");
		}
    }
    
    public void resumeAudioService() {
    	try {
    		General.Log.d();
    	}
    	catch (Exception ignore) {}
    	try {
			mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME", new String());
			startService(mAudioPlayerServiceIntent);	
        }
    	finally {
			mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME");
		}
    }
    
    private void shutdownAudioService() {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		stopAudioService();
		backgroundAudioService();
    }
    
    public void networkWarning(String title, String message, boolean networkRetryable) {
    	try {
    		General.Log.w();
    	}
    	catch (Exception ignore) {}
    	alertDialog(title, message, R.drawable.warning, networkRetryable, 0);
    }
    
	public void generalWarning(String title,String message) {
		try {
			General.Log.w();
		}
		catch (Exception ignore) {}
    	alertDialog(title, message, R.drawable.warning, false, 0);
	}
    
    public void onFeedExpiringSoon(int displayType, Long freeExpiringMilliseconds) {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
        new Handler().postDelayed(new Runnable() {
            public void run() {
        		IFmRadioAdapter radioServiceAdapter=getRadioServiceAdapter();
        		if (radioServiceAdapter!=null && radioServiceAdapter.getIsStarted()) {	
        			getClipStream(LocalModel.getRadioStationCode());
        		}
        		else {
        			 // get the clip stream
                    getClipStream();
        		}
            }
       }, freeExpiringMilliseconds);
    }
    
    public void onFeedExpired(String[] expiredStationCodes) {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		
		IFmRadioAdapter radioServiceAdapter=getRadioServiceAdapter();
		if (radioServiceAdapter!=null && radioServiceAdapter.getIsStarted()) {
			// get the clip stream
			getClipStream(LocalModel.getRadioStationCode());
		}
		else {
			 // get the clip stream
           getClipStream();
		}
    }
    
    protected void getClipStream() {
    	try {
    	   General.Log.v();
    	}
    	catch (Exception ignore) {}
       
     	// get the station code
     	final String stationCode=LibraryFragment.resolveCurrentStreamingStationCode();
     	
     	// get the clip stream for the station
     	getClipStream(stationCode);
     }

	protected void getClipStream(String stationCode) {
    	try {
    	   General.Log.v();
    	}
    	catch (Exception ignore) {}
    	if (LocalModel.isNetworkAvailable()) {
	    	// get the clip stream
	    	new ClipStreamModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamQuery)), stationCode, "", String.valueOf(false), String.valueOf(false));
    	}
    }
    
    @Override
    public void onClipStreamResult(final String stationCode, final String streamingClips, final boolean fastCustomStream) {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
    	if (streamingClips != null && !fastCustomStream) {
			JSONArray chitsNode;
			try {
				// convert JSON
				chitsNode=new JSONObject(streamingClips).getJSONArray("chits");
				JSONObject currentSongNode = null;
				final int chitsNodeLength=chitsNode.length();
				JSONObject chitNode;
				for (int i = 0; i < chitsNodeLength; i++) {
					chitNode=chitsNode.getJSONObject(i);
					if(chitNode != null) {
						boolean nowPlaying=Boolean.valueOf(General.getText(chitNode, "now_playing", "false"));
						boolean nowPlayingDefault=Boolean.valueOf(General.getText(chitNode, "default_now_playing", "false"));
						if (nowPlaying || nowPlayingDefault) {
							currentSongNode = chitNode;
							break;
						}
	    			}
	    		}
				if (currentSongNode != null && mPINURL == null) {
					final String songTitle=General.getText(currentSongNode, "clip-title");
					final String artistName=General.getText(currentSongNode, "clip-subtitle");
					final String thumbnailURL=General.getText(currentSongNode, "thumbnail-image");
					setArtistSong(artistName, songTitle, thumbnailURL);
					mWebPollingFragment.startMonitoringExpiringSoon(LibraryFragment.resolveCurrentStationJSON(), currentSongNode);
					return;
				}
				if (mPINURL == null) {
					refreshAudioService("Now Playing", General.getText(LibraryFragment.resolveCurrentStationJSON(), "tile_url"));
					mAudioPlayerBarFragment.initializeArtistSong(true);
				}
				return;
			} catch (JSONException e) {
				try {
					General.Log.w(e.getMessage());
				}
				catch (Exception ignore) {}
			}
		}
    }

	@Override
	public void onClipStreamException(Exception e) {
    	try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
	}
    
	@Override
	public void onClipStreamPostResult(String clipPlayItNOW, JSONObject response) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		if (response != null && response.length() > 0 && General.getText(response, "url", null) != null) {
			try {
				JSONObject clipPlayItNowNode = new JSONObject(clipPlayItNOW);
				final String songTitle = General.getText(clipPlayItNowNode, "clip-title");
				final String artistName = General.getText(clipPlayItNowNode, "clip-subtitle");
				final String thumbnailURL = General.getText(clipPlayItNowNode, "thumbnail-image");
				startPIN(response, LibraryFragment.resolveCurrentStationName(), songTitle, artistName, FeedFragment.resolveArtistSong(songTitle, artistName), thumbnailURL);
			}
			catch(JSONException e) {
				try {
					General.Log.w(e.getMessage());
				}
				catch (Exception ignore) {}
				onGeneralErrorDialog(getResources().getString(R.string.general_oops_title), getResources().getString(R.string.general_oops_message));
				BusyView.Hide();
			}
		}
		else {
			mPINBaseFragment = null;
			mPINURL = null;
			mPINUniqueID = null;
			mPINClipID = null;
			mPINPlaylistID = null;
			mPINAudioType = null;
			onGeneralErrorDialog(getResources().getString(R.string.general_sorry_title), getResources().getString(R.string.general_warning_song_error_message));
			BusyView.Hide();
		}
	}

	@Override
	public void onClipStreamPostException(Exception e) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
	}
    
    protected boolean getPreroll() {
    	try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
    	boolean done=false;
    	if (LocalModel.isNetworkAvailable() && LibraryFragment.resolveCurrentStreamingStationPrerollEnabled()) {
    		done = true;
    		new PrerollModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobilePrerollQuery)),LocalModel.getCurrentStreamingStationCode());
    	}
    	return done;
    }

	@Override
	public void onPrerollResult(String preroll) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		if (preroll==null) {
            startAudioService();
		}
		else {
			try {
				JSONObject prerollJSON=new JSONObject(preroll);
				JSONObject mp4Preroll=fetchMP4Preroll(fetchPrerolls(prerollJSON));
				if (mp4Preroll==null) {
					startAudioService();
				}
				else {
					final Intent prerollActivityIntent = new Intent(this,PrerollActivity.class);
					// replace pre_rolls structure
					prerollJSON.remove("pre_rolls");
					prerollJSON.put("pre_roll",mp4Preroll);	
					prerollActivityIntent.putExtra("preroll", prerollJSON.toString());
					this.startActivityForResult(prerollActivityIntent,1);
					mInterstitialPlaying = true;
				}
			} catch (JSONException ignore) {}
		}
	}
	
	private void onPrerollActivityResult(int resultCode, Intent data) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		mInterstitialPlaying = false;
        if (data != null && data.getExtras()!=null) {
        	final String id = data.getExtras().getString("ad_id");
        	final String streamProvider = data.getExtras().getString("stream_provider");
        	final String clickThrou = data.getExtras().getString("click_through_url");
        	final String stationCode=LocalModel.getCurrentStreamingStationCode();
			if (resultCode == 1) {
        		startAudioService();
        		eventPrerollPlayed(stationCode, streamProvider, id, true);
        	}
        	else if (resultCode == 0) {
        		boolean completed=false;
        		try {
        			completed=Boolean.valueOf(data.getExtras().getString("completed"));
        		}
        		catch (Exception ignore) {}
        		if (completed) {
        			startAudioService();	
        		}
        		else {
        			audioServiceStopped(false);
        			// after 1 second, restore the station and mark the player as stopped
        			new Handler().postDelayed(new Runnable() {
        				public void run() {
        					LocalModel.setCurrentStreamingStationCode(stationCode);
        		        	LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
        		       }
        		    }, 1000);
        		}
        		eventPrerollPlayed(stationCode, streamProvider, id, completed);
        	}
        	else if (resultCode == 3) {
        		startAudioService();
        		eventPrerollPlayed(stationCode, streamProvider, id, false);
        	}
        	else if (resultCode == 2) {
        		BusyView.Hide();
        		startAudioService();
        		eventPrerollClickThrough(stationCode, streamProvider, id, clickThrou);
        		final String clickThrouURL = clickThrou;
        		new Handler().postDelayed(new Runnable() {
        			public void run() {
        				Bundle arguments = new Bundle();
        				arguments.putString("url", clickThrouURL);  
        				displayWebViewFragment(arguments);
        			}
        		}, 0);
        	}
        }
        else {
        	startAudioService();
        }
	}
	
	private JSONArray fetchPrerolls(JSONObject preroll) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		JSONArray result=null;
		if (preroll!=null) {
			try {
				result=preroll.getJSONArray("pre_rolls");
			}
			catch (JSONException ignore) {}
		}
		return result;
	}
	
	private JSONObject fetchMP4Preroll(JSONArray prerolls) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		JSONObject result=null;
		if (prerolls!=null) {
			try {
				for (int i=0; i<prerolls.length(); i++) {
					if (fetchPrerollFormat(prerolls.getJSONObject(i),"MP4")) {
						result=prerolls.getJSONObject(i);
						break;
					}
				}
			}
			catch (JSONException ignore) {}
		}
		return result;
	}
	
	private boolean fetchPrerollFormat(JSONObject preroll, String format) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		boolean result=false;
		if (preroll!=null) {
			String fm=General.getText(preroll,"format",null);
			if (fm!=null && fm.toUpperCase().equals(format)) {
				result=true;
			}
		}
		return result;
	}

	@Override
	public void onPrerollException(Exception e) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		startAudioService();
	}

	 public void displayOnAirSchedule() {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
			final JSONObject currentStationNode=LibraryFragment.resolveCurrentStationJSON();
			if (currentStationNode!=null) {
				BusyView.Show(this, true, null);
				final String feedCode=General.getText(currentStationNode, "feed_code", null);
				new OnAirScheduleModelAdapter(this).get(resolveMAMSAppContentHost(getBaseContext().getResources().getString(R.string.mobileOnAirScheduleQuery)), feedCode);
			}
	 }

	@Override
	public void onOnAirScheduleResult(String calendarStructure) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		if (calendarStructure != null) {
			final Bundle arguments = new Bundle();
        	arguments.putString("calendar",calendarStructure);  
        	displayOnAirPagingFragment(arguments);
		}
		else {
			BusyView.Hide();
		}
	}

	@Override
	public void onOnAirScheduleException(Exception e) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		BusyView.Hide();
	}
    
    @Override
	public void onIdentify(JSONArray madeMeStructure) {
	}

	@Override
	public void onIdentifyStations(JSONObject responseJSON) {
	}

	@Override
	public void onDelete(Boolean status, String response) {
	}

	@Override
	public void onCommitDelete(Boolean status) {
	}

	@Override
	public void onSessionExpired() {
	}

	@Override
	public void onException(Exception e) {
	}

	@Override
	public void onCancelEditText() {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
	}
	
	@Override
	public void onEditText(final String text) {
		try {
    		General.Log.e();
    	}
    	catch (Exception ignore) {}
		if (text!=null && mCurentMAMSURL!=null && !text.equals(mCurentMAMSURL)) {
    		clearFragmentBackStack();
    		onBackPressed();
			showToast("Restarting ...",true);
    		new Handler().postDelayed(new Runnable() {
        		public void run() {
					new SessionModelAdapter(null).signOut(true);
        			LocalModel.clearAllSharedPreferences();
     		        LocalModel.setSharedPreference("LibraryActivity.MAMS_CUSTOM_URL", text);
     		        ImageDownloader.trimPrivateCache(LocalModel.getContext(), 0L);
     		        ImageDownloader.trimSharedCache(LocalModel.getContext(), 0L);
     		        restart();
        		}
     		}, 2500);
    	}
	}
	
	public static void restart() {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
        final Intent i = new Intent(LocalModel.getContext(), SplashActivity.class);
        final PendingIntent intent = PendingIntent.getActivity(LocalModel.getContext(), 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
        final AlarmManager manager = (AlarmManager) LocalModel.getContext().getSystemService(Context.ALARM_SERVICE); 
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        System.exit(0);
    }

	@Override
	public void onFavoritesGetResult(String stations) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
    	LocalModel.setFavoriteStations(stations);
	}

	@Override
	public void onFavoritesGetException(Exception e) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		onExceptionDialog(e);
	}

	@Override
	public void onFavoritesDeleteResult(Boolean deleted) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		if (!deleted) {
			onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
		}
		else {
			LibraryFragment.getFavoriteStations(getResources(), this, true);
		}
		if (isDrawerOpen()) {
			closeDrawer(true);
		}
	}

	@Override
	public void onFavoritesDeleteException(Exception e) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		onExceptionDialog(e);
	}

	@Override
	public void onFavoritesPostResult(String response) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
    	if (response == null) {
    		onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
    	}
    	else {
    		LibraryFragment.getFavoriteStations(getResources(), this, true);
    	}
    	if (isDrawerOpen()) {
    		closeDrawer(true);
    	}
	}

	@Override
	public void onFavoritesPostException(Exception e) {
		try {
    		General.Log.v();
    	}
    	catch (Exception ignore) {}
		onExceptionDialog(e);
	}
	
	@Override
    protected void onRetryable(int whatFor) {
    	try {
    		General.Log.d();
    	}
    	catch (Exception ignore) {}
    	mStreamingButtonWasPressed = true;
    	startAudioService();
    }

	public View getClipDetailCachedWebView() {
		try {
			General.Log.v();
		}
		catch (Exception ignore) {}
		return mClipDetailCachedWebView;
	}
    
	private class FlushFeedImpressionsManager {

		class FlushFeedImpressionsTask extends TimerTask {
			public void run() {
				try {
		    		General.Log.v();
		    	}
		    	catch (Exception ignore) {}
				// 10 mins expired, stop the timer
				stopFlushFeedImpressionsManager();
				// if the activity is not being finished, then flush the impressions
				if (!isFinishing()) {
					flushFeedImpressions();
					startFlushFeedImpressionsManager();
				}
			}
		}
		
		private Timer timer;
		public FlushFeedImpressionsManager() {
			try {
	    		General.Log.v();
	    	}
	    	catch (Exception ignore) {}
			timer = new Timer();
			timer.schedule(new FlushFeedImpressionsTask(), 600000);
		}
	}
	

    @Override
    public void onRadioUpdated(int frequency) {

		 try {
	    		General.Log.d();
	    	}
	    	catch (Exception ignore) {}

		final String rsc = LibraryFragment.resolveStationCodeForFrequency(frequency);
		if(rsc != null){
			LocalModel.setRadioStationCode(rsc);

			eventRadioStart(AudioStartReason.START_REASON_USER, rsc);

			//get clip stream and poll.
			getClipStream(rsc);
			mWebPollingFragment.poll(rsc);
			// show the audio player bar after a short delay
			new Handler().postDelayed(new Runnable() {
                public void run() {
                    displayAudioPlayerBarFragment();
                }
            }, 500);
		}
    }

    @Override
    public void onRadioStopped() {
		 try {
	    		General.Log.d();
	    	}
	    	catch (Exception ignore) {}

		final String rsc = LocalModel.getRadioStationCode();
		try{
			if(rsc != null ) {
				eventRadioStop(AudioStopReason.STOP_REASON_USER, rsc, null,null);
				LocalModel.setRadioStationCode(null);
				mWebPollingFragment.poll(null);
			}
			//mute radio
			IFmRadioAdapter adapter = getRadioServiceAdapter();
			adapter.toggleSpeaker(false);


		}
		catch(Exception ie){
			try {
		    	General.Log.w(ie.getMessage());
		    }
		    catch (Exception ignore) {}
		}
    }

    @Override
    public void onRadioStarted(){
		 try {
	    		General.Log.d();
	    	}
	    	catch (Exception ignore) {}

		try{

			//unmute radio
			IFmRadioAdapter adapter = getRadioServiceAdapter();
			adapter.toggleSpeaker(true);


		}
		catch(Exception ie){
			try {
		    	General.Log.w(ie.getMessage());
		    }
		    catch (Exception ignore) {}
		}
	}

	@Override
	public void onRadioStrengthChanged(int strength, int rssi) {
		 try {
	    		General.Log.d();
	    	}
	    	catch (Exception ignore) {}
	}

}
