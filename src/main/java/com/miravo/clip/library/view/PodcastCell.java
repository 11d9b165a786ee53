/*
 * Shows one podcast feed as a list row with a title and subtitle taken from a JSON object. Each of
 * the three constructors inflates the same layout through configureView and caches the row
 * container and both text views; setLayout then shades the row by position and fills the text.
 * setLayout reads only the FEED_TITLE and FEED_SUBTITLE keys.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Cell for podcasts.
 * 
 */
public class PodcastCell extends RelativeLayout {
	/**
	 * These full strings are used directly as JSON keys, so the feed object must use exactly these
	 * names.
	 */
	public static final String	FEED_SUBTITLE		= "com.miravo.radio.library.view.PodcastCell.FEED_SUBTITLE";
	public static final String	FEED_TITLE			= "com.miravo.radio.library.view.PodcastCell.FEED_TITLE";

	public static final String	FEED_DESCRIPTION	= "com.miravo.radio.library.view.PodcastCell.FEED_DESCRIPTION";

	public static final String	FEED_IMAGE			= "com.miravo.radio.library.view.PodcastCell.FEED_IMAGE";

	public static final String	FEED_PUB_DATE		= "com.miravo.radio.library.view.PodcastCell.FEED_PUB_DATE";

	public static final String	FEED_URL			= "com.miravo.radio.library.view.PodcastCell.FEED_URL";

	// ==============================================================================================
	// Constructors
	// ==============================================================================================

	private RelativeLayout		mCell;
	private TextView			mFeedTitle;
	private TextView			mFeedSubtitle;

	/**
	 * All three constructors end in configureView, so the cached views exist whichever one the
	 * framework or caller uses.
	 */
	public PodcastCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try{
		General.Log.v();
		}catch(Exception e){};
		configureView(context);
	}

	public PodcastCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		try{
		General.Log.v();
		}catch(Exception e){};
		configureView(context);
	}

	public PodcastCell(Context context) {
		super(context);
		try{
		General.Log.v();
		}catch(Exception e){};
		configureView(context);
	}

	// ==============================================================================================
	// Private Methods
	// ==============================================================================================

	/**
	 * Inflates the cell layout.
	 * 
	 * @param context
	 *            The context.
	 */
	private void configureView(Context context) {
		try{
		General.Log.v();
		}catch(Exception e){};
		LayoutInflater.from(context).inflate(R.layout.cell_podcast, this);

		// Looked up once here; setLayout depends on all three being found in the inflated layout.
		mCell = (RelativeLayout)findViewById(R.id.listCell);
		mFeedTitle = (TextView)findViewById(R.id.feed_title);
		mFeedSubtitle = (TextView)findViewById(R.id.feed_subtitle);
	}

	// ==============================================================================================
	// Public Methods
	// ==============================================================================================

	/**
	 * Called immediately after the cell is created to set content and style.
	 * 
	 * @param podcast
	 *            The podcast feed to display.
	 * @param evenPosition
	 *            True if the cell is at an even position.
	 */
	public void setLayout(JSONObject podcast, boolean evenPosition) {
		try{
		General.Log.v();
		}catch(Exception e){};
		// Alternates two near-black shades, gray 15 for even rows and gray 5 for odd rows.
		if (evenPosition) {
			mCell.setBackgroundColor(Color.rgb(15, 15, 15));
		} else {
			mCell.setBackgroundColor(Color.rgb(5, 5, 5));
		}

		// A missing title key falls back to an empty string, so the view never keeps text from an
		// earlier setLayout call.
		try {
			mFeedTitle.setText(podcast.getString(PodcastCell.FEED_TITLE));
		} catch (Exception ex) {
			mFeedTitle.setText("");
		}

		// Same fallback for the subtitle, handled separately so one missing key does not blank the
		// other.
		try {
			mFeedSubtitle.setText(podcast.getString(PodcastCell.FEED_SUBTITLE));
		} catch (Exception ex) {
			mFeedSubtitle.setText("");
		}
	}
}
