/*
 * Records a short audio clip as soon as the screen is enabled, asks SummaryModelAdapter to
 * identify the station with the identify query, and then opens either the station feed or the
 * not-detected screen. The state (idle, recording or identifying) is stored as an Integer tag on
 * mClippingRecord, and stopRecording and onIdentifyComplete read and reset it there. Control runs
 * from onEnable to startRecording, then through the RecordAudioAdapter callback onRecord to
 * identifying, which loops a fade animation, and ends in onIdentifyStations. A failed
 * identification sets mAutomaticallyExit, so the next onEnable backs out instead of recording
 * again.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IRecordAudioCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.RecordAudioAdapter;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioactiveFragment extends BaseFragment implements ISummaryModelCallback, IRecordAudioCallback {

	/**
	 * These values are never held in a field; they are stored as the Integer tag on
	 * mClippingRecord and compared against it.
	 */
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_RECORDING = 1;
	protected static final int STATE_IDENTIFYING = 2;
	
	private View mRadioActiveView;

	private TextView mActionBarTitle;
	private ImageView mClippingRecord;
	private ImageView mIdentify1;
	private ImageView mIdentify2;
	private ImageView mIdentify3;
	
	/**
	 * Set only on the not-detected path of onIdentifyStations. Once it is true, onEnable presses
	 * back instead of recording, and onDisable hides the view 2.5 seconds later.
	 */
	private boolean mAutomaticallyExit;
	/**
	 * Resolved again on every onEnable and passed to the summary adapter in onRecord.
	 */
	private String mMobileStationsIdentifyQuery = null;

	/**
	 * Both adapters are created lazily the first time they are needed and reused after that, so
	 * each keeps this fragment as its callback.
	 */
	private SummaryModelAdapter mSummaryModelAdapter = null;
	private RecordAudioAdapter mRecordAudioAdapter = null;
	
	/**
	 * animationIdentify is the fade-out shared by the record image and all three indicators, and
	 * the other three are fade-ins. All four are rebuilt on each identifying call and stay null
	 * until the first call.
	 */
	private Animation animationIdentify = null;
	private Animation animationIdentify1 = null;
	private Animation animationIdentify2 = null;
	private Animation animationIdentify3 = null;

	public static RadioactiveFragment create(Bundle args) {

		try {General.Log.v();} catch (Exception e) { }

		RadioactiveFragment radioactiveFragment = new RadioactiveFragment();
		radioactiveFragment.setArguments(args);
		return radioactiveFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		try {General.Log.v();} catch (Exception e) { }

		mRadioActiveView = inflater.inflate(R.layout.radioactive_fragment, container, false);

		mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
		mActionBarTitle.setTypeface(LocalModel.getTypeface());

		TextView titleOverlayTextView = (TextView) mRadioActiveView.findViewById(R.id.title);
		titleOverlayTextView.setTypeface(LocalModel.getTypeface());

		mClippingRecord = (ImageView) mRadioActiveView.findViewById(R.id.clipping_foreground);
		// Starts idle, so a back press before recording begins only rewrites the tag and does not
		// cancel the recorder.
		mClippingRecord.setTag(Integer.valueOf(STATE_IDLE));
		
		mIdentify1 = (ImageView) mRadioActiveView.findViewById(R.id.clipping_foreground_1);
		mIdentify2 = (ImageView) mRadioActiveView.findViewById(R.id.clipping_foreground_2);
		mIdentify3 = (ImageView) mRadioActiveView.findViewById(R.id.clipping_foreground_3);

		TextView cancel = (TextView) mRadioActiveView.findViewById(R.id.cancel);
		cancel.setTypeface(LocalModel.getTypeface());
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View E) {
				try {General.Log.v();} catch (Exception e) { }
				getMainActivity().onBackPressed();
			}
		});

		// Tips rotate one per view creation. With the default stored value of -1 the index becomes
		// 0. With five tips and a stored value of 4, 4+1 >= 5 wraps the index back to 0.
		String[] tips = getResources().getStringArray(R.array.tips_array);
		String lastTip = LocalModel.getSharedPreference("LibraryActivity.LAST_TIP", String.valueOf(-1));
		
		int lastTipIndex = Integer.valueOf(lastTip);
		int currentTip = (lastTipIndex + 1) >= tips.length ? 0 : lastTipIndex + 1;

		TextView message = (TextView) mRadioActiveView.findViewById(R.id.message);
		message.setTypeface(LocalModel.getTypeface());
		message.setText(tips[currentTip]);

		// Stores the shown index so the next creation of this view shows the tip after it.
		LocalModel.setSharedPreference("LibraryActivity.LAST_TIP", String.valueOf(currentTip < tips.length ? currentTip : 0));

		// Recording starts right away on view creation, not only when the base class enables the
		// fragment later.
		onEnable();

		return mRadioActiveView;
	}

	@Override
	public void onEnable() {

		try {General.Log.v();} catch (Exception e) { }

		// After a failed identification the screen exits instead of starting another recording.
		if (mAutomaticallyExit) {
			getMainActivity().onBackPressed();
		}
		else {
			hideAudioPlayerBar();
			configureActionBar();
			configureNavigationMenu();

			// The host is resolved through MainActivity each time, so the query follows whatever
			// host that method currently returns.
			mMobileStationsIdentifyQuery = MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileStationsIdentifyQuery));
			startRecording();
		}
	}

	@Override
	public void onDisable() {

		try {General.Log.v();} catch (Exception e) { }

		// Only the postDelayed call belongs to this if. The view is hidden 2500 ms after
		// disabling, and only on the automatic-exit path.
		if (mAutomaticallyExit)
				new Handler().postDelayed(new Runnable(){
				public void run() {
					mRadioActiveView.setVisibility(View.GONE);
				}
			}, 2500);
	}
	
	@Override
	public boolean onBackPressed(boolean forced) {

		try {General.Log.v();} catch (Exception e) { }

		// Returns true in every case, after cancelling any recording that is still in progress.
		stopRecording();

		return true;
	}

	@Override
	public void onRecordCancelled() {

		try {General.Log.v();} catch (Exception e) { }

		// The tag is reset before onIdentifyComplete, so that method finds it already idle.
		mClippingRecord.setTag(Integer.valueOf(STATE_IDLE));
		onIdentifyComplete();
	}

	@Override
	public void onRecord(Boolean didRecordStart) {
		
		try {General.Log.v();} catch (Exception e) { }

		if (didRecordStart) {
			// The identify request goes out only after the recorder reports that it started. A
			// false result takes the same path as a cancellation.
			mSummaryModelAdapter = mSummaryModelAdapter == null ? new SummaryModelAdapter(this) : mSummaryModelAdapter;
			mSummaryModelAdapter.recording(mMobileStationsIdentifyQuery);
			identifying(true);
		}
		else
			onRecordCancelled();
	}

	@Override
	public void onRecordProgress(int seconds) {
		
		// Progress is only logged and does not change the UI.
		try {General.Log.v(String.valueOf(seconds));} catch (Exception e) { }
	}
	
	@Override
	public void onException(Exception exception) {
		
		try {General.Log.w();} catch (Exception e) { }
		
		getMainActivity().onExceptionDialog(exception);
	}
	
	// ///////////////////////////////////////////////////
	// Private Methods
	// ///////////////////////////////////////////////////

	private void startRecording() {

		try {General.Log.v();} catch (Exception e) { }

		// When offline, a connection dialog is shown and the tag stays idle, so no animation
		// starts.
		if (LocalModel.isNetworkAvailable()) {

			LocalModel.setClippingRequested(false);
			
			// Recording happens only for the portal app. For any other app this method does
			// nothing after clearing the clipping request.
			if (LocalModel.getIsPortalApp()) {
				// Any active stream is stopped and all three streaming station codes are cleared
				// before audio focus is requested.
				if (getMainActivity().isFragmentStreaming()) {
					getMainActivity().onStreamingButtonPressed(false);
					LocalModel.setPrimaryStreamingStationCode(null);
					LocalModel.setSecondaryStreamingStationCode(null);
					LocalModel.setAdHocStreamingStationCode(null);
				}

				getMainActivity().requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);

				mRecordAudioAdapter = mRecordAudioAdapter == null ? new RecordAudioAdapter(this) : mRecordAudioAdapter;

				// The clip is always written to the same clip.mp4 path in the private audio cache
				// directory.
				mRecordAudioAdapter.record(String.valueOf(8000), String.format("%s/clip.mp4", LocalModel.getPrivateAudioCacheDirectory(LocalModel.getContext()).getAbsolutePath()));
				
				// The pulsing rotation runs until identifying starts its own animation on this
				// image or onIdentifyComplete clears it.
				mClippingRecord.setTag(Integer.valueOf(STATE_RECORDING));
				mClippingRecord.startAnimation(AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_pulsate_anim));
			}
		}
		else {
			getMainActivity().onGeneralConnectionErrorDialog();
		}
	}
	
	/**
	 * Builds a looping chain of animations. The fade-out on the record image hides all four images
	 * at its start. Its end fades in indicator 1, which at its end fades in 2, which at its end
	 * fades in 3. The end of 3 applies the fade-out to all three indicators, and that starts the
	 * cycle again. The loop stops only when onIdentifyComplete removes the listeners.
	 */
	private void identifying(boolean isRunning) {

		try {General.Log.v();} catch (Exception e) { }
		
		animationIdentify = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_out_anim);
		animationIdentify.setDuration(100);

		animationIdentify1 = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_in_anim);
		animationIdentify1.setDuration(250);

		animationIdentify2 = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_in_anim);
		animationIdentify2.setDuration(250);

		animationIdentify3 = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_in_anim);
		animationIdentify3.setDuration(250);

		animationIdentify.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation paramAnimation) {
				try {General.Log.v();} catch (Exception e) { }
				
				mClippingRecord.setVisibility(View.INVISIBLE);
				mIdentify1.setVisibility(View.INVISIBLE);
				mIdentify2.setVisibility(View.INVISIBLE);
				mIdentify3.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation paramAnimation) { }
			
			@Override
			public void onAnimationEnd(Animation paramAnimation) {
				// Only the first fade-out lasts 100 ms. Every later one lasts 1500 ms, so each
				// repeat cycle takes 1500 + 3×250 = 2250 ms.
				animationIdentify.setDuration(1500);

				mIdentify1.startAnimation(animationIdentify1);
			}
		});
		
		animationIdentify1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation paramAnimation) { }
			
			@Override
			public void onAnimationRepeat(Animation paramAnimation) { }
			
			@Override
			public void onAnimationEnd(Animation paramAnimation) {
				mIdentify1.setVisibility(View.VISIBLE);
				mIdentify2.startAnimation(animationIdentify2);
			}
		});
		
		animationIdentify2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation paramAnimation) {}
			
			@Override
			public void onAnimationRepeat(Animation paramAnimation) { }
			
			@Override
			public void onAnimationEnd(Animation paramAnimation) {
				mIdentify2.setVisibility(View.VISIBLE);
				mIdentify3.startAnimation(animationIdentify3);
			}
		});

		animationIdentify3.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation paramAnimation) {
				mIdentify3.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation paramAnimation) { }
			
			@Override
			public void onAnimationEnd(Animation paramAnimation) {
				mIdentify3.setVisibility(View.VISIBLE);

				// The shared fade-out's listener hides the images and restarts the chain at
				// indicator 1, which makes the sequence repeat.
				mIdentify1.startAnimation(animationIdentify);
				mIdentify2.startAnimation(animationIdentify);
				mIdentify3.startAnimation(animationIdentify);
			}
		});

		// The tag is set to identifying here, so a later stopRecording only resets it to idle and
		// does not cancel the recorder.
		mClippingRecord.setTag(Integer.valueOf(STATE_IDENTIFYING));
		mClippingRecord.startAnimation(animationIdentify);
	}
	
	private void stopRecording() {

		try {General.Log.v();} catch (Exception e) { }

		// A cancel is sent, and the UI restored, only while the tag says recording. Any other
		// state is just reset to idle.
		if (mClippingRecord.getTag() != null && ((Integer) mClippingRecord.getTag()).intValue() == STATE_RECORDING) {

			getMainActivity().abandonAudioFocus();

			mRecordAudioAdapter = mRecordAudioAdapter == null ? new RecordAudioAdapter(this) : mRecordAudioAdapter;

			mRecordAudioAdapter.cancel();

			mClippingRecord.setTag(Integer.valueOf(STATE_IDLE));
			onIdentifyComplete();
		}
		else {
			mClippingRecord.setTag(Integer.valueOf(STATE_IDLE));
		}
	}
	
	// ///////////////////////////////////////////////////
	// Callback Methods
	// ///////////////////////////////////////////////////

	@Override
	public void onIdentifyStations(JSONObject jsonData) {

		try {General.Log.v();} catch (Exception e) { }

		boolean found = false;

		try {
			if (jsonData != null) {
				// The "found" value is read as text. Boolean.valueOf treats anything other than a
				// case-insensitive "true" as false, including the default "false".
				found = Boolean.valueOf(General.getText(jsonData, "found", String.valueOf(false)));
				if (found) {
					// getJSONObject throws when "station" is missing. The catch below then sends
					// the flow to the not-detected path.
					JSONObject station = jsonData.getJSONObject("station");
					String stationCode = station != null ? General.getText(station, "station_code") : null;

					if (stationCode != null && !stationCode.isEmpty()) {

						boolean favoritesContainIdentifiedStation = false;

						// The favorites are stored as a JSON string. A parse failure also ends in
						// the catch and the not-detected path.
						JSONArray favoriteStations = new JSONArray(LocalModel.getFavoriteStations());
						
						if (favoriteStations != null) {
							for (int i = 0; i < favoriteStations.length(); i++) {
								JSONObject favorite = favoriteStations.getJSONObject(i);
								
								if (favorite != null) {
									String favoriteStationCode = General.getText(favorite, "station_code");

									if (favoriteStationCode != null && !favoriteStationCode.isEmpty()) {

										if (stationCode.equals(favoriteStationCode)) {
											
											favoritesContainIdentifiedStation = true;
											break;
										}
									}
								}
							}
						}
						
						// The identified code becomes the feed station whether or not it is
						// already a favorite.
						LocalModel.setFeedStationCode(stationCode);

						Bundle args = new Bundle();
						args.putSerializable("source", StationFeedStartSource.START_SOURCE_IDENTIFY_STATION);

						// The "station" argument is added only when the identified station is not
						// among the favorites.
						if (!favoritesContainIdentifiedStation) {
							args.putString("station", stationCode);
						}

						// The animations are stopped before navigating. The return below skips the
						// failure path.
						onIdentifyComplete();

						getMainActivity().displayFeedFragment(args, true);
						return;
					}
				}
			}
		}
		catch (Exception e) {
			try {General.Log.w(e.getMessage());} catch (Exception ee) { }
		}
		
		// Reached when the data is null, "found" is false, the station code is empty, or any step
		// above threw.
		onIdentifyComplete();
		mAutomaticallyExit = true;
		getMainActivity().displayNotDetectedFragment(new Bundle());
	}
	
	@Override
	public void onIdentify(JSONArray jsonData) { }

	@Override
	public void onSummary(JSONArray jsonData, boolean isDataCached) { }

	@Override
	public void onDelete(Boolean success, String ids) { }
	
	@Override
	public void onCommitDelete(Boolean success) { }

	@Override
	public void onSessionExpired() { }
	
	// ///////////////////////////////////////////////////
	// Private Methods
	// ///////////////////////////////////////////////////

	private void onIdentifyComplete() {

		try {General.Log.v();} catch (Exception e) { }

		try {
			// The try covers the case where identifying has not run yet and these animations are
			// still null.
			animationIdentify.setAnimationListener(null);
			animationIdentify1.setAnimationListener(null);
			animationIdentify2.setAnimationListener(null);
			animationIdentify3.setAnimationListener(null);
		}
		catch (Exception e) { }

		mClippingRecord.clearAnimation();
		mIdentify1.clearAnimation();
		mIdentify2.clearAnimation();
		mIdentify3.clearAnimation();
		
		mClippingRecord.setVisibility(View.VISIBLE);
		mIdentify1.setVisibility(View.INVISIBLE);
		mIdentify2.setVisibility(View.INVISIBLE);
		mIdentify3.setVisibility(View.INVISIBLE);
		
		// The end result is always an idle tag. This only avoids rewriting a tag that is already
		// idle.
		if (mClippingRecord.getTag() != null && ((Integer) mClippingRecord.getTag()).intValue() != STATE_IDLE) {
			mClippingRecord.setTag(Integer.valueOf(STATE_IDLE));
		}
	}
	
	// ///////////////////////////////////////////////////
	// Protected Methods
	// ///////////////////////////////////////////////////
	
	@Override
	protected void onAppPreferencesChanged(String filename, String key) { }

	@Override
	protected void onNetworkAvailable() { }
	
	@Override
	protected void onNetworkUnvailable() { }

	@Override
	protected void configureActionBar() {

		super.configureActionBar();
		
		try {General.Log.v();} catch (Exception e) { }

		getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
										 ActionBar.DISPLAY_HOME_AS_UP |
										 ActionBar.DISPLAY_SHOW_CUSTOM );
		// The colour resource is read as a string and parsed, so it must be in a form that
		// Color.parseColor accepts.
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
		getActionbar().setCustomView(R.layout.radioactive_action_bar);
	}
	
	@Override
	protected void configureNavigationMenu() {
		
		try {General.Log.v();} catch (Exception e) { }
		
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
		// An empty list is passed, so the navigation drawer gets no items on this screen.
		getMainActivity().configureNavigationMenu(menuDrawerItems);
	}
}
