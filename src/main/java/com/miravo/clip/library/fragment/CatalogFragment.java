/*
 * Shows a horizontal strip of album covers fetched from a catalog service, with a list of the
 * songs of whichever album sits in the middle of the strip. onViewCreated calls onEnable, which on
 * first use reads the station code from the arguments and requests the catalog. onCatalogResult
 * parses the reply into mAlbums, and processCatalog builds one cell per album between blank
 * padding cells. Taps, drags and flings on the strip go through pendingSelectionMade or
 * onCoverClicked to scrollTo, which centres the cover and has processAlbum refill the song
 * adapter. Scrolling the song list hides and restores the audio player bar. Song start and stop go
 * through the main activity, with a busy view that player-mode preference changes dismiss.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.adapter.CatalogViewAdapter;
import com.miravo.clip.library.json.model.CatalogSongJSONObject;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.CatalogSongCell;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.ICatalogModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.CatalogModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.SmartImageDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends BaseFragment implements ICatalogModelCallback
{
	/**
	 * Section label handed to clipStream in upper case when a catalog song starts.
	 */
	public static final String SECTION_GENERAL_FEED = "General Feed";
	
	/**
	 * The payload becomes the fragment arguments, which loadPayload later reads for a "station"
	 * code and songStarted passes on to the activity.
	 */
	public static CatalogFragment create(Bundle payload)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		CatalogFragment fragment = new CatalogFragment();
		fragment.setArguments(payload);
		
		return(fragment);
	}
	
	// Initialization complete
	private boolean mAlreadyEnabled = false;
	
	private View mCatalogFragmentView;
	private View mCatalogCoverFlowView;
	private HorizontalScrollView mScrollView;
	private GestureDetector mGestureDetector;
	private ViewGroup mCatalogView;
	private TextView mActionBarTitle;
	private TextView mAlbumName;
	private TextView mAlbumReleased;

	private ListView mSongListView;
	private CatalogViewAdapter mCatalogViewAdapter;
	
	/**
	 * Number of blank cells placed before and after the album cells in mCatalogView, so child
	 * index i holds album i - PADDING_OFFSET. startSong and isTrackAccessEnabled also subtract it
	 * from a song position before the adapter lookup, so callers pass positions one higher than
	 * the adapter index.
	 */
	private static final int PADDING_OFFSET = 1;
	/**
	 * The prior scroll values start at -1, so the first onScroll call compares against a position
	 * that cannot match.
	 */
	private int mPriorFirstVisibleItem = -1;	
	private int mPriorVisibleItemCount = -1;	
	private int mPriorTotalItemCount = -1;	

	/**
	 * Holds a pending cover selection; null means none is pending. Touches and cover taps clear
	 * it, so the delayed runnable skips its work.
	 */
	private Handler mScrollViewHandler = null;	
	/**
	 * Page index of the strip, with one page per measured width of the scroll view; flings step it
	 * by one.
	 */
	private int mActivePage = 0;	
	/**
	 * Album array from the last catalog reply; it stays null until onCatalogResult parses one.
	 */
	private JSONArray mAlbums = null;
	/**
	 * Child index last scrolled to. onCoverClicked compares against it so that tapping the current
	 * cover does nothing.
	 */
	private int mSavedLastIndex = -1;	
	private Bitmap defaultBitmap = null;
	/**
	 * Timer for bringing back the player bar. The flag below is true only while the bar is hidden
	 * by song-list scrolling.
	 */
	private Handler mAutomaticPlayBarHandler = null;
	private boolean mAudioBarAutomaticallyHidden = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}

		// Inflated without attaching; the fragment host attaches the returned view.
		mCatalogFragmentView = inflater.inflate(R.layout.catalog_fragment, container, false);
		
		// Controls must be looked up first, because initializeState uses mScrollView,
		// mSongListView and the adapter they create.
		initializeControls();
		initializeState();
		
		return(mCatalogFragmentView);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		onEnable();
	}
	
	@Override 
	public boolean onBackPressed(boolean systemCall)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// The busy view is hidden before the default back handling runs.
		BusyView.Hide();
		
		return(super.onBackPressed(systemCall));
	}

	@Override
	public void onEnable()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// The first enable loads the payload and fetches the catalog. Later enables only redraw
		// the existing rows, so returning to the fragment neither requests the catalog again nor
		// appends covers a second time.
		if (mAlreadyEnabled == false)
		{
			loadPayload();
			
			refreshCatalog();
			
			configureActionBar();
			configureNavigationMenu();
			
			mAlreadyEnabled = !mAlreadyEnabled;
		}
		else
		{
			mCatalogViewAdapter.notifyDataSetChanged();									
		}
		
		// Monitoring runs from every enable until onDisable. onAppPreferencesChanged relies on it
		// to hear player stop and done events.
		startMonitoringAppPreferences();
	}

	@Override
	public void onDisable()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		stopMonitoringAppPreferences();
	}

	@Override 
	public boolean canShowAudioPlayerBar()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// Clears the flag so the scroll handler treats the bar as not hidden by scrolling.
		mAudioBarAutomaticallyHidden = false;
		return(true);
	}
	
	private void loadPayload()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// A "station" argument replaces the feed station code that refreshCatalog sends with its
		// request.
		Bundle payload = getArguments();
		if (payload != null)
		{
			String initialStationCode = payload.getString("station");
			if (initialStationCode != null)
				LocalModel.setFeedStationCode(initialStationCode);
		}
	}
	
	private void initializeControls()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		initializeCoverFlow();
		initializeSongs();
	}

	private void initializeCoverFlow()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		mCatalogCoverFlowView = (View)mCatalogFragmentView.findViewById(R.id.cover_flow);
		mScrollView = (HorizontalScrollView)mCatalogCoverFlowView.findViewById(R.id.scroll);
		mCatalogView = (ViewGroup)mCatalogCoverFlowView.findViewById(R.id.catalog);
		mAlbumName = (TextView)mCatalogCoverFlowView.findViewById(R.id.name);
		mAlbumName.setTypeface(LocalModel.getTypefaceBold());
		mAlbumName.setSelected(true);
		// Name and release year stay invisible until processAlbum fills them for the first
		// selected album.
		mAlbumName.setVisibility(View.INVISIBLE);
		mAlbumReleased = (TextView)mCatalogCoverFlowView.findViewById(R.id.released);
		mAlbumReleased.setTypeface(LocalModel.getTypeface());
		mAlbumReleased.setVisibility(View.INVISIBLE);
	}
	
	private void initializeSongs()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		mCatalogViewAdapter = new CatalogViewAdapter(this.getActivity(), R.id.songs, this);
		
		// A transparent, invisible footer adds blank space after the last song row.
		ImageView footer = new ImageView(getMainActivity());
		footer.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
		footer.setAlpha(0);
		footer.setVisibility(View.INVISIBLE);
		
		mSongListView = (ListView)mCatalogFragmentView.findViewById(R.id.songs);
		mSongListView.addFooterView(footer);
		// The divider colour resource is read as a string and parsed into a colour.
		mSongListView.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_dark_gray))));
		mSongListView.setDividerHeight(1);
		mSongListView.setSmoothScrollbarEnabled(true);
		mSongListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				try
				{
					General.Log.v(String.format("Scroll State: %d", scrollState));
				}
				catch(Exception ex)
				{
				}
			}
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				try
				{
					General.Log.v(String.format("First Visible: %d Visible Count: %d Total Items: %d", firstVisibleItem, visibleItemCount, totalItemCount));
				}
				catch(Exception ex)
				{
				}
				
				// Bar handling only runs when the list is longer than the screen; a list that fits
				// entirely never hides the bar.
				if (visibleItemCount != totalItemCount)
				{
					// Scrolling up restores the bar, either because the first visible row fell
					// (prior 5, now 3) or because the same first row now shows fewer rows.
					if (mAudioBarAutomaticallyHidden == true && (mPriorFirstVisibleItem > firstVisibleItem || (mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount > visibleItemCount)))
					{
						restoreAudioPlayerBar();
						mAudioBarAutomaticallyHidden = false;
					}
					else if (mAudioBarAutomaticallyHidden == false && (mPriorFirstVisibleItem < firstVisibleItem || (mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount < visibleItemCount && mPriorVisibleItemCount != mPriorTotalItemCount)))
					{
						// Scrolling down hides the bar, either because the first visible row rose
						// (prior 3, now 5) or because more rows became visible. In the second case
						// the prior visible count must not already have equalled the prior total.
						hideAudioPlayerBar();
						mAudioBarAutomaticallyHidden = true;
					}
				}
				
				// Every scroll event restarts the redisplay timer while the bar is hidden, so the
				// bar comes back once scrolling pauses for the timer's 2.5 seconds.
				cancelRedisplayPlayerBar();	
				if (mAudioBarAutomaticallyHidden == true)
					automaticallyRedisplayPlayerBar();
				
				// Saved for comparison in the next onScroll call.
				mPriorFirstVisibleItem = firstVisibleItem;
				mPriorVisibleItemCount = visibleItemCount;
				mPriorTotalItemCount = totalItemCount;
			}
		});
	}
	
	private void initializeState()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		initializeCoverFlowState();
		initializeSongState();
	}
	
	private void initializeCoverFlowState()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// Placeholder cover, decoded at 150 by 150, shown by each album cell until its art
		// downloads.
		defaultBitmap = SmartImageDownloader.decodeSampledBitmapFromResource(getResources(), R.drawable.loading_music, 150, 150);
		mScrollView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				boolean result = false;
				
				try
				{
					General.Log.v(String.valueOf(event.getAction()));
				}
				catch(Exception ex)
				{
				}
				
				// A new touch drops any selection still waiting from an earlier gesture.
				if (mScrollViewHandler != null)
				{
					mScrollViewHandler.removeMessages(0);
					mScrollViewHandler = null;
				}
					
				// A fling recognised by ScrollGestureDetector has already moved one page;
				// selection is then scheduled straight away.
				if (mGestureDetector.onTouchEvent(event)) 
				{
					pendingSelectionMade(0);
					result = true;
				}
				else 
				{
					switch (event.getAction()) 
					{
						case MotionEvent.ACTION_UP:			
						case MotionEvent.ACTION_CANCEL:
							// Rounds the scroll offset to the nearest page. For example, with
							// width 300 and scrollX 400, (400 + 150) / 300 gives page 1.
							mActivePage = (view.getScrollX() + (view.getMeasuredWidth()/2))/view.getMeasuredWidth();
							pendingSelectionMade(0);
							result = true;
							break;
						default:
							break;
					}
				}
	
				return(result);
			}
		});
		// Assigned after the listener is registered; the listener only reads it once a touch
		// arrives.
		mGestureDetector = new GestureDetector(new ScrollGestureDetector());
	}
	
	private void initializeSongState()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		mSongListView.setAdapter(mCatalogViewAdapter);
	}
	
	/**
	 * Schedules a check that selects whichever album cell contains the horizontal centre of the
	 * visible strip, after the given delay.
	 */
	private void pendingSelectionMade(long delay)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		mScrollViewHandler = new Handler();
		mScrollViewHandler.postDelayed(new Runnable() 
		{ 
			public void run() 
			{ 
				try
				{
					General.Log.v();
				}
				catch(Exception ex)
				{
				}
				
				// A later touch or cover tap sets the field to null, which cancels this selection.
				if (mScrollViewHandler != null)
				{
					RelativeLayout album = null;
					mScrollViewHandler.removeMessages(0);
					mScrollViewHandler = null;
			
					int mScrollX = mScrollView.getScrollX();
					// Centre in content coordinates. With scrollX 600 and width 400 it is 800, so
					// a cell spanning 700 to 1000 matches.
					int mCentre = mScrollX+mScrollView.getWidth()/2;
			
					// Starts past the leading padding cells so that a blank cell is never chosen
					// at the front.
					for(int index=PADDING_OFFSET; index < mCatalogView.getChildCount(); index++)
					{
						album = (RelativeLayout)mCatalogView.getChildAt(index);
						
						int mLeft = album.getLeft();
						int mRight= album.getRight();
						if (mCentre >= mLeft && mCentre <= mRight)
						{
							onCoverClicked(index-PADDING_OFFSET, true);
							break;
						}
					}
				}
			} 
		}, delay);
	}
	
	private void onCoverClicked(int index, boolean onScroll)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// Converts the album index back to a child index. A tap on the cover already selected is
		// ignored. A scroll re-centres it even when it is already selected, pulling a drifted
		// strip back into place.
		if (index+1 != mSavedLastIndex)
			scrollTo(index+1);
		else if (onScroll == true)
			scrollTo(index+1);
	}
	
	private void scrollTo(final int position)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// The scroll runs 10 ms later, and mSavedLastIndex is only updated inside that runnable.
		new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					General.Log.v();
				}
				catch(Exception ex)
				{
				}
				
				mSavedLastIndex = position;	
				RelativeLayout album = null;
				int mLeft = 0;
				for(int index=PADDING_OFFSET; index < mCatalogView.getChildCount(); index++)
				{
					album = (RelativeLayout)mCatalogView.getChildAt(index);
					if (index == position)
					{
						mLeft = album.getLeft();
						// Left edge minus half the spare width puts the cell in the centre. For
						// example, left 900, strip 400 and cell 200 gives 900 - 100 = 800. If no
						// child has that index, the strip scrolls back to 0.
						int mScreen = (mScrollView.getWidth() - album.getWidth())/2;
						mLeft = mLeft - mScreen;
						break;
					}
				}
				mScrollView.smoothScrollTo(mLeft, 0);
			}
		}, 10);
		
		// Songs are loaded at once, before the delayed scroll. position - 1 turns the child index
		// back into an album index.
		processAlbum(position-1);
	}
	
	private void processAlbum(int index)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			// getJSONObject throws for an index that is out of range or not an object; the outer
			// catch then leaves the labels and songs as they were.
			JSONObject mAlbum = mAlbums.getJSONObject(index);
			if (mAlbum != null)
			{
				mAlbumName.setText(General.getText(mAlbum, "album_name"));
				mAlbumName.setVisibility(View.VISIBLE);

				// The release date is parsed as yyyy-MM-dd in UTC and reduced to its year, so
				// "2012-03-05" shows "2012". Text that fails to parse is shown unchanged.
				String dateString = General.getText(mAlbum, "album_release_date");
				try
				{
					SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd"); 
					outputFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 
					Date releaseDate = outputFormat.parse(dateString);
					Calendar calandar = Calendar.getInstance(outputFormat.getTimeZone());
					calandar.setTime(releaseDate);
					dateString = String.valueOf(calandar.get(Calendar.YEAR));
				}
				catch(ParseException ex)
				{
				}
				mAlbumReleased.setText(dateString);
				mAlbumReleased.setVisibility(View.VISIBLE);
       
		    	// Cleared first so that only the selected album's songs remain. If "chits" is
		    	// missing, getJSONArray throws and the list stays empty.
		    	mCatalogViewAdapter.clear();

				JSONArray mSongs = mAlbum.getJSONArray("chits");
				if (mSongs != null)
				{
					for (int childIndex=0; childIndex < mSongs.length(); childIndex++)
					{
						// A song entry that is not an object is skipped without dropping the rest.
						try
						{
							JSONObject mSong = mSongs.getJSONObject(childIndex);
							if (mSong != null)
					    		mCatalogViewAdapter.add(catalogSongJSONObject(mSong));
						}
				    	catch(JSONException ex)
				    	{
				    	}							
					}
				}
			}
		}
    	catch(JSONException ex)
    	{
    	}			
	}
	
	/**
	 * Copies a fixed set of song keys, each read as text through General.getText, into a new
	 * object for the adapter and for clipStream. If a put fails, a warning is logged and the
	 * partly filled object is still returned.
	 */
	private CatalogSongJSONObject catalogSongJSONObject(JSONObject mSong)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// extract song fields for external use...
		CatalogSongJSONObject newSong = new CatalogSongJSONObject();
		
	    try 
	    {	
	    	newSong.put("clip-id", General.getText(mSong, "clip-id"));
	    	newSong.put("lyrics_available", General.getText(mSong, "lyrics_available"));
	    	newSong.put("song_buy_url", General.getText(mSong, "song_buy_url"));
	    	newSong.put("playlist_id", General.getText(mSong, "playlist_id"));
	    	newSong.put("clip-type-text", General.getText(mSong, "clip-type-text"));
	    	newSong.put("inline-play-url", General.getText(mSong, "inline-play-url"));
	    	newSong.put("audio-segment-filename", General.getText(mSong, "audio-segment-filename"));
	    	newSong.put("thumbnail-image", General.getText(mSong, "thumbnail-image"));
	    	newSong.put("track_access_enabled", General.getText(mSong, "track_access_enabled"));
	    	newSong.put("clip-title", General.getText(mSong, "clip-title"));
	    	newSong.put("clip-subtitle", General.getText(mSong, "clip-subtitle"));
	    } 
	    catch(JSONException ex)
	    {
	    	try
			{
				General.Log.w(ex.getMessage());
			}
			catch(Exception exx)
			{
			}
	    }	    
	
	    return(newSong);  	    
	}
	    	 	
	/**
	 * A null album yields a padding cell: its thumbnail is hidden and shifted by a -225 left
	 * margin, and it has no click handler. A real album gets its art downloaded over defaultBitmap
	 * and a click handler that selects it.
	 */
	private View albumAsCell(JSONObject album)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		RelativeLayout cell;
		//for the initial and last view
		
		if (album == null)
		{
			cell = (RelativeLayout)LayoutInflater.from(getMainActivity()).inflate(R.layout.catalog_album, null);
			ImageView mIcon = (ImageView)cell.findViewById(R.id.thumbnail);
			((ViewGroup.MarginLayoutParams)mIcon.getLayoutParams()).setMargins(-225, 0, 0, 0);
			mIcon.setVisibility(View.INVISIBLE);
		}
		else
		{
			cell = (RelativeLayout)LayoutInflater.from(getMainActivity()).inflate(R.layout.catalog_album, null);
			ImageView mIcon = (ImageView)cell.findViewById(R.id.thumbnail);
			LocalModel.getSharedImageManager().download(General.getText(album, "album_art_url"), -1, -1, mIcon, defaultBitmap, null);
			cell.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A tap cancels any selection still pending from a drag, so only the tapped
					// cover is selected.
					if (mScrollViewHandler != null)
					{
						mScrollViewHandler.removeMessages(0);
						mScrollViewHandler = null;
					}
						
					mActivePage = (view.getScrollX() + (view.getMeasuredWidth()/2))/view.getMeasuredWidth();
			
					RelativeLayout album = null;
					// Finds the tapped cell among the album children. onScroll is false here, so
					// tapping the current cover changes nothing.
					for(int index=PADDING_OFFSET; index < mCatalogView.getChildCount(); index++)
					{
						album = (RelativeLayout)mCatalogView.getChildAt(index);
						if (album == view)
						{
							onCoverClicked(index-PADDING_OFFSET, false);
							break;
						}
					}
				}
			});
		}
		
		return(cell);
	}
	
	/**
	 * Leading padding is added only when the strip is empty, then one cell per album and the
	 * trailing padding. The first album is selected as soon as its cell is added; its centring
	 * runs 10 ms later, after the loop has added the rest.
	 */
	private void processCatalog()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		if (mAlbums != null)
		{
			//first of all. build the view
			if (mCatalogView.getChildCount()==0)
			{
				for (int index=0; index < PADDING_OFFSET; index++) 
					mCatalogView.addView(albumAsCell(null));
			}

			//now bind it to data
			for (int index=0; index < mAlbums.length(); index++)
			{
				try
				{
					JSONObject album = mAlbums.getJSONObject(index);
					// An entry that does not parse as an object gets no cell.
					if (album != null)
					{
						mCatalogView.addView(albumAsCell(album));
						if (index==0) 
							onCoverClicked(index, false);    
					}
				}
				catch (JSONException ex)
				{
				}
		    }

	    	// Padding
			for (int index=0; index < PADDING_OFFSET; index++) 
			{
				mCatalogView.addView(albumAsCell(null));
			}
		}
	}
	
	private void refreshCatalog()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// Without a network, onCatalogException is called directly; it only logs, so the strip
		// stays empty.
		if (LocalModel.isNetworkAvailable() == true)
			new CatalogModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileCatalogQuery)), LocalModel.getFeedStationCode());
		else
			onCatalogException(new Exception());
	}

	@Override
	public void onCatalogResult(String result)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// An unauthorized session signs out whatever the reply holds. Otherwise the reply must be
		// a top-level JSON array, and a parse failure is ignored.
		if (LocalModel.getAuthorized() == false)
			getMainActivity().signOut();
		else if (result != null)
		{
			try
			{
				mAlbums = new JSONArray(result);
				processCatalog();
			}
			catch (JSONException ex)
			{
			}
		}
	}
	    	
	@Override
	public void onCatalogException(Exception ex)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception exx)
		{
		}
	}

	/**
	 * started true plays the song and false stops playback. If another fragment is streaming, its
	 * stream is stopped, the bar is hidden and the song starts 1 s later. In that case the result
	 * comes from the streaming button, not from startSong.
	 */
	public boolean songClicked(final CatalogSongCell catalogSongCell, final String uniqueID, final String clipID, final String playlistID, final String audioType, final int position, boolean started)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		boolean result = false;

		if (started)
		{
			mAudioBarAutomaticallyHidden = false;
			if (getMainActivity().isFragmentStreaming() == true)
			{
				result = getMainActivity().onStreamingButtonPressed(true);
				hideAudioPlayerBar();

				new Handler().postDelayed(new Runnable()
				{ 
			        @Override 
			        public void run() 
			        {
						try
						{
							General.Log.d();
						}
						catch(Exception ex)
						{
						}
						
						startSong(catalogSongCell, uniqueID, clipID, playlistID, audioType, position);
			        }
				}, 1000L); 
			}
			else
			{
				result = startSong(catalogSongCell, uniqueID, clipID, playlistID, audioType, position);			
			}
		}
		else
		{
			result = stopSong();
		}
		
		return(result);
	}
	
	private boolean startSong(CatalogSongCell catalogSongCell, String uniqueID, String clipID, String playlistID, String audioType, final int position)
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// The activity decides whether the song may start; on false nothing else happens.
		boolean result = getMainActivity().prepareToStartPIN(this, catalogSongCell, uniqueID, clipID, playlistID, audioType);
		if (result == true)
		{
			// The busy view's dismiss listener redraws the song rows.
			BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
				
			// Catalog songs are not tied to a station, so clear all station codes.
			LocalModel.setFeedMenuStationCode(null);
			LocalModel.setPrimaryStreamingStationCode(null);
			LocalModel.setSecondaryStreamingStationCode(null);
			LocalModel.setAdHocStreamingStationCode(null);
			
			if (catalogSongCell != null)
				catalogSongCell.showSongProgress(true);

			// The item is looked up now, before the 1 s delay, and captured for the runnable.
			final CatalogSongJSONObject catalogSongJSONObject = (CatalogSongJSONObject)mCatalogViewAdapter.getItem(position-PADDING_OFFSET);

			new Handler().postDelayed(new Runnable()
			{ 
		        @Override 
		        public void run() 
		        {
					// Passes the song as serialized JSON with its clip id, the feed station code,
					// "GENERAL FEED" and the position as text.
					LibraryFragment.clipStream(getResources(), getMainActivity(), catalogSongJSONObject.toString(), General.getText(catalogSongJSONObject, "clip-id"), LocalModel.getFeedStationCode(), 	SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(position));
		        } 
			}, 1000L); 
		}

		return(result);
	}
	
	private boolean stopSong()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		boolean result = getMainActivity().prepareToStopPIN();
		if (result == true)
		{
			// This busy view is hidden when the player reports stopped or done through
			// onAppPreferencesChanged.
			BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
		}
	
		return(result);
	}

	/**
	 * Redraws the song rows whenever a busy view shown by startSong or stopSong is dismissed.
	 */
	private DialogInterface.OnDismissListener mBusyViewOnDismissListener = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{	
			try
			{
				General.Log.v();
			}
			catch(Exception ex)
			{
			}

			mCatalogViewAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Brings the bar back 2.5 s after the last list scroll if scrolling hid it.
	 */
	private void automaticallyRedisplayPlayerBar()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		mAutomaticPlayBarHandler = new Handler();
		mAutomaticPlayBarHandler.postDelayed(new Runnable() 
		{ 
			public void run() 
			{ 
				try
				{
					General.Log.v();
				}
				catch(Exception ex)
				{
				}
				
				// Skipped if scrolling up has already restored the bar.
				if (mAutomaticPlayBarHandler != null && mAudioBarAutomaticallyHidden == true)
				{
					restoreAudioPlayerBar();
					mAudioBarAutomaticallyHidden = false;
				}
			}
		}, 2500L);
	}
	
	private void cancelRedisplayPlayerBar()
	{
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// The field is set to null as well, so a runnable already running sees no timer and leaves
		// the bar alone.
		if (mAutomaticPlayBarHandler != null)
		{
			mAutomaticPlayBarHandler.removeMessages(0);	
			mAutomaticPlayBarHandler = null;
		}
	}
	
    @Override
    protected void onAppPreferencesChanged(String key, String value)
    {
		try
		{
			General.Log.v(String.format("key: %s", (key == null) ? "null" : key));
		}
		catch(Exception ex)
		{
		}
		try
		{
			General.Log.v(String.format("value: %s", (value == null) ? "null" : value));
		}
		catch(Exception ex)
		{
		}
    	
		// Only player-mode changes matter. On stopped or done, the busy view is hidden and the
		// rows are redrawn.
		if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE"))
		{
			if (value != null && (value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE")))
			{
				// The delay is picked when postDelayed is called, before BusyView.Hide below. It
				// is therefore 0 ms if the busy view was up and 250 ms otherwise.
				new Handler().postDelayed(new Runnable()
				{ 
			        @Override 
			        public void run() 
			        {
			    		mCatalogViewAdapter.notifyDataSetChanged();
			        } 
				}, BusyView.isShowing() ? 0L : 250L); 
				
				BusyView.Hide();
			}
		}
    }

	@Override
    protected void onNetworkAvailable()
    {
    }
    
	@Override
    protected void onNetworkUnvailable()
    {
    }
    
    public boolean isTrackAccessEnabled(int position)
    {
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
    	// The position is shifted by the padding offset to match the adapter index.
    	CatalogSongJSONObject jSong = (CatalogSongJSONObject)mCatalogViewAdapter.getItem(position-PADDING_OFFSET);

		// A missing field counts as "false"; Boolean.valueOf returns true only for "true",
		// ignoring case.
		return(Boolean.valueOf(General.getText(jSong, "track_access_enabled", "false")));
    }
    
    public boolean isSongStarted()
    {
		try
		{
			General.Log.d();
		}
		catch(Exception ex)
		{
		}
		
    	return(getMainActivity().isPINStarted());
    }

    public void songStarted(String thumbnailURL)
    {
		try
		{
			General.Log.d();
		}
		catch(Exception ex)
		{
		}
		
		// The fragment arguments go to the activity along with the thumbnail, and then the busy
		// view is hidden.
		getMainActivity().PINStarted(thumbnailURL, getArguments());
    	
		BusyView.Hide();
    }
    
    /**
     * Turns a fast horizontal fling into a one-page move of the cover strip.
     */
    class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
  	    /**
  	     * A fling counts only if it covers more than 330 px horizontally at more than 2000 px/s.
  	     */
  	    private static final int SWIPE_MIN_DISTANCE = 330;
  	    private static final int SWIPE_THRESHOLD_VELOCITY = 2000;
  	    
   	    @Override
   	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
   	    {
	    	boolean result = false;
	    	
			try 
			{
		        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
		        {
		        	// Right to left
		        	mActivePage = (mActivePage < (mCatalogView.getChildCount() - 1)) ? mActivePage + 1 : mCatalogView.getChildCount() - 1;				
		        	// The page is capped at the last child index, and the strip scrolls to page
		        	// times width; page 2 at width 400 scrolls to x 800.
		        	mScrollView.smoothScrollTo(mActivePage * mScrollView.getMeasuredWidth(), 0);				
		        	result = true;
		        } 
		        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
		        {
		        	// Left to right
		        	mActivePage = (mActivePage > 0) ? mActivePage - 1 : 0;				
		        	// The page cannot go below 0.
		        	mScrollView.smoothScrollTo(mActivePage * mScrollView.getMeasuredWidth(), 0);				
		        	result = true;
		        }
			} 
			catch (Exception ex) 
			{ 
			}
	    	
			return(result);
   	    }
   	}

    @Override 
	protected void configureActionBar()
    {
		super.configureActionBar();
    	
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
    	
		// Change properties for catalog
		getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		// The background colour resource is read as text and parsed, as for the list divider.
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_black))));
		getActionbar().setCustomView(R.layout.catalog_action_bar);
		
		mActionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
		mActionBarTitle.setTypeface(LocalModel.getArtistTypeface());
		mActionBarTitle.setText("MUSIC");
		mActionBarTitle.setTextSize(40);

		// Turns off the activity's clip list, search, external link, up and audio output actions
		// while the catalog is shown.
		getMainActivity().setClipListActionEnabled(false);
		getMainActivity().setSearchActionEnabled(false);
		getMainActivity().setOpenExternalActionEnabled(false);
		getMainActivity().setUpActionEnabled(false);
		getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
		getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
		
        // The action bar is shown half a second after it is configured.
        new Handler().postDelayed(new Runnable()
        { 
            @Override 
            public void run() 
            {
        		getActionbar().show();
            } 
        }, 500L); 
    }
    	
    @Override 
    protected void configureNavigationMenu()
    {
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// An empty list gives the catalog no entries of its own in the navigation menu.
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>(); 
	
		getMainActivity().configureNavigationMenu(menuDrawerItems, true);
    }
    
    public void fetchLyrics(boolean available, String clipID, String song, String artist)
    {
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("available", available);
		bundle.putString("clipID", clipID);
		// The lyrics screen gets LocalModel's initial station code, not the feed station code used
		// for the catalog.
		bundle.putString("station", LocalModel.getInitialStationCode());
		bundle.putString("song", song);
		bundle.putString("artist", artist);
		
		getMainActivity().displayLyricsFragment(bundle);
   }
    
    public void buySong(String url)
    {
		try
		{
			General.Log.v();
		}
		catch(Exception ex)
		{
		}
		
		// The purchase link is handed to the activity to open outside the app.
		getMainActivity().openExternalURL(url);
   }
}
