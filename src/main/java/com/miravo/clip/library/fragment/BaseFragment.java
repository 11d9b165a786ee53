/*
 * Abstract base for the app's fragments. onCreateView caches the hosting MainActivity and its
 * ActionBar; the IBaseFragment hooks default to logging or fixed values, and there are shared
 * helpers for the audio player bar and error dialogs. Subclasses must implement
 * configureNavigationMenu and must call super.onCreateView before using getMainActivity or
 * getActionbar, because both return null until then. Audio-bar changes and the offline error
 * dialog are delayed with a Handler created on the calling thread's looper.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public abstract class BaseFragment extends LibraryFragment implements IBaseFragment
{
	public static final String BLANK_URL = "about:blank";
	
	/**
	 * Set only in onCreateView; the cast throws ClassCastException if the host activity is not a
	 * MainActivity.
	 */
	private MainActivity mMainActivity;
	private ActionBar mActionbar;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	
    	// Initialize the main activity and action bar.
		setMainActivity((MainActivity)getActivity());
		setActionbar(getActivity().getActionBar());
    	
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	
	/**
	 * Turns off six activity actions; subclasses call this first and then enable their own. Any
	 * exception, such as a null activity, is swallowed, so later calls still run.
	 */
	protected void configureActionBar() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};

		try {
			getMainActivity().setClipListActionEnabled(false);
		    getMainActivity().setSearchActionEnabled(false);
		    getMainActivity().setOpenExternalActionEnabled(false);
			getMainActivity().setUpActionEnabled(false);
		    getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
		    getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
		} catch (Exception ex) {};
	}


	public void autoPlayPreviousFeedPIN(String pin) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}
	
	
	@Override
    public void onEnable() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}
	
	
	@Override
	public void onDisable() {
	
    	try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}
	

	@Override
	public void audioPlayerBarVisibilityChanged() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}
	
	
	/**
	 * By default a fragment does not allow the audio player bar.
	 */
	@Override
	public boolean canShowAudioPlayerBar() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
		
		return false;
	}


	/**
	 * Whether the bar is active is checked now, but the bar is hidden 500 ms later without
	 * checking again, so the hide runs even if the bar changed in between.
	 */
	@Override
	public void hideAudioPlayerBar() {

		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	
		// Hide the audio player bar if active.
    	if (getMainActivity().isAudioPlayBarActive()) {
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
           		 getMainActivity().hideAudioPlayerBarFragment();
    			}
    		}, 500);
		}
	}

	
	/**
	 * Mirrors hideAudioPlayerBar: an active bar is shown again after a 500 ms delay.
	 */
	@Override
	public void restoreAudioPlayerBar() {

		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	
    	if (getMainActivity().isAudioPlayBarActive()) {
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				getMainActivity().displayAudioPlayerBarFragment();
    			}
    		}, 500);
		}
	}

	
	@Override 
	public void setAudioProgress(String clipID, int duration, int progress) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}

	
	@Override 
	public void setAudioProgress(String uniqueID, String elapsed, int duration, int progress, String remaining) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
	}

	
	/**
	 * Returns true whatever the forced flag is.
	 */
	@Override
	public boolean onBackPressed(boolean forced) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	
		return true;
	}

	
	public MainActivity getMainActivity() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	    	
		return mMainActivity;
	}
	
	
	private void setMainActivity(MainActivity mainActivity) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};

		mMainActivity = mainActivity;
	}
	
	
	public ActionBar getActionbar() {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	    	
		return mActionbar;
	}
	
	
	private void setActionbar(ActionBar actionbar) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};

		mActionbar = actionbar;
	}


	/**
	 * When online, shows the services error dialog with a try-again button bound to
	 * onClickListener and a cancel button. When offline, waits 3000 ms and shows the connection
	 * error only if the network is still down. The exception argument is not read.
	 */
	public void onGeneralException(Exception e, View.OnClickListener onClickListener) {
		
		try { 
    		General.Log.v(); 
    	}
    	catch (Exception ex) {};
    	
    	try {
	    	// Handle the error based on connection state..
	    	if (LocalModel.isNetworkAvailable())
	    		getMainActivity().onGeneralDialog(false, null, getResources().getString(R.string.clip_services_error_title), getResources().getString(R.string.general_clip_services_error_message), null, getResources().getString(R.string.action_try_again), true, true, onClickListener, getResources().getString(R.string.action_cancel), null);
	    	else {
	    		// Network not available so follow up with error dialog after 3 seconds just in case network transition is occurring.
	    		new Handler().postDelayed(new Runnable() {
	    			@Override
	    			public void run() {
	    		    	try { 
	    		    		General.Log.v(); 
	    		    	}
	    		    	catch (Exception ex) {};
	
	    				if (!LocalModel.isNetworkAvailable())
	    					getMainActivity().onGeneralConnectionErrorDialog();
	    			}
	    		}, 3000);
	    	}
    	} catch (Exception ex) {};
	}	
	
		
	/**************************** Abstract Methods ****************************/
    abstract protected void configureNavigationMenu();

}  // Class Close
