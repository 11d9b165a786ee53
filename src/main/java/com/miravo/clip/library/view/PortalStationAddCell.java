/*
 * Static "add station" row. Each constructor inflates the layout, puts the plus glyph in the app
 * icon typeface and gives the description the regular typeface. setLayout accepts the station
 * model but only logs, so the row looks the same for every station.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.json.model.PortalStationAddJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class PortalStationAddCell extends RelativeLayout {
	
	Context context=null;

	public PortalStationAddCell(Context context) {
		super(context);
		this.context=context;
		configureView(context);
	}

	public PortalStationAddCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		configureView(context);
	}

	public PortalStationAddCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		configureView(context);
	}

	private void configureView(Context context) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		 LayoutInflater.from(context).inflate(R.layout.portal_cell_station_add, this);
		
		// The plus sign is drawn as a glyph, taken from the icon typeface set just before it.
		TextView plus = (TextView) findViewById(R.id.plus);
		Typeface face = LocalModel.getClipAppTypeface();
		plus.setTypeface(face);
		plus.setText(getResources().getString(R.string.icon_plus_sign));
		TextView description = (TextView) findViewById(R.id.description);
		face = LocalModel.getTypeface();
		description.setTypeface(face);
	}

	/**
	 * Takes a model like the other portal cells' setLayout, but nothing from the station is shown.
	 */
	public void setLayout(PortalStationAddJSONObject station) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return;
	}

}
