/*
 * Placeholder row for an empty station slot. Any of the three constructors inflates the
 * empty-station layout into the cell. setLayout takes the model but only logs, so what shows
 * depends only on the layout resource.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.miravo.clip.library.R;
import com.miravo.clip.library.json.model.PortalStationEmptyJSONObject;
import com.miravo.library.utility.General;

public class PortalStationEmptyCell extends RelativeLayout {
	
	/**
	 * Stored by each constructor before configureView runs.
	 */
	Context context=null;

	public PortalStationEmptyCell(Context context) {
		super(context);
		this.context=context;
		configureView(context);
	}

	public PortalStationEmptyCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		configureView(context);
	}

	public PortalStationEmptyCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		configureView(context);
	}

	private void configureView(Context context) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		 // Inflating into this attaches the layout's views directly as children of the cell.
		 LayoutInflater.from(context).inflate(R.layout.portal_cell_station_empty, this);
	}

	public void setLayout(PortalStationEmptyJSONObject station) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		return;
	}
}
