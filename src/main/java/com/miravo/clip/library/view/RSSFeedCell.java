package com.miravo.clip.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a cell for a RSS feed entry.
 */
public class RSSFeedCell extends RelativeLayout {

	/**
	 * The RSS title identifier.
	 */
	static public final String FEED_TITLE = "com.miravo.clip.library.view.RSSCell.FEED_TITLE";
	
	/**
	 * The RSS subtitle identifier.
	 */
	static public final String FEED_SUBTITLE = "com.miravo.clip.library.view.RSSCell.FEED_SUBTITLE";
	
	/**
	 * The RSS link identifier.
	 */
	static public final String FEED_URL = "com.miravo.clip.library.view.RSSCell.FEED_URL";
	
	/**
	 * The RSS title.
	 */
	private String mRSSTitle;
	
	/**
	 * The RSS subtitle.
	 */
	private String mRSSSubtitle;
	
	/**
	 * The RSS link.
	 */
	private String mRSSURL;
	
	// Layout Views
    private RelativeLayout mContent;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mChevron;
    
	/**
	 * The application context.
	 */
	Context context = null;
	
	/**
	 * Constructor.
	 * @param context
	 */
	public RSSFeedCell(Context context) {
		super(context);
		this.context = context;
        configureView(context);
	}

	/**
	 * Constructor.
	 * @param context
	 */
	public RSSFeedCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
        configureView(context);
	}
	
	/**
	 * Constructor.
	 * @param context
	 */
	public RSSFeedCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		configureView(context);
	}

	/**
	 * Configures the Views for this layout.
	 * @param context
	 */
    private void configureView(Context context) {

    	// A failure inside the verbose log call is caught, so logging can never stop the cell from
    	// being built; every method here uses the same guard.
    	try {
			General.Log.v();
		} catch (Exception e) {
			
		}
    	
		// Inflate the layout for this cell
		LayoutInflater.from(context).inflate(R.layout.rss_feed_cell, this);
		
		// Configure the layout
		// Find the views
		mContent = (RelativeLayout) findViewById(R.id.content);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypeface());
		mSubtitle = (TextView) findViewById(R.id.sub_title);
		mSubtitle.setTypeface(LocalModel.getTypeface());
		mChevron = (TextView) findViewById(R.id.chevron);
		// The chevron uses the clip app typeface so that the icon string resource draws as a
		// glyph, not as plain text.
		mChevron.setTypeface(LocalModel.getClipAppTypeface());
		mChevron.setText(this.getResources().getString(R.string.icon_chevron_right));
		mChevron.setTextSize(15.0f);
	}
	
	/**
	 * Method to configure the layout.
	 */
    public void setLayout(JSONObject rss, boolean evenPosition) {

    	try {
			General.Log.v();
		} catch (Exception e) {
			
		}
    	
        // Each key is read separately, so one missing key does not stop the others. A missing key
        // leaves that field at its earlier value, or null if the cell has never been filled.
        try { mRSSTitle = rss.getString(RSSFeedCell.FEED_TITLE); } catch (JSONException e) { try { General.Log.w(e.getMessage()); } catch (Exception e1) { } }
        try { mRSSSubtitle = rss.getString(RSSFeedCell.FEED_SUBTITLE); } catch (JSONException e) { try { General.Log.w(e.getMessage()); } catch (Exception e1) { } }
        try { mRSSURL = rss.getString(RSSFeedCell.FEED_URL); } catch (JSONException e) { try { General.Log.w(e.getMessage()); } catch (Exception e1) { } }
        
        mTitle.setText(mRSSTitle);
        // A TextView only runs a marquee ellipsis while it is selected, so this matters if the
        // layout asks for marquee.
        mTitle.setSelected(true);
        mSubtitle.setText(mRSSSubtitle);
        mSubtitle.setSelected(true);
        // Rows alternate colors: even positions are very light gray and odd positions are white.
        if (evenPosition) {

        	mContent.setBackgroundResource(R.color.color_very_light_gray);
        } else {
			
        	mContent.setBackgroundResource(R.color.color_white);
		}
    }
    
    /**
     * Method to set the selected background color
     */
    public void setSelected() {
    	
    	try {
			General.Log.v();
		} catch (Exception e) {
			
		}
    	
    	// This only changes the background. The next setLayout call puts back the alternating row
    	// color.
    	mContent.setBackgroundResource(R.color.color_light_gray);
    }
    
    /**
     * Method to return the RSS title.
     * @return
     */
    public String getTitle() {
    	
    	try {
			General.Log.v();
		} catch (Exception e) {
			
		}
    	
    	// This is null until setLayout has read the title key.
    	return mRSSTitle;
    }
    
    /**
     * Method to return the RSS subtitle.
     * @return
     */
    public String getSubtitle() {
    	
    	try {
			General.Log.v();
		} catch (Exception e) {
			
		}
    	
    	return mRSSSubtitle;
    }
    
    /**
     * Method to return the RSS URL.
     * @return
     */
    public String getURL() {
    	
    	try {
			General.Log.v();
		} catch (Exception e) {
			
		}
    	
    	return mRSSURL;
    }
}
