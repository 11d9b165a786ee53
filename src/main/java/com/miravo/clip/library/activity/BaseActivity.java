/*
 * Base activity for screens that combine a side navigation drawer, an optional search field in the
 * options menu and a fragment back stack, plus static helpers that delete cache directories. A
 * subclass sets its layout and calls initializeControls to bind the drawer layout and its
 * container. It then calls configureNavigationMenu, which sizes the drawer, shows a grid or list
 * drawer fragment, hands it the items and builds the drawer toggle. Drawer positions are resolved
 * through that fragment to MenuDrawerItem objects, whose type and resource path strings are
 * matched exactly by the getIs helpers. Back stack entries and fragment tags both use the
 * fragment's class name, which lets clearFragmentBackStack find each fragment again by tag.
 */
package com.miravo.clip.library.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.MenuDrawerGridFragment;
import com.miravo.clip.library.fragment.MenuDrawerListFragment;
import com.miravo.clip.library.utility.CustomTypefaceSpan;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.io.File;
import java.util.ArrayList;

/**
 * Subclasses provide the drawer items and react to item selection and to the drawer opening or
 * closing. This class also serves as the search view's query listener, which
 * listenForQueryTextChanges attaches and detaches.
 */
public abstract class BaseActivity extends WebExternalBehaviorActivity implements IFullScreenVideoCallback, SearchView.OnQueryTextListener {

