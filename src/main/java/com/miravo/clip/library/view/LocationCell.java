/*
 * Shows one location row: a text label plus an icon glyph drawn in the app's icon typeface. The
 * icon is hidden until setLayout marks the row as the default.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class LocationCell extends RelativeLayout {
	public static final String CITY = "city";
	public static final String STATE = "state";
    Context context = null;
	private TextView mIcon;
	private TextView mLocation;

	public LocationCell(Context context) {
		super(context);
		// All three constructors store the context and inflate the same layout, so the row works
		// from code or from XML.
		this.context = context;
		this.configureView(context);
	}

	public LocationCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.configureView(context);
	}

	public LocationCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.configureView(context);
	}

	private void configureView(Context context) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
		LayoutInflater.from(context).inflate(R.layout.location_cell, this);
		mIcon = (TextView)findViewById(R.id.icon);
		mIcon.setTypeface(LocalModel.getClipAppTypeface());
		// Starts with the location glyph, then hides it until setLayout marks the row as default.
		mIcon.setText(getResources().getString(R.string.icon_location));
		mIcon.setTextSize(20);
		mIcon.setVisibility(View.GONE);
		mLocation = (TextView)findViewById(R.id.location);
		mLocation.setTypeface(LocalModel.getTypeface());

	}

	/**
	 * Sets the layout for the location textView
	 * @param location current location
	 * @param isDefault whether the location is currently selected or not
	 */
	public void setLayout(String location, boolean isDefault) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        // For the default row, a label ending in "(Disabled)" gets the settings glyph and any
        // other label the location glyph; for other rows the icon text stays the same and the icon
        // is hidden.
        mIcon.setText((isDefault) ? (location.endsWith("(Disabled)")) ? getResources().getString(R.string.icon_settings) :
                getResources().getString(R.string.icon_location) : mIcon.getText());
        mIcon.setVisibility((isDefault) ? View.VISIBLE : View.GONE);
		mLocation.setText(location);
	}
}
