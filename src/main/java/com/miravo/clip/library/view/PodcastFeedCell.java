/*
 * Displays one podcast feed entry as a list row and keeps that entry's fields for callers to read
 * back. The constructors inflate the layout and set typefaces once. setLayout then copies six
 * strings out of the given JSON object into the model fields, shows the title and subtitle, and
 * picks background and text colours. It also shows a resume icon when LibraryFragment holds cached
 * progress for the subtitle and title pair. The getters return what the latest setLayout stored,
 * and null before the first call.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastFeedCell extends RelativeLayout {
	
	
	// Constants
	public static final String FEED_SUBTITLE = "com.miravo.radio.library.view.PodcastCell.FEED_SUBTITLE";
	/**
	 * Keys looked up in the JSON object given to setLayout; the subtitle and title values also
	 * form the key pair for the cached progress lookup.
	 */
	public static final String FEED_TITLE = "com.miravo.radio.library.view.PodcastCell.FEED_TITLE";
	public static final String FEED_DESCRIPTION = "com.miravo.radio.library.view.PodcastCell.FEED_DESCRIPTION";
	
	public static final String FEED_IMAGE = "com.miravo.radio.library.view.PodcastCell.FEED_IMAGE";
	public static final String FEED_PUB_DATE = "com.miravo.radio.library.view.PodcastCell.FEED_PUB_DATE";
	
	public static final String FEED_URL = "com.miravo.radio.library.view.PodcastCell.FEED_URL";

	
	// UI fields
	private RelativeLayout mContent;
	
	private TextView mTitle;
	private TextView mSubtitle;
	
	/**
	 * Shows an icon glyph from the app icon typeface when cached progress exists, and empty text
	 * otherwise.
	 */
	private TextView mResume;

	
	// Model fields
	private String mPodcastTitle;
	private String mPodcastSubtitle;
	private String mPodcastDescription;
	
	private String mPodcastImage;
	private String mPodcastPubDate;
	
	private String mPodcastURL;
	
	Context context=null;
	
	public PodcastFeedCell(Context context) {
		super(context);
		this.context=context;
		configureView(context);
	}

	public PodcastFeedCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		configureView(context);
	}

	public PodcastFeedCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		configureView(context);
	}

	/**
	 * Inflation attaches the layout's children to this cell, so the views found below exist before
	 * any setLayout call, which relies on them.
	 */
	private void configureView(Context context) {
		
		// Verbose trace; the catch keeps a logging failure from interrupting the method.
		try { General.Log.v(); } catch (Exception e) {};
		
		LayoutInflater.from(context).inflate(R.layout.podcast_feed_cell, this);

		mContent = (RelativeLayout) findViewById(R.id.content);	
		mTitle = (TextView) findViewById(R.id.title);		
		Typeface face = LocalModel.getTypeface();
		mTitle.setTypeface(face);
		mSubtitle = (TextView) findViewById(R.id.sub_title);
		mSubtitle.setTypeface(face);
		mResume = (TextView) findViewById(R.id.resume);
		face = LocalModel.getClipAppTypeface();
		mResume.setTypeface(face);
		mResume.setTextSize(20.0f);

	}

	public void setLayout(JSONObject podcast, boolean even, String backgroundColor, String textColor) { 
		
		try { General.Log.v(); } catch (Exception e) {};
		
		//Set resume if found in cache
		try {
			// getString throws when either key is missing, and then the resume text keeps whatever
			// an earlier binding set.
			String progress = LibraryFragment.getCachedPodcastProgress(podcast.getString(FEED_SUBTITLE),podcast.getString(FEED_TITLE));
			if (progress != null) {
				mResume.setText(getResources().getString(R.string.icon_podcast_resume));
			} else {
				mResume.setText("");
			}
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ex) { }
		}
		
		
				
		// Each field is read in its own try so one missing key does not stop the rest; a missing
		// key leaves that field at its previous value, which on a reused cell belongs to the prior
		// podcast.
		try {
			mPodcastTitle = podcast.getString(FEED_TITLE);
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ex) { }
		}

		try {
			mPodcastSubtitle = podcast.getString(FEED_SUBTITLE);
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ex) { }
		}
		
		try {
			mPodcastDescription = podcast.getString(FEED_DESCRIPTION);
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ex) { }
		}
		
		try {
			mPodcastImage = podcast.getString(FEED_IMAGE);
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ex) { }
		}
		
		try {
			mPodcastPubDate = podcast.getString(FEED_PUB_DATE);
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ex) { }
		}
		
		try {
			mPodcastURL = podcast.getString(FEED_URL);
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ex) { }
		}
		
		mTitle.setText(mPodcastTitle);
		// Selected text views are what let marquee ellipsizing scroll long text, where the layout
		// asks for it.
		mTitle.setSelected(true);
		mSubtitle.setText(mPodcastSubtitle);
		mSubtitle.setSelected(true);
		
		// An explicit colour wins over the striping; Color.parseColor accepts forms like "#RRGGBB"
		// and throws IllegalArgumentException on others, which is not caught here. Otherwise even
		// rows get very light gray and odd rows white.
		if (backgroundColor != null) {
			mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
		} else if (even) {
			mContent.setBackgroundResource(R.color.color_very_light_gray);
		} else {
			mContent.setBackgroundResource(R.color.color_white);
		}
		
		// With no text colour given, both views keep their current colour from the layout or an
		// earlier binding.
		if (textColor != null) {
			mTitle.setTextColor(Color.parseColor(textColor));
			mSubtitle.setTextColor(Color.parseColor(textColor));
		}
	}

	/**
	 * Not the View.setSelected(boolean) override; it only paints the highlight colour, which the
	 * next setLayout replaces.
	 */
	public void setSelected() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		mContent.setBackgroundResource(R.color.color_light_gray);
	}

	public String getTitle() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return mPodcastTitle;
	}
	
	public String getSubtitle() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return mPodcastSubtitle;
	}
	
	public String getDescription() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return mPodcastDescription;
	}
	
	public String getImage() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return mPodcastImage;
	}
	
	public String getPubDate() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return mPodcastPubDate;
	}
	
	public String getURL() {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return mPodcastURL;
	}
	
}
