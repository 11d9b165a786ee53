/*
 * Shows one menu drawer tile: an icon glyph in the app's icon typeface above a bold title.
 * setLayout copies both from a MenuDrawerItem.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class MenuDrawerGridItem extends BaseCell {

	private TextView mIcon;
	private TextView mTitle;
    private Context mContext = null;

	public MenuDrawerGridItem(Context context) {
		super(context);
        mContext=context;
		this.configureView();
	}

	private void configureView() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
		// Inflates the tile layout into this view and fixes the fonts and sizes once, so setLayout
		// only changes text.
		LayoutInflater.from(this.mContext).inflate(R.layout.menu_drawer_grid_tiled_item, this);
		mIcon = (TextView)findViewById(R.id.icon);
		mIcon.setTypeface(LocalModel.getClipAppTypeface());
		mIcon.setTextSize(38);
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getArtistTypefaceBold());
		mTitle.setTextSize(15);
	}

	public void setLayout(MenuDrawerItem menuItem) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
        mIcon.setText(menuItem.getIcon());
		// The title is shown in the default locale's upper case; a null title throws here.
		mTitle.setText(menuItem.getTitle().toUpperCase());
	}

}
