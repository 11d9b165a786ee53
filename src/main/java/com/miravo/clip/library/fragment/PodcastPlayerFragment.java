/*
 * Drives the on-screen controls for a podcast played by the main activity's audio service.
 * onCreateView inflates the layout, binds the seek bar and two labels, and blanks them. After that
 * the service pushes state in through the IPodcastPlayerFragment callbacks: progress text and bar
 * values, and pause or resume events that swap the thumb icon and flip mPodcastPaused. Touches on
 * the seek bar go the other way, as pause, resume or seek requests to the activity. A tap only
 * sends a request; mPodcastPaused changes only when the matching callback arrives.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IPodcastPlayerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Calendar;

public class PodcastPlayerFragment extends BaseFragment implements IPodcastPlayerFragment, View.OnTouchListener {

  private SeekBar  mPodcastSeekBar;
  private TextView mPodcastPositionText;
  private TextView mPodcastDurationText;
  private View     mPodcastFragmentView;

  /**
   * Wall-clock time of the last ACTION_DOWN on the seek bar, used to measure how long the press
   * lasted.
   */
  private long     startClickTime;
  /**
   * Touch coordinates in view-relative pixels: x1/y1 at ACTION_DOWN, x2/y2 at ACTION_UP, and dx/dy
   * the displacement between them.
   */
  private float    x1;
  private float    x2;
  private float    y1;
  private float    y2;
  private float    dx;
  private float    dy;
  private boolean  mPodcastPaused = false;

  /**
   * Milliseconds a press may last and still count as a tap rather than a seek.
   */
  private final int MAX_CLICK_DURATION = 400;
  /**
   * Pixels the finger may move on each axis and still count as a tap.
   */
  private final int MAX_CLICK_DISTANCE = 5;

  public static PodcastPlayerFragment create( Bundle arguments ) {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    final PodcastPlayerFragment FRAGMENT = new PodcastPlayerFragment();
    FRAGMENT.setArguments( arguments );
    return FRAGMENT;
  }

  public PodcastPlayerFragment() {
    super();
  }

  @Override
  public View onCreateView( LayoutInflater INFLATER, ViewGroup CONTAINER, Bundle SAVED_INSTANCE_STATE ) {
    super.onCreateView( INFLATER, CONTAINER, SAVED_INSTANCE_STATE );
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    // initializeControls must run before initializeState, because initializeState writes to the
    // views it binds.
    mPodcastFragmentView = INFLATER.inflate( R.layout.podcast_player_fragment, CONTAINER, false );
    initializeControls();
    initializeState();
    return mPodcastFragmentView;
  }

  @Override
  public void onEnable() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
  }

  @Override
  public void onDisable() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
  }

  @Override
  public boolean onBackPressed( boolean FORCED ) {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    // Playback is stopped before the base class handles the back press.
    getMainActivity().stopPodcast();
    return super.onBackPressed( FORCED );
  }

  @Override
  protected void onAppPreferencesChanged( String PREFERENCE_CODE, String VALUE_CODE ) {}

  @Override
  protected void onNetworkAvailable() {}

  @Override
  protected void onNetworkUnvailable() {}

  @Override
  protected void configureNavigationMenu() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    final ArrayList<MenuDrawerItem> MENU_ITEM_ARRAY = new ArrayList<MenuDrawerItem>();
    // An empty list leaves this screen with no navigation drawer entries.
    getMainActivity().configureNavigationMenu( MENU_ITEM_ARRAY );
  }

  private void initializeControls() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    mPodcastPositionText = (TextView) mPodcastFragmentView.findViewById( R.id.podcast_position_text );
    mPodcastSeekBar = (SeekBar) mPodcastFragmentView.findViewById( R.id.podcast_seek_bar );
    mPodcastSeekBar.setOnTouchListener( this );
    // Progress is on a 0–100 scale, so the CURRENT and SECONDARY values from the service are read
    // as percentages of this range.
    mPodcastSeekBar.setMax( 100 );
    mPodcastDurationText = (TextView) mPodcastFragmentView.findViewById( R.id.podcast_duration_text );
  }

  private void initializeState() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    mPodcastPositionText.setText( new String() );
    mPodcastSeekBar.setProgress( 0 );
    mPodcastSeekBar.setSecondaryProgress( 0 );
    mPodcastDurationText.setText( new String() );
  }

  // OnTouchListener Implementation
  @Override
  public boolean onTouch( View VIEW, MotionEvent MOTION_EVENT ) {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    // Touches are ignored until the activity reports a started podcast. Returning false lets the
    // SeekBar process them itself.
    if( VIEW == mPodcastSeekBar && getMainActivity().isPodcastStarted() ) {
      switch( MOTION_EVENT.getAction() ) {
        case MotionEvent.ACTION_DOWN: {
          startClickTime = Calendar.getInstance().getTimeInMillis();
          x1 = MOTION_EVENT.getX();
          y1 = MOTION_EVENT.getY();
        }
          break;
        case MotionEvent.ACTION_UP: {
          // Example: a release 250 ms after the press with dx 3 and dy -2 is a tap. A release
          // after 250 ms with dx 40 is a seek.
          long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
          x2 = MOTION_EVENT.getX();
          y2 = MOTION_EVENT.getY();
          dx = x2 - x1;
          dy = y2 - y1;
          // A short tap toggles pause/resume; anything else is treated as a seek
          if( clickDuration < MAX_CLICK_DURATION && Math.abs( dx ) < MAX_CLICK_DISTANCE && Math.abs( dy ) < MAX_CLICK_DISTANCE ) {
            if( mPodcastPaused ) getMainActivity().resumeAudioService();
            else getMainActivity().pauseAudioService();
            // Consuming the release keeps the SeekBar from handling it as the end of a drag.
            return true;
          } else getMainActivity().seekAudioService( mPodcastSeekBar.getProgress() );
        }
          break;
        default:
          break;
      }
    }
    return false;
  }

  // IPodcastPlayerFragment Implementation
  @Override
  public void audioServicePaused() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    mPodcastPaused = true;
    final Drawable THUMB = getResources().getDrawable( R.drawable.ic_media_play );
    // The drawable needs explicit bounds at its intrinsic size before it becomes the thumb.
    THUMB.setBounds( new Rect( 0, 0, THUMB.getIntrinsicWidth(), THUMB.getIntrinsicHeight() ) );
    mPodcastSeekBar.setThumb( THUMB );
    mPodcastSeekBar.setThumbOffset( 15 );
  }

  @Override
  public void audioServiceResumed() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    mPodcastPaused = false;
    final Drawable THUMB = getResources().getDrawable( R.drawable.ic_media_pause );
    THUMB.setBounds( new Rect( 0, 0, THUMB.getIntrinsicWidth(), THUMB.getIntrinsicHeight() ) );
    mPodcastSeekBar.setThumb( THUMB );
    mPodcastSeekBar.setThumbOffset( 15 );
  }

  @Override
  public void audioServiceInitialized() {
    try {
      General.Log.v();
    } catch( Exception ExceptionLog ) {}
    // Clears the labels and zeroes both progress values, which is the only path that lowers
    // secondary progress.
    initializeState();
  }

  @Override
  public void audioServiceProgress( String TOTAL_SECONDS_PLAYED, String CURRENT, String SECONDARY, String TOTAL_DURATION ) {
    try {
      General.Log.v( String.format( "Position: %s Progress: %s Secondary Progress: %s Duration: %s", TOTAL_SECONDS_PLAYED, CURRENT, SECONDARY, TOTAL_DURATION ) );
    } catch( Exception ExceptionLog ) {}
    mPodcastPositionText.setText( TOTAL_SECONDS_PLAYED );
    // Integer.valueOf throws NumberFormatException on a non-numeric string, which would leave the
    // later updates undone.
    mPodcastSeekBar.setProgress( Integer.valueOf( CURRENT ) );
    // Secondary progress only grows. With 40 shown and 30 arriving, the bar stays at 40 until the
    // next reset.
    if( mPodcastSeekBar.getSecondaryProgress() < Integer.valueOf( SECONDARY ) ) mPodcastSeekBar.setSecondaryProgress( Integer.valueOf( SECONDARY ) );
    mPodcastDurationText.setText( TOTAL_DURATION );
  }
}
