/*
 * Shows the screen used when nothing was detected, with three ways out. The try-again button opens
 * the radioactive fragment. The view-stations button opens station search without arguments. The
 * message text opens an email to the contact address. Either button sets mAutomaticallyExit. Once
 * it is set, onEnable pops this screen instead of configuring it, and onDisable hides the view
 * after a delay. Together these keep a user returning from the next screen from landing back here.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class NotDetectedFragment extends BaseFragment {

	private View mNotDetectedView;
	/**
	 * Set by either button before navigating away and never cleared, so every later onEnable pops
	 * this fragment and every later onDisable schedules the hide.
	 */
	private boolean mAutomaticallyExit;
	private TextView mActionBarTitle;
	private TextView mMessage;
	
	public static NotDetectedFragment create(Bundle args) {		
		try { General.Log.v(); } catch(Exception e) {}
		NotDetectedFragment notDetectedFragment = new NotDetectedFragment();
		notDetectedFragment.setArguments(args);
		return notDetectedFragment;	
	}                       
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, parent, savedInstanceState);
		try { General.Log.v(); } catch(Exception e) {}
		
		mNotDetectedView = layoutInflater.inflate(R.layout.not_detected_fragment, parent, false);
		((TextView)mNotDetectedView.findViewById(R.id.title)).setTypeface(LocalModel.getTypeface());
		((TextView)mNotDetectedView.findViewById(R.id.subtitle)).setTypeface(LocalModel.getTypeface());
		
		TextView tryAgain = (TextView)mNotDetectedView.findViewById(R.id.try_again);
		tryAgain.setTypeface(LocalModel.getTypeface());
		tryAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try { General.Log.v(); } catch(Exception e) {}				
				// Set before navigating so that the onEnable or onDisable triggered by the switch
				// already sees the exit request.
				mAutomaticallyExit = true;
				getMainActivity().displayRadioactiveFragment(new Bundle());
			}
		});
		
		TextView notDetected = (TextView)mNotDetectedView.findViewById(R.id.view_stations);
		notDetected.setTypeface(LocalModel.getTypeface());
		notDetected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try { General.Log.v(); } catch(Exception e) {}
				mAutomaticallyExit = true;
				getMainActivity().displayStationSearchFragment(false);
			}
		});
		
		mMessage = (TextView)mNotDetectedView.findViewById(R.id.message);
		mMessage.setTypeface(LocalModel.getTypeface());
		mMessage.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Store the text as spannable so spans can be attached to it
		mMessage.setText(mMessage.getText(), TextView.BufferType.SPANNABLE);
	    // The cast succeeds only because the text was just re-set with BufferType.SPANNABLE;
	    // without that step getText may return a plain CharSequence and the cast would throw.
	    Spannable mySpannable = (Spannable)mMessage.getText();
	    ClickableSpan myClickableSpan = new ClickableSpan() {
	    	@Override
	    	public void onClick(View view) {
	    		try { General.Log.v(); } catch(Exception e) {}
				// Leaves this screen first, then composes an email whose body is the message text,
				// a CRLF, the app name and its version, for example "App (Android v2.1)".
				getMainActivity().onBackPressed();
				getMainActivity().onEmail(
					LocalModel.getMAMSAppContactEmail("support@mail.example"), 
					String.format(
						"%s\r\n%s (Android v%s)",
						mMessage.getText().toString(),
						LocalModel.getAppName(),					    	
						getMainActivity().getBaseContext().getResources().getString(R.string.app_version)
					)
				);
			}
	    };
	    
		// The whole message is clickable
	    mySpannable.setSpan(myClickableSpan, 0, mMessage.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    // Foreground color
	    mySpannable.setSpan(
			new ForegroundColorSpan(getActivity().getBaseContext().getResources().getColor(R.color.color_dark_gray)), 
			0, 
			mMessage.getText().length(), 
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		
		// Runs the first configuration of the action bar, audio bar and menu as soon as the view
		// exists, because a new instance starts with mAutomaticallyExit false.
		onEnable();
		
		return mNotDetectedView;
	}
	
	@Override
	protected void onAppPreferencesChanged(String name, String value) {}
		
	@Override
	protected void onNetworkAvailable() {}
	
	@Override
	protected void onNetworkUnvailable() {}				
	
	@Override
	public void onEnable() {
		try { General.Log.v(); } catch(Exception e) {}		
		// After a button was used, returning here goes straight back rather than showing the
		// screen again.
		if (mAutomaticallyExit) {
			getMainActivity().onBackPressed();
		} else {
			hideAudioPlayerBar();
			configureActionBar();
			configureNavigationMenu();
		}
	}
	
	@Override
	public void onDisable() {
		try { General.Log.v(); } catch(Exception e) {}	
		if (mAutomaticallyExit) {
			// Posts to the Looper of the calling thread; the view is hidden 2500 ms later, even if
			// the fragment has been shown again by then.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mNotDetectedView.setVisibility(View.GONE);
				}
			}, 2500);
		}
	}	
	
	@Override
	protected void configureActionBar() {
		super.configureActionBar();
		
        try { General.Log.v(); } catch(Exception e) {}
        
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        // Parses the white color resource read as a string, so that resource must resolve to text
        // that Color.parseColor accepts.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.not_detected_action_bar);        
        
		// The title is looked up only after setCustomView, because getCustomView returns the newly
		// inflated layout.
		mActionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);      
		mActionBarTitle.setTypeface(LocalModel.getTypeface());								

	}
	
	@Override
	protected void configureNavigationMenu() {		
		try { General.Log.v(); } catch(Exception e) {}

		// An empty list is passed so the navigation drawer shows no items on this screen.
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
		getMainActivity().configureNavigationMenu(menuDrawerItems);
	}
	
}
