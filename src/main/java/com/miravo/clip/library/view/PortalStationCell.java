/*
 * Station tile that fills itself from a PortalStationJSONObject. When the object holds a
 * "now_playing" object, the colours, clip title, subtitle and thumbnail come from it through the
 * shared image manager. Otherwise the tile image comes from "tile_url" through the private image
 * manager, and the text is the station name. The station logo always loads, and a positive
 * fade-out duration starts General.fadeViewOut on the thumbnail with mListener as callback. As the
 * image download callback, the cell clears the target's animation and accepts each image.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.json.model.PortalStationJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.IFadeViewCallback;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalStationCell extends RelativeLayout implements IImageDownloaderCallback {
	
	// Constants
	public static final String FADE_OUT_DURATION = "fade_out_duration";
	/**
	 * Keys read from the station object; the fade-out tag is stored on the thumbnail view, "-1"
	 * when absent.
	 */
	public static final String FADE_OUT_TAG = "fade_out_tag";
	public static final String SPONSORED_PAGE_TIME = "sponsored_page_time";
	public static final String SPONSORED_PAGE_URL = "sponsored_page_url";
	
	// Listener 
	IFadeViewCallback mListener = null;
	
	// UI fields
	private RelativeLayout mStationView;
	private TextView mAlbum;
	private TextView mArtist;
	private ProgressBar mProgressBar;
	private ImageView mAlbumThumbnail;
	private ImageView mStationThumbnail;
	private TextView mLocked;
	
	private String mSponsoredPageURL;
	private String mSponsoredPageTime;
	Context mContext=null;
	
	public PortalStationCell(Context context, IFadeViewCallback listener) {
		super(context);
		mContext=context;
		mListener = listener;
		configureView(context);
	}
	
	private void configureView(Context context) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		// inflate with a root returns that root, so mStationView is this cell and background
		// colours cover the whole tile.
		mStationView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.portal_cell_station, this);	
		mAlbumThumbnail = (ImageView) findViewById(R.id.thumbnail);

		mStationThumbnail = (ImageView) findViewById(R.id.station_thumbnail);
		mLocked = (TextView) findViewById(R.id.locked);
		Typeface face = LocalModel.getClipAppTypeface();
		mLocked.setTypeface(face);

		mLocked.setTextColor(Color.parseColor(getResources().getString(R.color.color_fluorescent_orange)));
		mLocked.setText(getResources().getString(R.string.icon_privacy));
		// The lock icon is styled here but hidden on every setLayout.
		mLocked.setTextSize(10);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mAlbum = (TextView) findViewById(R.id.streamTitle);	
		mAlbum.setTypeface(LocalModel.getTypeface());
		mArtist = (TextView) findViewById(R.id.streamDescription);
		mArtist.setTypeface(LocalModel.getTypeface());
		
	}
	
	public void setLayout(PortalStationJSONObject station) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		// Each bind starts with the spinner hidden; callers show it with showProgress(true).
		showProgress(false);
		
		mAlbumThumbnail.setTag(General.getText(station, FADE_OUT_TAG, String.valueOf(-1)));	
		
		mLocked.setVisibility(View.GONE);
			
			try {
				// A JSONException here, such as a missing or non-object "now_playing", switches to
				// the station-only fallback below.
				JSONObject nowPlaying = station.getJSONObject("now_playing");
				
				String backgroundColor = General.getText(nowPlaying, "background_color", null);
				if (backgroundColor == null) {
					mStationView.setBackgroundResource(R.drawable.list_selector);
				} else {
					// A bare hex value gets a "#" prefix, so "1A2B3C" becomes "#1A2B3C" for
					// Color.parseColor.
					if (!backgroundColor.contains("#")) {
						backgroundColor = String.format("#%s", backgroundColor);
					}
					mStationView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
				}
				
				// Clearing first keeps a reused cell from showing the previous station's image
				// while the new one downloads.
				mAlbumThumbnail.setImageBitmap(null);
				String imageURL = General.getText(nowPlaying, "thumbnail-image");
				// Passing this registers the cell as the download callback for the thumbnail.
				LocalModel.getSharedImageManager().download(imageURL, -1, -1, mAlbumThumbnail, null, this);
				
				String textColor = General.getText(nowPlaying, "text_color", null);
				if (textColor == null) {
					textColor = "#454545";
				} else if (!textColor.contains("#")) {
					textColor = String.format("#%s", textColor);
				}
				mAlbum.setTextColor(Color.parseColor(textColor));
				mArtist.setTextColor(Color.parseColor(textColor));
				
				String title = General.getText(nowPlaying, "clip-title");
				// A missing title or subtitle shows as empty text rather than leaving the previous
				// one.
				mAlbum.setText(title == null ? "" : title);
				mAlbum.setSelected(true);
				
				String description = General.getText(nowPlaying, "clip-subtitle");
				mArtist.setText(description == null ? "" : description);
				mArtist.setSelected(true);
				
			} catch (JSONException e) {
				
				// Fallback: plain gray text, the station name as title and no subtitle.
				mAlbumThumbnail.setImageBitmap(null);
				LocalModel.getPrivateImageManager().download(General.getText(station, "tile_url"), -1, -1, mAlbumThumbnail, null, this);
				    
				mAlbum.setTextColor(Color.parseColor("#454545"));
				mArtist.setTextColor(Color.parseColor("#454545"));
				
				mAlbum.setText(General.getText(station, "name"));
				mArtist.setText("");
				
			}
		
		// The logo is requested with no callback.
		LocalModel.getPrivateImageManager().download(General.getText(station, "small_logo_url"), -1, -1, mStationThumbnail, null, null);
		// The duration text goes through Long.valueOf, so it must be numeric; "0", the default, or
		// any negative value skips the fade, while "1500" starts fadeViewOut with 1500.
		Long duration = Long.valueOf(General.getText(station, FADE_OUT_DURATION, String.valueOf(0)));
		if (duration > 0) {
			mAlbumThumbnail.setTag(General.getText(station, FADE_OUT_TAG, String.valueOf(-1)));	
			General.fadeViewOut(mListener, mAlbumThumbnail, 0.2f, duration, true);
		}
		
		// Sponsored
		mSponsoredPageURL = General.getText(station, SPONSORED_PAGE_URL, null);
		// Both sponsored values stay null when their keys are absent; callers read them through
		// the getters.
		mSponsoredPageTime = General.getText(station, SPONSORED_PAGE_TIME, null);
	}
	
	/**
	 * Hiding uses INVISIBLE, so the spinner keeps its space; the Boolean is unboxed, so null
	 * throws.
	 */
	public void showProgress(Boolean value) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		if (value) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public String getSponsoredPageURL() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return mSponsoredPageURL;
	}
	
	public String getSponsoredPageTime() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return mSponsoredPageTime;
	}

	/**
	 * Called with the target view of a download this cell requested; the answer is true in every
	 * case.
	 */
	public boolean onShouldImageBeShown(ImageView view) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		// Stop the animator.
		view.clearAnimation();

		// YES, show all received images
		return true;
	}

	/**
	 * Only traces; nothing is kept when an image is cached.
	 */
	public void onImageCached(Uri imageKey, Bitmap bitmap) {
		try { General.Log.v(); } catch (Exception e) {};
	}
}
