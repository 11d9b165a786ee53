package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * Cell for podcast categories.
 * 
 */
public class PodcastCategoryCell extends RelativeLayout {

	private RelativeLayout	mContent;
	private TextView		mTitle;
	private TextView		mChevron;

	private String			mPodcastTitle;
	private String			mPodcastURL;

	// ==============================================================================================
	// Constructors
	// ==============================================================================================

	Context context = null;
	
	public PodcastCategoryCell(Context context) {
		super(context);
		this.context = context;
		configureView(context);
	}

	public PodcastCategoryCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		configureView(context);
	}

	public PodcastCategoryCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		configureView(context);
	}

	// ==============================================================================================
	// Private Methods
	// ==============================================================================================

	/**
	 * Inflates the cell layout and styles the title and chevron.
	 * 
	 * @param context
	 *            The context.
	 */
	private void configureView(Context context) {
		try
		{
			General.Log.v();
		}
		catch(Exception e){};
		// This inflates into this cell, so the lookups below search its new children.
		LayoutInflater.from(context).inflate(R.layout.podcast_category_cell, this);

		mContent = (RelativeLayout)findViewById(R.id.content);
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypeface());
		mChevron = (TextView)findViewById(R.id.chevron);
		mChevron.setTypeface(LocalModel.getClipAppTypeface());
		mChevron.setText(this.getResources().getString(R.string.icon_chevron_right));
		mChevron.setTextSize(15);
	}

	// ==============================================================================================
	// Public Methods
	// ==============================================================================================

	/**
	 * Called immediately after the cell is created to set content and style.
	 * 
	 * @param title
	 *            The category title.
	 * @param url
	 *            The category URL.
	 * @param evenPosition
	 *            True if the cell is at an even position, used when no background color is given.
	 * @param backgroundColor
	 *            The background color, or null.
	 * @param textColor
	 *            The title text color, or null.
	 */
	@SuppressWarnings("deprecation")
	public void setLayout(String title, String url, boolean evenPosition, String backgroundColor,
			String textColor) {
		try
		{
			General.Log.v();
		}
		catch(Exception e){};
		mPodcastTitle = title;
		mPodcastURL = url;
		mTitle.setText(title);
		// Selecting the title allows it to marquee when the layout sets that ellipsize mode.
		mTitle.setSelected(true);
		// An explicit color overrides the alternating rows. Color.parseColor throws
		// IllegalArgumentException for a string it cannot parse, for example one without a leading
		// "#".
		if (backgroundColor != null) {
			mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
		} else {
			// Without a color, rows alternate by position between very light gray and white.
			if (evenPosition)
				mContent.setBackgroundResource(R.color.color_very_light_gray);
			else
				mContent.setBackgroundResource(R.color.color_white);
		}

		// A null color keeps whatever text color the title already has, including one from an
		// earlier call.
		if (textColor != null) {
			mTitle.setTextColor(Color.parseColor(textColor));
		}
	}

	/**
	 * Highlights the cell.
	 */
	public void setSelected() {
		try
		{
			General.Log.v();
		}
		catch(Exception e){};
		// This no-argument overload is separate from View.setSelected(boolean). It overwrites the
		// background until the next setLayout call.
		mContent.setBackgroundResource(R.color.color_light_gray);
	}

	public String getTitle() {
		try
		{
			General.Log.v();
		}
		catch(Exception e){};
		return mPodcastTitle;
	}

	public String getURL() {
		try
		{
			General.Log.v();
		}
		catch(Exception e){};
		return mPodcastURL;
	}
}
