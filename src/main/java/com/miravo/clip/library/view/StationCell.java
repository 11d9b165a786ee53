package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.SmartImageDownloader;

import org.json.JSONObject;

/**
 * Displays a cell for an audio station in the Station List
 */
public class StationCell extends RelativeLayout {

	/**
	 * The category of the station
	 */
	static public final String CATEGORY = "category";
	
	/**
	 * The name of the station's market
	 */
	static public final String MARKET = "market";
	
	/**
	 * The name of the Station
	 */
	static public final String NAME = "name";
	
	/**
	 * The format of the station
	 */
	static public final String FORMAT = "format";
	
	/**
	 * The frequency band of the station
	 */
	static public final String FREQUENCY_BAND = "frequency_band";
	
	/**
	 * The station frequency
	 */
	static public final String FREQUENCY = "frequency";
	
	/**
	 * The station call sign
	 */
	static public final String CALL_SIGN = "call_sign";

	/**
	 * The URL of the station image
	 */
	static public final String TILE_URL = "tile_url";
	
	/**
	 * Store the image to be displayed if an online image cannot be found.
	 */
	private static Bitmap mDefaultImage = null;
	
	/**
	 * Whether to show the category or not.
	 */
	private boolean showCategory = false;
	
	// Layout view
    private RelativeLayout mStationView;
	private TextView mCategoryName;
	private ImageView mThumbnail;
	private ProgressBar mProgressBar;
	private TextView mName;
	private TextView mFormat;
	private TextView mCallSign;

	/**
	 * The application context.
	 */
	Context context = null;

	/**
	 * Constructor.
	 * @param context
	 * @param showCategory
	 */
	public StationCell(Context context, boolean showCategory) {
		super(context);

		try {
			General.Log.v();
		} catch (Exception e) {
			
		}
		
		this.context = context;
		this.showCategory = showCategory;
		configureView(context);
	}

	/**
	 * Configures the Views for this layout.
	 * @param context
	 */
	private void configureView(Context context) {
		
		try {
			General.Log.v();
		} catch (Exception e) {
			
		}
		
		// Inflate the layout for this cell
		if (showCategory) {
			
			// inflate() with a non-null root returns that root, so mStationView is this cell
			// itself, not the inflated child.
			mStationView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.station_list_category_cell, this);
			
			// Configure the layout
			// Find the views
			mCategoryName = (TextView) findViewById(R.id.category);
		} else {
			
			mStationView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.station_list_cell, this);
		}
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mName = (TextView) findViewById(R.id.name);
		mFormat = (TextView) findViewById(R.id.format);
		mCallSign = (TextView) findViewById(R.id.radio_station);
		// The default image is static, so it is decoded once, sampled to about 150x150, and shared
		// by every cell.
		if (mDefaultImage == null) {
			
			mDefaultImage = SmartImageDownloader.decodeSampledBitmapFromResource(getResources(), R.drawable.loading_music, 150, 150);
		}
	}

	/**
	 * Method to fill the cell from a station's JSON description.
	 * @param clipString
	 */
	public void setLayout(String clipString) {

		try {
			General.Log.v();
		} catch (Exception e) {
			
		}
		
		try {
			
			showProgress(false);
			JSONObject station = new JSONObject(clipString);
			
			// Check if a theme has been set.
			String themeColor = General.getText(station, "background_color", null);
			if (themeColor == null) {
				
				mStationView.setBackgroundResource(R.drawable.list_selector);
			} else {
				
				// Color.parseColor needs a leading '#', so "FF0000" becomes "#FF0000". A value
				// that still cannot be parsed throws, and the catch below handles it.
				if (!themeColor.contains("#")) {
					
					themeColor = String.format("#%s", themeColor);
				}
				mStationView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(themeColor)));
			}
			
			// Set the category
			if (showCategory) {

				mCategoryName.setText(General.getText(station, CATEGORY));
			}
			
			// Load the thumbnail
			mThumbnail.setImageBitmap(null);
			// getString throws when tile_url is missing. That skips all the text setup below and
			// falls into the catch.
			LocalModel.getSharedImageManager().download(station.getString(TILE_URL), -1, -1, mThumbnail, mDefaultImage, null);
			
			// Calculate the text color
			String textColor = General.getText(station, "text_color", null);
			if (textColor == null) {
				
				textColor = "#454545";
			} else {
				
				if (!textColor.contains("#")) {
					
					textColor = String.format("#%s", textColor);
				}
			}
			
			// Set the fonts color
			mName.setTextColor(Color.parseColor(textColor));
			mFormat.setTextColor(Color.parseColor(textColor));
			mCallSign.setTextColor(Color.parseColor(textColor));
			
			// Set the station values
			mName.setText(General.getText(station, NAME));
			mName.setTypeface(LocalModel.getTypeface());
			mFormat.setText(General.getText(station, FORMAT));
			mFormat.setTypeface(LocalModel.getTypeface());
			mCallSign.setText(General.getText(station, CALL_SIGN));
			mCallSign.setTypeface(LocalModel.getTypeface());
		} catch (Exception e) {

			// Any failure here (bad JSON, no tile_url, a bad color) shows the default image. Views
			// set before the failure keep their new values, and later views keep their old ones.
			mThumbnail.setImageBitmap(mDefaultImage);
		}
	}

	/**
	 * Method to show or hide the progress bar.
	 * @param progress
	 */
	public void showProgress(Boolean progress) {

		try {
			General.Log.v();
		} catch (Exception e) {
			
		}
		
		// INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the other
		// views. A null argument throws on unboxing.
		if (progress) {

			mProgressBar.setVisibility(View.VISIBLE);
		} else {

			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
}
