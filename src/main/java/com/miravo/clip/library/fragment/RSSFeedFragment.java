/*
 * Shows a list of RSS entries for a title and URL passed as fragment arguments, and opens a tapped
 * entry's link outside the app. onCreateView builds the list, adapter, footer and click handler;
 * onViewCreated then calls onEnable. onEnable sets up the action bar, which binds the title view,
 * and then calls loadPayload, which writes the title and starts the fetch. The fetch reports back
 * through onRSS, which refills the adapter and hides the progress bar. The progress bar stays
 * visible from creation until either onRSS runs or loadPayload finds no URL.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.IRSSCallback;
import com.miravo.clip.library.adapter.RSSFeedViewAdapter;
import com.miravo.clip.library.utility.RSS;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.RSSFeedCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

public class RSSFeedFragment extends BaseFragment implements IRSSCallback {

  private View     mRSSFragmentView;
  private View     mRSSListView;

  private TextView mActionBarTitle;

  private ListView mRSSList;
  /**
   * Fetcher created on the first load that has a URL and reused by every later onEnable, with this
   * fragment as its callback.
   */
  private RSS      mRSS          = null;
  /**
   * Adapter name read from a string resource in initializeControls and passed to every fetch.
   */
  private String   mRSSClassName = null;
  private RSSFeedViewAdapter mRSSFeedListViewAdapter;

  private ProgressBar        mProgressBar;

  public static RSSFeedFragment create( Bundle arguments ) {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    final RSSFeedFragment FRAGMENT = new RSSFeedFragment();
    FRAGMENT.setArguments( arguments );
    return FRAGMENT;
  }

  public RSSFeedFragment() {
    super();
  }

  @Override
  public View onCreateView( LayoutInflater INFLATER, ViewGroup CONTAINER, Bundle SAVED_INSTANCE_STATE ) {
    super.onCreateView( INFLATER, CONTAINER, SAVED_INSTANCE_STATE );
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    mRSSFragmentView = INFLATER.inflate( R.layout.rss_feed_fragment, CONTAINER, false );
    initializeControls();
    initializeState();
    return mRSSFragmentView;
  }

  @Override
  public void onViewCreated( View FRAGMENT_VIEW, Bundle SAVED_INSTANCE_STATE ) {
    super.onViewCreated( FRAGMENT_VIEW, SAVED_INSTANCE_STATE );
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    // Runs the enable path once the view exists, so the first load happens without an outside
    // onEnable call.
    onEnable();
  }

  @Override
  public void onEnable() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    // This must come before loadPayload, which writes into the title view that configureActionBar
    // binds.
    configureActionBar();
    configureNavigationMenu();
    mRSSFeedListViewAdapter.notifyDataSetChanged();
    loadPayload();
  }

  private void loadPayload() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    final Bundle ARGUMENTS = getArguments();
    if( ARGUMENTS != null ) {
      final String RSS_TITLE = ARGUMENTS.getString( "title" );
      if( RSS_TITLE != null ) {
        mActionBarTitle.setText( RSS_TITLE );
        mActionBarTitle.setSelected( true );
      }
      final String RSS_URL = ARGUMENTS.getString( "url" );
      if( RSS_URL != null ) {
        mRSS = ( mRSS == null ) ? new RSS( this ) : mRSS;
        mRSS.fetchRSS( getActivity().getBaseContext(), mRSSClassName, RSS_URL );
        // Returning here keeps the progress bar visible until onRSS hides it.
        return;
      }
    }
    // Reached when there are no arguments or no "url" entry, so there is nothing to wait for.
    mProgressBar.setVisibility( View.INVISIBLE );
  }

  @Override
  public void onDisable() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
  }

  @Override
  protected void onAppPreferencesChanged( String PREFERENCE_CODE, String VALUE_CODE ) {}

  @Override
  protected void onNetworkAvailable() {}

  @Override
  protected void onNetworkUnvailable() {}

  @Override
  protected void configureActionBar() {
    super.configureActionBar();
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    // Show custom view, home as up and home
    getActionbar().setDisplayOptions( 22 );
    // Color.parseColor needs the resource string in a form such as "#RRGGBB", or it throws
    // IllegalArgumentException.
    getActionbar().setBackgroundDrawable( new ColorDrawable( Color.parseColor( getMainActivity().getResources().getString( R.color.color_white ) ) ) );
    getActionbar().setCustomView( R.layout.rss_action_bar );
    mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById( R.id.title );
    mActionBarTitle.setTypeface( LocalModel.getTypeface() );
    // The activity's other actions are all switched off while this screen is shown.
    getMainActivity().setClipListActionEnabled( false );
    getMainActivity().setSearchActionEnabled( false );
    getMainActivity().setOpenExternalActionEnabled( false );
    getMainActivity().setUpActionEnabled( false );
    getMainActivity().setOutputRadioToHeadphonesActionEnabled( false );
    getMainActivity().setOutputRadioToSpeakerActionEnabled( false );
  }

  @Override
  protected void configureNavigationMenu() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    final ArrayList<MenuDrawerItem> MENU_ITEM_ARRAY = new ArrayList<MenuDrawerItem>();
    getMainActivity().configureNavigationMenu( MENU_ITEM_ARRAY );
  }

  private void initializeControls() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    mRSSListView = mRSSFragmentView.findViewById( R.id.rss_list );
    mRSSFeedListViewAdapter = new RSSFeedViewAdapter( getMainActivity(), R.id.rsslist );
    // An invisible, fully transparent footer whose drawable pads the end of the list.
    final ImageView FOOTER_VIEW = new ImageView( getMainActivity() );
    FOOTER_VIEW.setBackgroundDrawable( getResources().getDrawable( R.drawable.empty_footer ) );
    FOOTER_VIEW.setAlpha( 0 );
    FOOTER_VIEW.setVisibility( View.INVISIBLE );
    mRSSList = (ListView) mRSSListView.findViewById( R.id.rsslist );
    mRSSList.setFooterDividersEnabled( false );
    // The footer is attached before setAdapter, the order older ListView versions require.
    mRSSList.addFooterView( FOOTER_VIEW );
    mRSSList.setDivider( new ColorDrawable( getResources().getColor( R.color.color_light_gray ) ) );
    mRSSList.setDividerHeight( 1 );
    mRSSList.setAdapter( mRSSFeedListViewAdapter );
    mProgressBar = (ProgressBar) mRSSFragmentView.findViewById( R.id.progress_bar );
    mRSSClassName = getActivity().getBaseContext().getResources().getString( R.string.rssAdapterName );
  }

  private void initializeState() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    mRSSList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick( AdapterView<?> PARENT, View VIEW, int POSITION, long IDENTIFIER ) {
        try {
          General.Log.v();
        } catch( Exception ExceptionLog ) {}
        try {
          // Tapping the footer passes an ImageView, so this cast throws and the catch below logs a
          // warning instead of opening anything.
          final RSSFeedCell RSS_CELL = (RSSFeedCell) VIEW;
          RSS_CELL.setSelected();
          if( RSS_CELL.isHapticFeedbackEnabled() ) RSS_CELL.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
          getMainActivity().openExternalURL( RSS_CELL.getURL() );
        } catch( Exception ExceptionLog ) {
          try {
            General.Log.w( ExceptionLog.getMessage() );
          } catch( Exception SecondaryExceptionLog ) {}
        }
      }
    } );
  }

  @Override
  // IRSSCallback Implementation
  public void onRSS( Vector<JSONObject> RSS_VECTOR ) {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    // Each result replaces the list rather than appending to it. A null or empty vector leaves the
    // list empty.
    mRSSFeedListViewAdapter.clear();
    if( RSS_VECTOR != null && RSS_VECTOR.size() > 0 ) {
      for( JSONObject RSS_BUNDLE : RSS_VECTOR )
        mRSSFeedListViewAdapter.add( RSS_BUNDLE );
    }
    mRSSFeedListViewAdapter.notifyDataSetChanged();
    // Hidden whether or not any entries arrived.
    mProgressBar.setVisibility( View.INVISIBLE );
  }
}
