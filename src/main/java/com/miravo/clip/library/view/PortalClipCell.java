/*
 * Builds the portal's clip row at construction time. It reads the search-enabled setting, inflates
 * the compact or the full layout to match, and wires click handlers that open screens through
 * MainActivity, so the context passed in must be a MainActivity. The full layout also gets a
 * browse-all-stations entry; setLayout does nothing.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class PortalClipCell extends RelativeLayout {

	Context context=null;
	
	public PortalClipCell(Context context) {
		super(context);
		this.context=context;
		configureView(context);
	}

	private void configureView(final Context context) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		//Determine if Search is enabled
		boolean SearchEnabled = Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(false)));
		
		
		// The fallback passed in is "false", and Boolean.parseBoolean yields true only for "true"
		// in any letter case, so any other value selects the full layout; the setting is read
		// once, so existing cells keep their layout after it changes.
		if (SearchEnabled) {
				//Use smaller cell if search enabled
			 LayoutInflater.from(context).inflate(R.layout.portal_cell_clip_compact, this);

		} else {
				LayoutInflater.from(context).inflate(R.layout.portal_cell_clip, this);
		}
		
			
		// The clipping button is looked up in either layout.
		ImageView clipButton = (ImageView) findViewById(R.id.clipping_button);
		clipButton.setOnClickListener(
			    new View.OnClickListener() {
			        @Override
			        public void onClick(View arg0) {
			        	
						try { General.Log.v(); } catch (Exception e) {};
						
			        	// A failing haptic call is logged and navigation to the fragment still
			        	// happens.
			        	try {
				    		if (PortalClipCell.this.isHapticFeedbackEnabled()) {									
								PortalClipCell.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);	
							}
			    		} catch (Exception e) {
							try {
								General.Log.w(e.getMessage());
							} catch (Exception ex) { }
						}

			            ((MainActivity)context).displayRadioactiveFragment(new Bundle());

			        }

			    }
		);
		
		// The browse views are looked up only for the full layout.
		if (!SearchEnabled) {
			View browseAllStations = findViewById(R.id.browse_all_stations);
			browseAllStations.setOnClickListener(
				    new OnClickListener() {
				        @Override
				        public void onClick(View v) {
				        	
							try { General.Log.v(); } catch (Exception e) {};
							
							// Browse tap uses the short virtual-key pulse, while the clipping
							// button uses the long-press pulse.
							if (v.isHapticFeedbackEnabled()) {									
								v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
							}
				        	((MainActivity)context).displayStationFragment(false);
				        }
		   }
			);
			TextView browseStationsIcon = (TextView) findViewById(R.id.browse_stations_icon);
			Typeface face = LocalModel.getClipAppTypeface();
			browseStationsIcon.setTypeface(face);
			browseStationsIcon.setText(getResources().getString(R.string.icon_browse_stations));
			browseStationsIcon.setTextSize(25);
			
			TextView viewAllStations = (TextView) findViewById(R.id.view_all_stations);
			face = LocalModel.getTypeface();
			viewAllStations.setTypeface(face);
		}
		
		TextView subtitle = (TextView) findViewById(R.id.subtitle);
		Typeface face = LocalModel.getTypeface();
		subtitle.setTypeface(face);

	}

	public void setLayout() {
	}

}
