/*
 * Row that, once inflated, opens station search through MainActivity when its search area is
 * tapped, so the context must be a MainActivity. It also styles the search icon with the app icon
 * typeface. setLayout does nothing, because all content comes from the layout and resources.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class PortalSearchCell extends RelativeLayout {
	
	/**
	 * Set by each constructor before configureView runs, which reads it for the icon string.
	 */
	Context mContext=null;

	public PortalSearchCell(Context context) {
		super(context);
		mContext=context;
		configureView(context);
	}

	public PortalSearchCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		configureView(context);
	}

	public PortalSearchCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext=context;
		configureView(context);
	}

	private void configureView(final Context context) {
		
		try { General.Log.v(); } catch (Exception e) {};
		
		 LayoutInflater.from(context).inflate(R.layout.portal_cell_search, this);
		
		
		View searchAllStations = findViewById(R.id.search_all_stations);
		searchAllStations.setOnClickListener(
			    new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	
						try { General.Log.v(); } catch (Exception e) {};
						
						// Haptic pulse only when the view allows it; the search screen opens
						// either way.
						if (v.isHapticFeedbackEnabled()) {									
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
						}
			        	((MainActivity)context).displayStationSearchFragment(false);
			        }
	   }
		);
		
		TextView search = (TextView) findViewById(R.id.search_icon);
		Typeface face = LocalModel.getClipAppTypeface();
		search.setTypeface(face);
		// Reuses the browse-stations icon string, here at 17 scaled pixels rather than the 25 used
		// in the clip row.
		search.setText(mContext.getResources().getString(R.string.icon_browse_stations));
		search.setTextSize(17);
	}

	public void setLayout() {
	}

}