	/**
	 * Implemented by subclasses to build the drawer items, the same kind of list the
	 * configureNavigationMenu overloads below accept.
	 */
	public abstract ArrayList<MenuDrawerItem> configureNavigationMenu(boolean useFooter);
 	/**
 	 * The position is an index into the drawer fragment's items, the same index that getActionId,
 	 * getTitle and the getIs helpers resolve.
 	 */
 	public abstract void onMenuItemSelected(int aPosition);
 	/**
 	 * Called from the toggle's onDrawerOpened after the action bar state has been saved and before
 	 * the options menu is invalidated.
 	 */
 	protected abstract void onMenuDrawerOpened();
 	/**
 	 * Called from the toggle's onDrawerClosed after the saved action bar state has been restored,
 	 * so the subclass sees the restored bar.
 	 */
 	protected abstract void onMenuDrawerClosed();
	/**
	 * Defaults to false, so onCreateOptionsMenu tears search down unless setSearchSupported(true)
	 * runs before the menu is created or invalidated.
	 */
	private boolean mSearchSupported = false;
	/**
	 * Set only by initializeSearchAction and cleared by deinitializeSearchAction; the public
	 * search methods check it for null so they do nothing while search is off.
	 */
	private SearchView mSearchView;
	private MenuItem mSearchMenuItem;
	/**
	 * Set by initializeControls; openDrawer, closeDrawer and configureNavigationMenu dereference
	 * it without a check, so initializeControls must run first.
	 */
	private DrawerLayout mMenuDrawerLayout;
	/**
	 * Replaced on every configureNavigationMenu call; getMenuDrawerItem reads it for every
	 * position lookup, so those lookups need configureNavigationMenu to have run.
	 */
	private IMenuDrawerFragment mMenuDrawerFragment;
	/**
	 * Stays null until configureNavigationMenu creates it, and is rebuilt on each call there.
	 */
	private ActionBarDrawerToggle mMenuDrawerToggle;
	/**
	 * The drawer child view passed to open, close and isDrawerOpen, and whose width setDrawerWidth
	 * changes.
	 */
	private View mMenuFrameContainer;
	private View mContentView;
	/**
	 * Holds the action bar state captured when the drawer opens. A value of 0 and null mean there
	 * is nothing to restore, which closeDrawer(true) forces.
	 */
	private int mSaveActionBarDisplayOptions;
	private View mSaveActionBarCustomView;
	/**
	 * Custom hint text. When it is null, customizeSearchHint restyles the search view's existing
	 * hint instead.
	 */
	private String mSearchHint;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState, final boolean isSubclassStart) {
		
		super.onCreate(savedInstanceState, isSubclassStart);
		
		// Any failure inside the verbose log call is swallowed so logging can never interrupt the
		// method. The same guard wraps every log call in this class.
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// allow all operations on the main thread
        final StrictMode.ThreadPolicy myPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // A thread policy is per thread; set from onCreate, it lifts StrictMode checks on the main
        // thread for the rest of the process.
        StrictMode.setThreadPolicy(myPolicy);
        
	}
	
	/**
	 * Uses findViewById, so it must run after the activity's layout has been set.
	 */
	protected void initializeControls() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		mMenuDrawerLayout = (DrawerLayout) findViewById(R.id.menu_drawer_layout);
		// The container is found inside the drawer layout, and it is the view the DrawerLayout
		// treats as its drawer.
		mMenuFrameContainer = mMenuDrawerLayout.findViewById(R.id.frame_menu_drawer_container);
		
	}
	
	/**
	 * Returns its argument unchanged, so the call can wrap the view passed to setContentView in
	 * one expression.
	 */
	protected View saveContentView(final View aContentView) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		mContentView = aContentView;
		
		return aContentView;
		
	}
	
	public void restoreContentView() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Reinstates whatever view saveContentView last stored.
		setContentView(mContentView);
		
	}
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		 // Sync the toggle state after onRestoreInstanceState() has occurred
		if (mMenuDrawerToggle != null) {
		    // The check covers activities that have not called configureNavigationMenu yet, since
		    // the toggle is only created there.
		    mMenuDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
	    // Pass any configuration change to the drawer toggles
	    mMenuDrawerToggle.onConfigurationChanged(newConfig);
	    
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Runs again each time invalidateOptionsMenu is called, including on drawer open and close
		// and at the end of configureNavigationMenu, so search is rebuilt or torn down from the
		// current flag each time.
		getMenuInflater().inflate(R.menu.options, menu);
		
		if(isSearchSupported() == true) {
			initializeSearchAction(menu);
		} else {
			deinitializeSearchAction();
		}
		
		return true;
		
	}
	
	private void deinitializeSearchAction() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Focus is cleared before the fields are nulled, because dismissSearchKeyboard does
		// nothing once mSearchView is null.
		dismissSearchKeyboard();
		
		mSearchView = null;
		mSearchMenuItem = null;
		mSearchHint = null;
		
	}
	
	private void initializeSearchAction(Menu menu) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
        // Assumes R.menu.options holds an action_search item whose action view is a SearchView.
        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchMenuItem.getActionView();
        // Connects the view to the searchable configuration declared for this activity's
        // component, fetched from SearchManager.
        mSearchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        // Shows the field expanded and, with no submit button, the query text reaches the activity
        // only through the text listener.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        
        // Styling failures are logged as warnings and do not stop the listener from being
        // attached. An example is getIdentifier returning 0 for a missing internal id, so that
        // findViewById yields null.
        try {
        	customizeSearchHint();
        	customizeSearchHintColor();
        	customizeSearchPlate();
        	customizeSearchCloseIcon();
        } catch (Exception e) {
    		try {
    			General.Log.w(e.getMessage());
    		} catch(Exception iEx) {}
        }
        
        // The listener is attached last, after styling.
        listenForQueryTextChanges(true);
        
        
	}
	
	/**
	 * The hint is applied only inside initializeSearchAction, so it must be set before the options
	 * menu is created or invalidated to show.
	 */
	protected void setSearchHint(final String aSearchHint) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		mSearchHint = aSearchHint;
		
	}
	
	protected void customizeSearchHint() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Below API 16 the hint keeps its default text and typeface.
		if(Build.VERSION.SDK_INT >= 16) {
			
	        final SpannableStringBuilder ssb = new SpannableStringBuilder();
	        ssb.append(mSearchHint != null ? mSearchHint : mSearchView.getQueryHint());
	        // The span covers the whole hint, for example 0 to 6 for a six-character hint, and
	        // uses the app typeface from LocalModel. EXCLUSIVE_EXCLUSIVE keeps text inserted at
	        // either edge outside the span.
	        ssb.setSpan(new CustomTypefaceSpan(this, LocalModel.getTypeface()), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        mSearchView.setQueryHint(ssb);
	        
		}
		
	}
	
	private void customizeSearchHintColor() {
					
		try {
			General.Log.v();
		} catch (Exception e) {}
		
        // The platform's inner search text field has no public getter, so it is found by its full
        // resource name; with the "package:type/name" form, the type and package arguments can be
        // null.
        final EditText iSearchEditText = (EditText) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        iSearchEditText.setHintTextColor(getResources().getColor(R.color.color_dark_gray));
		
	}
	
	private void customizeSearchPlate() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
        // Looks up the platform search plate the same way and sets the color_white colour resource
        // as its background.
        final View iSearchPlateView = mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
        iSearchPlateView.setBackgroundResource(R.color.color_white);
		
	}
	
	private void customizeSearchCloseIcon() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
	
		
	}
	
	protected boolean isSearchSupported() {
		
		try {
			General.Log.v(String.valueOf(mSearchSupported));
		} catch (Exception e) {}
		
		return mSearchSupported;
		
	}
	protected void setSearchSupported(final boolean searchSupported) {
		
		try {
			General.Log.v(String.valueOf(searchSupported));
		} catch (Exception e) {}
		
		mSearchSupported = searchSupported;
		
	}
	
	private void listenForQueryTextChanges(final boolean listen) {
		
		try {
			General.Log.v(String.valueOf(listen));
		} catch (Exception e) {}
		
		// Does nothing when search is not initialized, so callers need no null check of their own.
		if(mSearchView != null) {
			
			if(listen) {
				mSearchView.setOnQueryTextListener(this);
			} else {
				mSearchView.setOnQueryTextListener(null);
			}
			
		}
		
	}
	
	public void dismissSearchKeyboard() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		if(mSearchView != null) {
			// Clearing focus takes the focus away from the query field, and the view is then
			// marked not focusable.
			mSearchView.clearFocus();
			mSearchView.setFocusable(false);
		}
		
	}
	
	public String clearSearchQuery(boolean silently) {
		
		try {
			General.Log.v(String.format("Silently: %s", String.valueOf(silently)));
		} catch (Exception e) {}
		
		// Clearing is a query set to the empty string, with the same silent option.
		return setSearchQuery("", silently);
		
	}
	
	public String setSearchQuery(final String text, boolean silently) {
		
		try {
			General.Log.v(String.format("Query: \"%s\" Silently: %s", text, String.valueOf(silently)));
		} catch (Exception e) {}

		if(mSearchView != null) {
			// In silent mode the listener is removed around setQuery so this programmatic change
			// does not reach onQueryTextChange; it is then attached again. Passing false to
			// setQuery never submits.
			if(silently) {
				listenForQueryTextChanges(false);
			}
			mSearchView.setQuery(text, false);
			if(silently) {
				listenForQueryTextChanges(true);
			}
		}
		
		// The text is echoed back even when no search view exists; a null text comes back as the
		// string "null".
		return String.valueOf(text);
		
	}
	
	public boolean isDrawerOpen() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Reports false before initializeControls has bound the layout and container.
		return 	mMenuDrawerLayout != null && mMenuFrameContainer != null ? 
					mMenuDrawerLayout.isDrawerOpen(mMenuFrameContainer) : false;
		
	}
	
	public void openDrawer() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		mMenuDrawerLayout.openDrawer(mMenuFrameContainer);
		
	}
	
	public void closeDrawer(final boolean initialize) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Zeroing the saved state makes the onDrawerClosed fired by this close skip restoring the
		// action bar.
		if(initialize) {
			mSaveActionBarDisplayOptions = 0;
			mSaveActionBarCustomView = null;
		}
			
		mMenuDrawerLayout.closeDrawer(mMenuFrameContainer);
		
	}
	
	public void setDrawerIndicatorEnabled(final boolean enabled) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Needs configureNavigationMenu to have created the toggle.
		mMenuDrawerToggle.setDrawerIndicatorEnabled(enabled);
		
	}
	
	protected void setDrawerWidth(final boolean fullScreen) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
	
		if(mMenuFrameContainer != null) {
	
	        // get the size of the display and use it to set the drawer width
	        Point size = new Point();
	        getWindowManager().getDefaultDisplay().getSize(size);
	        int screenWidth = size.x;
			// Width in pixels, for example screenWidth 1080: full screen gives 1080, otherwise
			// 1080 - 360 = 720. With integer division a width of 1000 gives 1000 - 333 = 667.
			if (fullScreen) {
		        ((ViewGroup.MarginLayoutParams) mMenuFrameContainer.getLayoutParams()).width = screenWidth;
			}else{
				((ViewGroup.MarginLayoutParams) mMenuFrameContainer.getLayoutParams()).width = screenWidth - (screenWidth/3);
			}
		}
        
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		
        // Every item goes to the toggle, which reports true only for the home/drawer indicator it
        // handles, so other items return false unless a subclass overrides this.
        return mMenuDrawerToggle.onOptionsItemSelected(menuItem);
        
	}
	
	private MenuDrawerItem getMenuDrawerItem(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Returns whatever the drawer fragment gives for the position; the callers below map a
		// null item to -1, null or false.
		return mMenuDrawerFragment.getMenuDrawerItem(position);
		
	}
	
	protected int getActionId(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

		MenuDrawerItem iMenuDrawerItem = getMenuDrawerItem(position);
		// -1 means no drawer item at that position.
		return iMenuDrawerItem != null ? iMenuDrawerItem.getActionId() : -1;
		
	}
	
	protected String getTitle(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

		MenuDrawerItem iMenuDrawerItem = getMenuDrawerItem(position);
		return iMenuDrawerItem != null ? iMenuDrawerItem.getTitle() : null;
		
	}
	
	private boolean getIsType(final int position, final String value) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		boolean iIsType = false;
		
		MenuDrawerItem iMenuDrawerItem = getMenuDrawerItem(position);
		if(iMenuDrawerItem != null) {
			// Exact, case-sensitive match; an item with a null type never matches any type.
			iIsType = iMenuDrawerItem.getType() != null && iMenuDrawerItem.getType().equals(value) == true ? true : false;
		}
		
		return iIsType;
		
	}
	
	protected boolean getIsTypeApplicationPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsType(position, "application_page");
		
	}
	
	protected boolean getIsTypeInAppSite(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsType(position, "in_app_site");
		
	}
	
	protected boolean getIsTypeEmail(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsType(position, "email");
		
	}
	
	protected boolean getIsTypeExternalSite(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Two type strings count as an external site, so either "external_site" or "os_app_site"
		// returns true.
		return getIsType(position, "external_site") || getIsType(position, "os_app_site");
		
	}
	
	protected boolean getIsTypeInternalSite(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsType(position, "internal_site");
		
	}
	
	protected boolean getIsTypePhone(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsType(position, "phone");
		
	}
	
	protected boolean getIsTypeRSS(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsType(position, "rss_feed");
		
	}
	
	protected boolean getIsTypeSMS(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsType(position, "sms");
		
	}
	
	private boolean getIsResource(final int position, final String value) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		boolean iIsResource = false;
		
		MenuDrawerItem iMenuDrawerItem = getMenuDrawerItem(position);
		if(iMenuDrawerItem != null) {
			// Same exact match as getIsType, applied to the item's resource path.
			iIsResource = iMenuDrawerItem.getResourcePath() != null && iMenuDrawerItem.getResourcePath().equals(value) == true ? true : false;
		}
		
		return iIsResource;
		
	}
	
	/*
	 * Applications Scope
	 */
	
	protected boolean getIsResourceApplicationFacebook(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Paths carry a scope prefix, so "application:facebook_url" and "feed:facebook_url" are
		// different and each check matches only its own scope.
		return getIsResource(position, "application:facebook_url");
		
	}
	
	protected boolean getIsResourceApplicationTwitter(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "application:twitter_url");
		
	}
	
	protected boolean getIsResourceApplicationContactEmail(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "application:contact_email");
		
	}
	
	protected boolean getIsResourceApplicationSupportEmail(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "application:support_email");
		
	}
	
	/*
	 * Pages Scope
	 */
	
	protected boolean getIsResourceDebugPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// An item has a single resource path and these strings all differ, so at most one of the
		// page checks can be true for a position.
		return getIsResource(position, "page:debug");
		
	}
	
	protected boolean getIsResourcePortalPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:portal");
		
	}

	protected boolean getIsResourceTalkBackPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:talkback");
		
	}
	
	protected boolean getIsResourceAccountSettingsPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:account_settings");
		
	}
	
	protected boolean getIsResourceAlarmClockPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:alarm_clock");
		
	}
	
	protected boolean getIsResourceArtistFeedPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:artist_feed");
		
	}
	
	protected boolean getIsResourceClipListPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:clip_list");
		
	}
	
	protected boolean getIsResourceLocationPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:location");
		
	}
	
	protected boolean getIsResourceOnAirSchedule(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:on_air_schedule");
		
	}
		
	protected boolean getIsResourceFavoriteOnPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:favorite_on");
		
	}
	
	protected boolean getIsResourceFavoriteOffPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:favorite_off");
		
	}
	
	protected boolean getIsResourcePodcastsPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:podcasts");
		
	}
	
	protected boolean getIsResourcePrivacyPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:privacy_policy");
		
	}
	
	protected boolean getIsResourceNielsenMeasurementPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:nielsen_measurement");
		
	}
	
	protected boolean getIsResourceQuantcastPage(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "page:quantcast");
		
	}
	
	/*
	 * Feeds Scope
	 */
	
	protected boolean getIsResourceFeedWebsite(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// Feed-scope checks work like the application ones, but with the "feed:" prefix.
		return getIsResource(position, "feed:website_url");
		
	}
	
	protected boolean getIsResourceFeedFacebook(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "feed:facebook_url");
		
	}
	
	protected boolean getIsResourceFeedContactEmail(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "feed:contact_email");
		
	}
	
	protected boolean getIsResourceFeedSupportEmail(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "feed:support_email");
		
	}
	
	protected boolean getIsResourceFeedTwitter(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		return getIsResource(position, "feed:twitter_url");
		
	}
	
	protected String getResourceValue(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

		MenuDrawerItem iMenuDrawerItem = getMenuDrawerItem(position);
		// The value stored with the item's resource path, such as the target a resource check
		// refers to; null when no item exists.
		return iMenuDrawerItem != null ? iMenuDrawerItem.getResourceValue() : null;
	
	}
	
	protected String getLocalyticsEvent(final int position) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

		MenuDrawerItem iMenuDrawerItem = getMenuDrawerItem(position);
		// The analytics event name stored on the item, or null when there is no item.
		return iMenuDrawerItem != null ? iMenuDrawerItem.getLocalyticsEvent() : null;
	
	}
	
	public void configureNavigationMenu(final ArrayList<MenuDrawerItem> menuDrawerItems) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

        // The title is the current station name from LibraryFragment, the icon is the plain one
        // and the footer is on. The overload chain sets fullScreen to true, so this gives the grid
        // drawer.
        configureNavigationMenu(menuDrawerItems, LibraryFragment.resolveCurrentStationName(), false, true);
		
	}

	public void configureNavigationMenu(final ArrayList<MenuDrawerItem> menuDrawerItems, boolean useFooter) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

        configureNavigationMenu(menuDrawerItems, LibraryFragment.resolveCurrentStationName(), false, useFooter);
		
	}
		
	public void configureNavigationMenu(final ArrayList<MenuDrawerItem> menuDrawerItems, String aTitle, final boolean useColorIcon, boolean useFooter) {
		// fullScreen defaults to true, so every shorter overload ends up with the full-width grid
		// drawer.
		configureNavigationMenu(menuDrawerItems,aTitle,useColorIcon,useFooter, true);
	}
	public void configureNavigationMenu(final ArrayList<MenuDrawerItem> menuDrawerItems, String aTitle, final boolean useColorIcon, boolean useFooter, boolean fullScreen) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
        // The width is set before the fragment is swapped in, so the new fragment is laid out at
        // the new width.
        setDrawerWidth(fullScreen);
        
        Bundle iArgs = new Bundle();
        // A null or empty title puts no "title" key in the arguments.
        if(aTitle != null && aTitle.length() > 0) {
        	iArgs.putString("title", aTitle);
        }
        // Full screen uses the grid fragment with a transparent scrim; otherwise the list fragment
        // is used with the parsed scrim colour. Both replace the container's fragment without
        // adding a back stack entry.
        if (fullScreen) {
       	mMenuDrawerLayout.setScrimColor(Color.TRANSPARENT);
        	mMenuDrawerFragment = MenuDrawerGridFragment.create(iArgs);
        	replaceFragmentInBackStack(R.id.frame_menu_drawer_container, (Fragment)mMenuDrawerFragment);
        }else{
        	mMenuDrawerLayout.setScrimColor(Color.parseColor("#99000000"));
        	mMenuDrawerFragment = MenuDrawerListFragment.create(iArgs);
        	replaceFragmentInBackStack(R.id.frame_menu_drawer_container, (Fragment)mMenuDrawerFragment);

        }
        
        // commit() is asynchronous, so the new fragment may not be attached yet when this method
        // returns; the items go to it 100 ms later on a Handler of the current thread's looper.
        // The footer is customized only for a non-empty list, and the run reads whichever fragment
        // the field holds at that time.
        new Handler().postDelayed(new Runnable() {

        	@Override
        	public void run() {
        		
        		if(menuDrawerItems.size() > 0) {
        			mMenuDrawerFragment.customizeMenuDrawerFooter(useFooter);
        		}
        		
        		mMenuDrawerFragment.setMenuDrawerItems(menuDrawerItems);
        		
        		
        	}
        }, 100);
        
        // With zero items the drawer is locked closed and the indicator is hidden, so it cannot be
        // swiped or tapped open.
        mMenuDrawerLayout.setDrawerLockMode(menuDrawerItems.size() > 0 ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        boolean iDrawerIndicatorEnabled = menuDrawerItems.size() > 0 ? true : false;
        // The choice between the two drawer indicator drawables rests only on useColorIcon.
        int iModeIcon = useColorIcon ? R.drawable.drawer_artist : R.drawable.drawer;
        
        // ... and add our custom toggle using our fancy drawable
        mMenuDrawerToggle = new ActionBarDrawerToggle(this, 
        		mMenuDrawerLayout,
        		iModeIcon,
        		R.string.app_name,
        		R.string.app_name) {
        	
        	/*
             * Called when drawer is closed. Restores the saved action bar
             * display options and custom view.
             */
            public void onDrawerClosed(final View view) {
            	
            	super.onDrawerClosed(view);
            	
        		try {
        			General.Log.v();
        		} catch (Exception e) {}
                
            	// 0 means nothing was saved, so the current display options are left alone.
            	if(mSaveActionBarDisplayOptions > 0) {
                	getActionBar().setDisplayOptions(mSaveActionBarDisplayOptions);
            	}
            	
            	if(mSaveActionBarCustomView != null) {
            		getActionBar().setCustomView(mSaveActionBarCustomView);
            	}

            	onMenuDrawerClosed();
            	
                // The options menu is rebuilt, so onCreateOptionsMenu reapplies the search setup
                // after the drawer closes.
                invalidateOptionsMenu();
                
            }

            /*
             * Called when a drawer is opened. Saves the current action bar
             * display options and custom view.
             */
            public void onDrawerOpened(final View drawerView) {

            	super.onDrawerOpened(drawerView);
            	
        		try {
        			General.Log.v();
        		} catch (Exception e) {}
                
        		// The state is saved before onMenuDrawerOpened, so closing restores the bar as it
        		// was before the drawer opened, even if the subclass changes it.
        		mSaveActionBarDisplayOptions = getActionBar().getDisplayOptions();
        		mSaveActionBarCustomView = getActionBar().getCustomView();
        		
            	onMenuDrawerOpened();
        		
                invalidateOptionsMenu();
                
            }

        };
        mMenuDrawerLayout.setDrawerListener(mMenuDrawerToggle);
        
        // show the drawer indicator only when there are menu items
		setDrawerIndicatorEnabled(iDrawerIndicatorEnabled);

        // Syncs the indicator with the drawer's current open or closed state.
        mMenuDrawerToggle.syncState();
        
        invalidateOptionsMenu();
        
	}
	
	public static void trimSharedPhotoCache(final Context context) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

        // Deletes the whole directory, itself included, not only its contents; a missing directory
        // or a plain file is left alone.
        File dir = LocalModel.getSharedPhotoCacheDirectory(context);
        if (dir != null && dir.isDirectory()) {
            deleteDir(dir);
        }
        
	}

	public static void trimSharedVideoCache(final Context context) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

        File dir = LocalModel.getSharedVideoCacheDirectory(context);
        if (dir != null && dir.isDirectory()) {
            deleteDir(dir);
        }
        
	}
	
	public static void trimSharedAudioCache(final Context context) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

        File dir = LocalModel.getSharedAudioCacheDirectory(context);
        if (dir != null && dir.isDirectory()) {
            deleteDir(dir);
        }
        
	}
	
	public static void trimSharedCache(final Context context) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

		// The shared web cache directory is removed the same way.
		File dir = LocalModel.getSharedWebCacheDirectory(context);
        if (dir != null && dir.isDirectory()) {
            deleteDir(dir);
        }
        
	}
	
	public static void trimPrivateCache(final Context context) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

		// The private web cache directory is removed the same way.
		File dir = LocalModel.getPrivateWebCacheDirectory(context);
        if (dir != null && dir.isDirectory()) {
            deleteDir(dir);
        }
        
	}
	
	/**
	 * Deletes depth first: for a directory holding a/b.txt it deletes b.txt, then a, then the
	 * directory itself. It stops at the first failed deletion and returns false, leaving later
	 * entries in place; the trim callers ignore the result.
	 */
	private static boolean deleteDir(final File dir) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
	}
	
	public Fragment getFragmentById(final int id) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
	    // Looks up the fragment in the support fragment manager and returns null when no fragment
	    // is attached to that container id.
	    return getSupportFragmentManager().findFragmentById(id);
	    
	}
	
	protected IBaseFragment getCurrentFragment() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// The fragment in frame_container must implement IBaseFragment; null is returned when the
		// container is empty.
		return (IBaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
		
	}
	
	protected void clearFragmentBackStack() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		// A null target pops every entry, FeedFragment included.
		clearFragmentBackStack(null);
		
	}
	
	protected boolean clearFragmentBackStack(final String upToFragmentClassName) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		try {
		
			// With a target, the whole stack is searched first; if no entry bears that name,
			// nothing is popped and false is returned.
			if(upToFragmentClassName != null) {
				boolean iInBackstackPushed = false;
				for(int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
					String className = getSupportFragmentManager().getBackStackEntryAt(i).getName();
					if(upToFragmentClassName.equals(className)) {
						iInBackstackPushed = true;
						break;
					}
				}
				if(iInBackstackPushed == false) {
					return false;
				}
			}

			// Walks from the top of the stack down. For a stack Feed, A, B, C with target "B",
			// only C is popped. With target "A", C and B are popped. With the stack A, Feed, B and
			// target "A", the walk stops at Feed after popping B.
			for(int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
				
				// when a target is given, stop at the feed fragment or the target fragment
				if(upToFragmentClassName != null && 
						(getSupportFragmentManager().getBackStackEntryAt(i).getName().equals(FeedFragment.class.getName()) ||
						upToFragmentClassName.equals(getSupportFragmentManager().getBackStackEntryAt(i).getName()))) {
					break;
				}

				// Works because addToFragmentBackStack uses the class name both as the entry name
				// and as the fragment tag; each fragment is told onDisable before its entry is
				// popped.
				IBaseFragment iCurrentFragment = (IBaseFragment) getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(i).getName());
				iCurrentFragment.onDisable();
				// The pop is immediate and inclusive, so the count drops before the next pass and
				// index i - 1 is the new top.
				getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
			}
			
		} catch(Exception e) {
			
			try {
				General.Log.w(e.getMessage());
			} catch (Exception iEx) {}
			
		}
		
		return true;
		
	}
	
	
	protected void addToFragmentBackStack(final Fragment fragment, final boolean useAnimation) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		try {
			
	        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	        if(useAnimation) {
	        	// The four animations are for enter, exit, pop enter and pop exit.
	        	fragmentTransaction.setCustomAnimations(R.anim.slide_in_right_anim, R.anim.slide_out_left_anim, R.anim.fade_in_anim, R.anim.fade_out_anim);
	        }
	        // add() keeps the previous fragment in the container beneath this one. Two instances
	        // of the same class share the same tag and back stack name.
	        fragmentTransaction.add(R.id.frame_container, fragment, fragment.getClass().getName());
	        fragmentTransaction.addToBackStack(fragment.getClass().getName());
	        // The commit is asynchronous; executePendingTransactions runs it at once when a caller
	        // needs the fragment immediately.
	        fragmentTransaction.commit();
	        
		} catch(Exception e) {
			
			try {
				General.Log.w(e.getMessage());
			} catch (Exception iEx) {}
			
		}
		
	}
	
	
	protected void replaceFragmentInBackStack(final int containerViewId, final Fragment fragment) {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
		try {
			
	        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	        // Replaces whatever fragment is in the container, tagged by class name, with no back
	        // stack entry, so Back does not undo it.
	        fragmentTransaction.replace(containerViewId, fragment, fragment.getClass().getName());
	        fragmentTransaction.commit();
	        
		} catch(Exception e) {
			
			try {
				General.Log.w(e.getMessage());
			} catch (Exception iEx) {}
			
		}
		
	}
	
	protected void executePendingTransactions() {
		
		try {
			General.Log.v();
		} catch (Exception e) {}
		
        // Runs all committed but pending transactions synchronously; like other fragment manager
        // work it belongs on the main thread.
        getSupportFragmentManager().executePendingTransactions();
        
	}
	
}
