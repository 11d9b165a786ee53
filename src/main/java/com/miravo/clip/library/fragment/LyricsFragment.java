/*
 * Shows the lyrics for one clip. onViewCreated calls onEnable, which reads song, artist, clip id,
 * station and an availability flag from the arguments, then either requests lyrics with this
 * fragment as the callback or shows "Lyrics are unavailable" at once. onClipLyricsResult parses
 * the reply as JSON, shows its "lyrics" field and falls back to the same message on any failure;
 * onClipLyricsException only hides the progress bar.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipLyricsCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricsFragment extends BaseFragment implements IClipLyricsCallback { 

	private View										mLyricsFragmentView;
	private TextView									mSong;
	private TextView									mArtist;
	private TextView									mLyrics;
	private ProgressBar									mProgress;
	
	/**
	 * Stays null until loadPayload, and is passed to lyrics together with mStation.
	 */
	private String 										mClipID = null;
	/**
	 * False by default, so missing arguments lead to the unavailable message and no request.
	 */
	private boolean										mAvailable = false;
	private String 										mStation = null;
	
	static public LyricsFragment create(Bundle payload) {
		try { General.Log.v(); } catch (Exception e) { }
		
		LyricsFragment fragment = new LyricsFragment();
		fragment.setArguments(payload);

		return(fragment);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try { General.Log.v(); } catch (Exception e) { }
		
		mLyricsFragmentView = inflater.inflate(R.layout.lyrics_fragment, container, false);
		
		// Initialize Controls.
		initializeControls();
		
		// Initialize State.
		initializeState();
		
		return(mLyricsFragmentView);
	}
	
	private void initializeControls() {
		try { General.Log.v(); } catch (Exception e) { }
		
		 // Progress Bar
		mProgress = (ProgressBar) mLyricsFragmentView.findViewById(R.id.progress_bar);
	     
		// song
		mSong = (TextView)mLyricsFragmentView.findViewById(R.id.song);
		mSong.setTypeface(LocalModel.getTypefaceBold());
		mSong.setSelected(true);	
		
		// song
		mSong = (TextView)mLyricsFragmentView.findViewById(R.id.song);
		mSong.setTypeface(LocalModel.getTypefaceBold());
		mSong.setSelected(true);	
				
		// artist
		mArtist = (TextView)mLyricsFragmentView.findViewById(R.id.artist);
		mArtist.setTypeface(LocalModel.getTypefaceBold());
		mArtist.setSelected(true);	
				
		// lyrics
		mLyrics = (TextView)mLyricsFragmentView.findViewById(R.id.lyrics);
		mLyrics.setTypeface(LocalModel.getTypeface());
	}
		
	private void initializeState() {
		try { General.Log.v(); } catch (Exception e) { }
		
		
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try { General.Log.v(); } catch (Exception e) { }
		
		// Called here rather than in onCreateView so every view found in initializeControls
		// already exists.
		this.onEnable();
	}	
	
	@Override
	public void onEnable() {
		try { General.Log.v(); } catch (Exception e) { }
		
		// loadPayload must run before fetchLyrics because it sets mAvailable, mClipID and
		// mStation.
		this.loadPayload();
		this.fetchLyrics();
		this.configureNavigationMenu();
	}
	
	/**
	 * Load the payload.  Reads the clip, station and availability, and sets the song
	 * and artist.
	 */
	private void loadPayload() {
		try { General.Log.v(); } catch (Exception e) { }
		
		Bundle payload = this.getArguments();	
		if (payload != null) {
			mAvailable = payload.getBoolean("available");
			mClipID = payload.getString("clipID");
			mStation = payload.getString("station");
			
			mSong.setText(payload.getString("song"));
			mArtist.setText(payload.getString("artist"));		
		}	
	}
	
	/**
	 * Fetch the lyrics.
	 */
	public void fetchLyrics() {
		try { General.Log.v(); } catch (Exception e) { }
		
		if (mAvailable) {			
			// Passes this fragment as the callback; the reply comes back through
			// onClipLyricsResult or onClipLyricsException.
			lyrics(this, mClipID, mStation);
		} else {
			mProgress.setVisibility(View.INVISIBLE);
			mLyrics.setText("Lyrics are unavailable");
		}
	}
	
	/**
	 * Hides the progress bar first, then shows the text only if the reply parses and has a
	 * non-empty "lyrics" field; a null reply, bad JSON or empty text all end in the unavailable
	 * message.
	 */
	public void onClipLyricsResult(String response) {
		try { General.Log.v(); } catch (Exception e) { }
		
		mProgress.setVisibility(View.INVISIBLE);
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject != null) {
					String text = General.getText(jsonObject, "lyrics");
					if (text != null && text.length() > 0) {
						// The regex matches a literal backslash followed by n and the replacement
						// yields a real newline, so a reply holding a\nb shows as two lines.
						mLyrics.setText(text.replaceAll("\\\\n", "\\\n"));
						return;
					}
				}
			} catch (JSONException e) {
				
			}

		}
		
		mLyrics.setText("Lyrics are unavailable");
	}
	
	public void onClipLyricsException(Exception exception) {
		try { General.Log.v(); } catch (Exception e) { }
		
		// Leaves the lyrics text unchanged, so no message replaces the empty view.
		mProgress.setVisibility(View.INVISIBLE);
		
	}
	
	/********************/
	/* Inherited */
	/********************/
	@Override
	protected void onAppPreferencesChanged(String key, String value) {
		
	}	
	
	@Override
	protected void onNetworkAvailable() {
		
	}

	@Override
	protected void onNetworkUnvailable() {
		
	}
		
	@Override
	// Extend to provide specific configuration.
	protected void configureActionBar() {
		super.configureActionBar();
		try { General.Log.v(); } catch (Exception e) { }
	}	
	
	@Override
	protected void configureNavigationMenu() {
		try { General.Log.v(); } catch (Exception e) { }
		
		ArrayList<MenuDrawerItem> menu = new ArrayList<MenuDrawerItem>();
		// An empty item list with true is passed to MainActivity, so this screen adds no entries
		// of its own.
		getMainActivity().configureNavigationMenu(menu, true);
	}
	
}
