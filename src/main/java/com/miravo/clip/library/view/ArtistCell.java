/*
 * Builds one reusable row of the artist list. It inflates its layout once, then setLayout rebinds
 * it to a JSON record and row index each time the row is given new data. A favorite toggle reports
 * its new state and the current index to the list fragment. The thumbnail is fetched through the
 * shared image manager with the cell as callback, and once the image is ready the favorite icon
 * and the thumbnail frame fade in. The fade-end callback then marks each faded view visible.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONObject;

public class ArtistCell extends RelativeLayout implements IImageDownloaderCallback, General.IFadeViewCallback
{
	private TextView mFavorite;
	/**
	 * Local copy of the favorite state. It is reset from the record on every setLayout and flipped
	 * on each tap, so the icon and the value sent to the fragment stay in step.
	 */
	private boolean mIsFavorite;
	/**
	 * Index of the record now bound. Rows are reused, so the click handler reads this at tap time
	 * instead of capturing an index when the listener is built.
	 */
	private int mPosition;
	private ImageView mThumbnail, mThumbnailFrame;
	private ArtistListFragment mFragment = null;
	
	Context context = null;
	
	public ArtistCell(Context context, ArtistListFragment fragment)
	{
		super(context);
		
		try { General.Log.v(); } catch(Exception ex) {}
		
		this.context = context;
		
		mFragment = fragment;
		
		configureView(context);
	}
	
	private void configureView(Context context)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
	    LayoutInflater.from(context).inflate(R.layout.artist_list_cell, this);
	    
	    mFavorite = (TextView)this.findViewById(R.id.favorite);
	    mFavorite.setTypeface(LocalModel.getClipAppTypeface());
	    mFavorite.setText(getResources().getString(R.string.icon_favorite_off));
	    mFavorite.setTextSize(35);
	    mFavorite.setOnClickListener(new OnClickListener()
	    {
	    	@Override
	    	public void onClick(View view)
	    	{
	    		try { General.Log.v(); } catch(Exception ex) {}
	    		
	    		// The state is flipped first, then the new state is reported and the icon redrawn
	    		// from it; e.g. off becomes on, the fragment receives (position, true), and the on
	    		// icon is shown.
	    		mIsFavorite = !mIsFavorite;
	    		mFragment.favoriteClicked(mPosition, mIsFavorite);
	    		mFavorite.setText(mIsFavorite ? getResources().getString(R.string.icon_favorite_on) : getResources().getString(R.string.icon_favorite_off));
	    	}
	    });

	    mThumbnail = (ImageView)this.findViewById(R.id.thumbnail);
	    mThumbnailFrame = (ImageView)this.findViewById(R.id.thumbnail_frame);
	}
	
	public void setLayout(JSONObject object, int position)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		mPosition = position;
		
	    // Both views stay hidden until the thumbnail callback fades them in, so a reused row does
	    // not show the previous record's favorite or frame while the new image loads.
	    mFavorite.setVisibility(View.INVISIBLE);
	    mThumbnailFrame.setVisibility(View.INVISIBLE);

	    // Boolean.valueOf is true only for the text "true" in any case; a missing key falls back
	    // to "false", and any other text also reads as false.
	    boolean isNowPlaying = Boolean.valueOf(General.getText(object, "now_playing", "false"));
	    if (isNowPlaying)
	    {
	    	mFavorite.setTextColor(Color.parseColor(getResources().getString(R.color.color_pale_yellow)));
	    	mThumbnailFrame.setBackgroundResource(R.color.color_pale_yellow);
	    }
	    else
	    {
	    	mFavorite.setTextColor(Color.parseColor(getResources().getString(R.color.color_white)));
	    	mThumbnailFrame.setBackgroundResource(R.color.color_white);
	    }
	    
	    boolean isFavorite = Boolean.valueOf(General.getText(object, "favorite", "false"));
    	if (isFavorite)
    	{
    		mIsFavorite = true;
    		mFavorite.setText(getResources().getString(R.string.icon_favorite_on));
    	}
    	else
    	{
    		mIsFavorite = false;
    		mFavorite.setText(getResources().getString(R.string.icon_favorite_off));
    	}
    	
	    // The old bitmap is cleared first so a recycled row shows no stale artwork while the
	    // download runs; passing this cell as callback is what triggers the fade-in below.
	    mThumbnail.setImageBitmap(null);
	    LocalModel.getSharedImageManager().download(General.getText(object, "tile_url"), -1, -1, mThumbnail, null, this);
	}

	@Override
	public boolean onShouldImageBeShown(ImageView imageView)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		// The frame fades over twice this value, so the icon finishes at 500 ms and the frame at
		// 1000 ms. The method returns true in every case.
		long fadeDuration = 500;
		
		General.fadeViewIn(this, mFavorite, fadeDuration, false);
		General.fadeViewIn(this, mThumbnailFrame, fadeDuration * 2, false);
		
		return true;
	}
	
	@Override
	public void onImageCached(Uri uri, Bitmap image)
	{
	}

	@Override
	public void onFadeViewInEnd(View view)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		// Each fade started above names this cell as its callback, so every faded view is set
		// VISIBLE here when its fade ends.
		view.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onFadeViewOutEnd(View view)
	{
	}
}
