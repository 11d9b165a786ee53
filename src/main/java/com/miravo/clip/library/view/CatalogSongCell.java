/*
 * Renders one song row of the catalog list and turns taps into calls on the catalog fragment.
 * setLayout rebinds a reused row to a song record and stores the IDs and URL that the three click
 * listeners read later. It attaches those listeners only when the fragment allows access to that
 * position. The start/stop icon and the spinner are driven through the BaseCell hooks flipAudio
 * and setAudioProgress, and through showSongProgress.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.CatalogViewAdapter;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.json.model.CatalogSongJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class CatalogSongCell extends BaseCell
{
	private String mAudioTypeText = null;
	private String mUniqueID = null;
	private String mClipID = null;
	private String mPlaylistID = null;
	private int mPosition;
	private boolean mLyricsAvailable = false;
	private String mSongBuyURL = null;
	private TextView mBuy, mStartStop, mSong, mArtist;
	private RelativeLayout mContent;
	private ProgressBar mProgressBar;
	
	private CatalogFragment mFragment = null;
	private CatalogViewAdapter mCatalogViewAdapter = null;
	private Context mContext = null;
	
	/**
	 * Uses the fragment's started flag and this row's icon to choose whether a tap stops, starts
	 * or switches songs. The last songClicked argument is false on the stop path and true on the
	 * start path.
	 */
	View.OnClickListener startStopListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try { General.Log.v(); } catch(Exception ex) {}
			
			if(mFragment.isSongStarted())
			{
				// This row shows the stop icon, so it is the one playing, and a single call with
				// false is sent.
				if (mStartStop.getText().equals(mContext.getResources().getString(R.string.icon_stop_big)))
				{
					mFragment.songClicked(mCatalogSongCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
				}
				else
				{
					// Another row is playing, so false is sent for it first. After 500 ms, true is
					// sent for this row, so the two calls never arrive together.
					mFragment.songClicked(mCatalogSongCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, false);
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							mFragment.songClicked(mCatalogSongCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
						}
					}, 500);
				}
			}
			else
			{
				mFragment.songClicked(mCatalogSongCell, mUniqueID, mClipID, mPlaylistID, mAudioTypeText, mPosition, true);
			}
		}
	};

	View.OnClickListener songPressedListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try { General.Log.v(); } catch(Exception ex) {}
			
			// Title and artist are read from the views, so they reflect the record bound by the
			// last setLayout.
			mFragment.fetchLyrics(mLyricsAvailable, mClipID, mSong.getText().toString(), mArtist.getText().toString());
		}
	};
	
	View.OnClickListener buyListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try { General.Log.v(); } catch(Exception ex) {}
			
			mFragment.buySong(mSongBuyURL);
		}
	};
	
	/**
	 * Holds this cell for the anonymous listeners, where this refers to the listener itself. It is
	 * set in the constructor, before any tap can read it.
	 */
	private CatalogSongCell mCatalogSongCell;
	
	public CatalogSongCell(Context context, CatalogViewAdapter catalogViewadapter, CatalogFragment fragment)
	{
		super(context);

		mContext = context;
		mCatalogViewAdapter = catalogViewadapter;
		mFragment = fragment;
		mCatalogSongCell = this;
		
	    configureView();
	}
	
	private void configureView()
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
	    LayoutInflater.from(mContext).inflate(R.layout.catalog_cell_song, this);

	    mContent = (RelativeLayout)this.findViewById(R.id.content);
	    
	    mProgressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
	    mProgressBar.setVisibility(View.INVISIBLE);
	    
	    mStartStop = (TextView)this.findViewById(R.id.stop);
	    mStartStop.setTypeface(LocalModel.getClipAppTypeface());
	    mStartStop.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_gray)));
	    mStartStop.setText(mContext.getResources().getString(R.string.icon_play_big));
	    mStartStop.setTextSize(25);
	    
	    mSong = (TextView)this.findViewById(R.id.song);
	    mSong.setTypeface(LocalModel.getTypefaceBold());
	    mSong.setSelected(true);
	    
	    mArtist = (TextView)this.findViewById(R.id.artist);
	    mArtist.setTypeface(LocalModel.getTypeface());

	    mBuy = (TextView)this.findViewById(R.id.buy);
	    mBuy.setTypeface(LocalModel.getClipAppTypeface());
	    mBuy.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_gray)));
	    mBuy.setText(mContext.getResources().getString(R.string.icon_buy_now));
	    mBuy.setTextSize(25);
	}
	
	public void setLayout(CatalogSongJSONObject object, int position, boolean isSongStarted)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		// Order matters here. When isSongStarted is true, the spinner is shown here and flipAudio
		// below then calls showSongProgress(false). The row ends with the stop icon only if the
		// fragment also reports a started song.
		showSongProgress(isSongStarted);

		String albumThumbnail = General.getText(object, "thumbnail-image");
	    flipAudio(isSongStarted, albumThumbnail, false);

	    mSong.setText(General.getText(object, "clip-title"));
	    mArtist.setText(General.getText(object, "clip-subtitle"));
	    
	    mPosition = position;
	    
	    mAudioTypeText = General.getText(object, "clip-type-text", null);
	    mClipID = General.getText(object, "clip-id", null);
	    mUniqueID = General.getText(object, "audio-segment-filename", null);
	    // The segment file name is used as the ID when present, otherwise the clip ID; e.g. a
	    // record with an empty segment name and clip-id "42" gets the unique ID "42".
	    mUniqueID = TextUtils.isEmpty(mUniqueID) ? mClipID : mUniqueID;
	    mPlaylistID = General.getText(object, "playlist_id", null);
	    // Only the text "true", in any case, enables lyrics; a missing key reads as "false".
	    mLyricsAvailable = Boolean.valueOf(General.getText(object, "lyrics_available", "false"));
	    mSongBuyURL = General.getText(object, "song_buy_url");
	    
	    // Rows are reused, so listeners are set or cleared on every bind. Otherwise a locked row
	    // could keep the listeners of an earlier accessible record.
	    if (mFragment.isTrackAccessEnabled(mPosition))
	    {
		    mStartStop.setOnClickListener(startStopListener);
		    mContent.setOnClickListener(songPressedListener);
		    mBuy.setOnClickListener(buyListener);
	    }
	    else
	    {
		    mStartStop.setOnClickListener(null);
		    mContent.setOnClickListener(null);
		    mBuy.setOnClickListener(null);
	    }
	}
	
	@Override
	public void flipAudio(Boolean start, String albumThumbnail, Boolean animate)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		// Starting always hides the spinner. The stop icon and the songStarted notice follow only
		// when the fragment confirms a song is started.
		if (start == true)
		{
        	showSongProgress(false);
			if (mFragment.isSongStarted())
			{
				mStartStop.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_white)));
				mStartStop.setText(mContext.getResources().getString(R.string.icon_stop_big));
				// Notify Song Started
				mFragment.songStarted(albumThumbnail);
			}
		}
		else
		{
			// The delayed notifyDataSetChanged makes the adapter rebind the list 250 ms after the
			// stop. setAudioProgress(0, 0) changes nothing here beyond logging, because the
			// override acts only on a positive duration.
			if (animate)
			{
				setAudioProgress(0, 0);
	            new Handler().postDelayed(new Runnable()
	            {
	                public void run()
	                {
	    				try { General.Log.v(); } catch(Exception ex) {}
	    				
	            		mCatalogViewAdapter.notifyDataSetChanged();
	                }
	            }, 250);
			}
			
			// Whether animated or not, a stopped row returns to the gray play icon.
			mStartStop.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_gray)));
	        mStartStop.setText(mContext.getResources().getString(R.string.icon_play_big));
		}
	}
	
	public void showSongProgress(Boolean progress)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		// The play icon is restored before the button is hidden, so when the spinner goes away the
		// row shows play unless a later call sets stop.
		if (progress)
		{
			mStartStop.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_gray)));
			mStartStop.setText(mContext.getResources().getString(R.string.icon_play_big));
			mStartStop.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mStartStop.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setAudioProgress(int duration, int progress)
	{
		try { General.Log.d(String.format("Duration: %d Progress: %d", duration, progress)); } catch(Exception ex) {}

		// Only a positive duration switches the row to playing; progress is only logged. E.g. (0,
		// 0) leaves the row as it is, while (180000, 0) hides the spinner and shows the white stop
		// icon before any progress.
		if (duration > 0)
	    {
	    	showSongProgress(false);
			mStartStop.setTextColor(Color.parseColor(mContext.getResources().getString(R.color.color_white)));
			mStartStop.setText(mContext.getResources().getString(R.string.icon_stop_big));
	    }
	}
}
