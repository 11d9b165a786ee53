package com.miravo.clip.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Cell shown when no podcast feeds are in the list.
 * 
 */
public class PodcastCellEmpty extends RelativeLayout {

	// ==============================================================================================
	// Constructors
	// ==============================================================================================

	public PodcastCellEmpty(Context context) {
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
	 * Inflates the empty cell layout.
	 * 
	 * @param context
	 *            The context.
	 */
	private void configureView(Context context) {
		try{
		General.Log.v();
		}catch(Exception e){};
		// The layout is static, so nothing is looked up after inflating.
		LayoutInflater.from(context).inflate(R.layout.cell_podcast_empty, this);
	}

	// ==============================================================================================
	// Public Methods
	// ==============================================================================================

	/**
	 * Called immediately after the cell is created to set content and style.
	 * 
	 * @param playlist
	 *            Unused.
	 * @param evenPosition
	 *            Unused.
	 */
	public void setLayout(JSONObject playlist, boolean evenPosition) {
		// Matches the parameters of PodcastCell.setLayout. Both arguments are ignored, so null is
		// accepted.
		try{
		General.Log.v();
		}catch(Exception e){};
		// NO-OP, nothing to do here.
	}
}
