/*
 * Shows a web-view sign-in screen when no authentication token is stored, and otherwise asks
 * MainActivity to show the initial fragment. The welcome page URL comes from a resolved auth-host
 * template, filled with the URL-encoded app key and device id. Back presses move through the web
 * history first. A first-launch flag, kept in the activity's private preferences under a key
 * prefixed by the package name, is cleared on a custom sign-in or when the welcome URL cannot be
 * built.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class SignInWebFragment extends BaseWebViewFragment implements ISessionModelCallback {
	
	/**
	 * Appended to the package name to form the preference key. A missing key reads as true,
	 * meaning the first launch is not yet complete.
	 */
	private static final String FIRST_LAUNCH_VERSION_3 = ".SignInWebFragment.FIRST_LAUNCH_VERSION_3";
	
	public static SignInWebFragment create(Bundle args) {

		try {General.Log.v();} catch (Exception e) { }

		SignInWebFragment signInWebFragment = new SignInWebFragment();
		signInWebFragment.setArguments(args);
		return signInWebFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try {General.Log.v();} catch (Exception e) { }
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Determine if user is signed in
		String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);
		
		// A missing token is handled the same way as an expired session, so the welcome page
		// loads.
		if (authenticationToken == null) {
			// is not signed in
			onSessionExpired();
		}
		else {
			// is signed in
			getMainActivity().displayInitialFragment(false);
		}

		// Called on both branches, including after the initial fragment has been requested.
		onEnable();

		return view;
	}
	
	@Override
	public boolean onBackPressed(boolean force) {
		
		try {General.Log.v();} catch (Exception e) { }
		
		if (force) {
			// A forced back goes straight to the base class. Otherwise the result is the negation
			// of goBack, which is false whenever web history existed.
			return super.onBackPressed(force);
		}
		else {
			boolean webBrowserInHistory = goBack();
			return !webBrowserInHistory;
		}
	}
	
	// ///////////////////////////////////////////////////
	// Callback Methods
	// ///////////////////////////////////////////////////
	
	@Override
	public void onConfig(JSONObject jsonData) { }
	
	@Override
	public void onException(Exception exception) {
		
		try {General.Log.w();} catch (Exception e) { }
	}
	
	@Override
	public void onSessionExpired() {
		
		try {General.Log.v();} catch (Exception e) { }

		String initialUrl = null;

		try {General.Log.v(getMainActivity().getResources().getString(R.string.mobileWelcomeForm));} catch (Exception e) { }
		
		try {
			// The resolved template is filled, in order, with the URL-encoded app key and then the
			// URL-encoded device id.
			initialUrl = String.format(MainActivity.resolveMAMSAppAuthHost(getMainActivity().getResources().getString(R.string.mobileWelcomeForm)), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
			super.setInitialURL(initialUrl, true);
		}
		catch (Exception e) {
			// If resolving, encoding or formatting fails, no page is loaded and the first launch
			// is marked complete.
			firstLaunchComplete();
		}
	}

	// ///////////////////////////////////////////////////
	// Private Methods
	// ///////////////////////////////////////////////////
	
	private void firstLaunchComplete() {
		
		try {General.Log.v();} catch (Exception e) { }

		// Writes only while the flag is still true, and commit writes it synchronously.
		if (getMainActivity().getPreferences(Activity.MODE_PRIVATE).getBoolean(getMainActivity().getPackageName() + FIRST_LAUNCH_VERSION_3, true)) {
			SharedPreferences.Editor sharedPreferencesEditor = getMainActivity().getPreferences(Activity.MODE_PRIVATE).edit();
			sharedPreferencesEditor.putBoolean(getMainActivity().getPackageName() + FIRST_LAUNCH_VERSION_3, false);
			sharedPreferencesEditor.commit();
		}
	}

	// ///////////////////////////////////////////////////
	// Protected Methods
	// ///////////////////////////////////////////////////

	@Override 
	protected void onCustomSignIn() {
		
		try {General.Log.v();} catch (Exception e) { }

		firstLaunchComplete();
	}
	
	@Override 
	protected void onCustomSignOut() { }

	@Override
	protected void onCustomCloseModal() {

		try {General.Log.v();} catch (Exception e) { }
		
		// Closing the modal always leads to the initial fragment, whether or not sign-in happened.
		getMainActivity().displayInitialFragment(false);
	}

	@Override
	protected void configureActionBar() {
		
		super.configureActionBar();
		
		try {General.Log.v();} catch (Exception e) { }
		
		// Up navigation is left out and the home button disabled, so this screen offers no way
		// back through the action bar.
		getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
    	getActionbar().setHomeButtonEnabled(false);
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
    	getActionbar().setCustomView(R.layout.signin_action_bar);
    	
    	TextView mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
    	mActionBarTitle.setTypeface(LocalModel.getTypeface());
	}
	
	@Override
	protected void configureNavigationMenu() {

		try {General.Log.v();} catch (Exception e) { }
		
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
		// Passes an empty list with the extra true flag to MainActivity's two-argument drawer
		// setup.
		getMainActivity().configureNavigationMenu(menuDrawerItems, true);
	}
}
