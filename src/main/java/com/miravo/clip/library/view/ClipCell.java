/*
 * Renders one row of a clip list from a JSON clip object. Each constructor stores the context and
 * calls configureView, which inflates the row layout, caches its child views, hides the new banner
 * and the consumed icon, and decodes the shared default thumbnail if it is not loaded yet.
 * setLayout is then called with a clip and sets the background, banner, thumbnail, song mask, text
 * colors, texts and consumed icon from that clip's fields. The static default bitmap is shared by
 * every cell as both the loading image and the fallback image.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.SmartImageDownloader;

import org.json.JSONObject;

public class ClipCell extends RelativeLayout {

    /**
     * Key names for the clip JSON object passed to setLayout; only some of them are read in this
     * class.
     */
    public static final String ID = "clip-id";
    public static final String TITLE = "clip-title";
    public static final String SUB_TITLE = "clip-subtitle";
    public static final String RADIO_STATION = "radio-station";
    public static final String DETAIL_URL = "clip-detail-url";    
    public static final String MESSAGE_TEXT = "message-text";
    public static final String LABEL_TEXT = "label-text";
    public static final String TYPE_TEXT = "clip-type-text";
    public static final String TYPE_BANNER = "clip-type-color";
    public static final String THUMBNAIL_IMAGE_URL = "thumbnail-image";
    public static final String CLIP_DATE = "clip-date";
    public static final String KEYWORDS = "keywords";
    public static final String STATE = "state";
    public static final String STATE_ACTIVE = "active";
    public static final String STATE_INACTIVE = "inactive";
    public static final String VIEWED = "viewed";
    public static final String EXPIRATION_DATE = "expiration-date";    
    public static final String CONSUMED = "consumed";

    private RelativeLayout mCell;
    private ImageView mThumbnail;
    private ImageView mSongMask;
    private ImageView mNewBanner;
    
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mRadioStation;
    private TextView mConsumed;

    /**
     * Shared by all instances: the first configureView fills it, and later cells reuse it instead
     * of decoding again.
     */
    private static Bitmap mDefaultImage = null;
    
    Context context = null;
    
    public ClipCell(Context context) {
        super(context);
        // Logging failures are swallowed so they can never stop construction.
        try { General.Log.v(); } catch (Exception e) {}
        this.context = context;
        configureView(context);
    }

    public ClipCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        try { General.Log.v(); } catch (Exception e) {}
        this.context = context;
        configureView(context);
    }

    public ClipCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try { General.Log.v(); } catch (Exception e) {}
        this.context = context;
        configureView(context);
    }
       
    /**
     * Must run before setLayout, because it fills every view field that setLayout dereferences.
     */
    private void configureView(Context context) {

        try { General.Log.v(); } catch (Exception e) {}
        
        LayoutInflater.from(context).inflate(R.layout.clip_list_cell, this);
        
        mCell = (RelativeLayout) findViewById(R.id.cell);
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);
        mSongMask = (ImageView) findViewById(R.id.song_mask);
        mNewBanner = (ImageView) findViewById(R.id.new_banner);
        showNewBanner(false);
        
        mTitle = (TextView) findViewById(R.id.title);
        mSubTitle = (TextView) findViewById(R.id.sub_title);
        mRadioStation = (TextView) findViewById(R.id.radio_station);

        mConsumed = (TextView) findViewById(R.id.consumed_icon);
        // The consumed marker is drawn as text, using the icon_consumed string in the clip-app
        // typeface.
        mConsumed.setTypeface(LocalModel.getClipAppTypeface());
        mConsumed.setText(getResources().getString(R.string.icon_consumed));
        showConsumed(false);
        
        // Decoded only while the field is still null, so only the first cell pays for it; sampling
        // targets 150 by 150.
        if (mDefaultImage == null)
            mDefaultImage = SmartImageDownloader.decodeSampledBitmapFromResource(getResources(), R.drawable.loading_music, 150, 150);

    }
    /**
     * Sets every visual part of the cell on each call, so a reused cell shows only the new clip's
     * data. The one exception is the background, which is kept when the new color fails to parse.
     */
    public void setLayout(JSONObject clip, boolean evenPosition) {
        try { General.Log.v(); } catch (Exception e) {}
        
        final String clipBackgroundColor = "clip-background-color";
        String backgroundColor = General.getText(clip, clipBackgroundColor, null);
        if (backgroundColor != null && backgroundColor.trim().length() != 0)
        {
            // A bare hex value gets a hash prefix, so FF8800 becomes #FF8800. A value that
            // Color.parseColor rejects is ignored, and the current background stays.
            if(!backgroundColor.contains("#"))
                backgroundColor = String.format("#%s", backgroundColor);
            try
            {
                mCell.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            // When no color is given, the cell falls back to the standard list selector drawable.
            mCell.setBackgroundResource(R.drawable.list_selector);
        }

        // The banner shows unless viewed reads as true. Boolean.valueOf is true only for "true" in
        // any letter case, so "false", "no" or "1" all mark the clip new. The default "true" hides
        // the banner.
        Boolean newClip = ! Boolean.valueOf( General.getText(clip, ClipCell.VIEWED, String.valueOf(true)) );
        showNewBanner(newClip);
        
        // Download and set the thumbnail image.
        try {
            // Cleared first so a recycled cell does not keep showing the previous clip's image
            // while the new one loads.
            mThumbnail.setImageBitmap(null);
            // getString throws when the key is absent, which lands in the catch and shows the
            // default image. A JSON null comes back as the text "null" and is handled on the next
            // line.
            String thumbnailURL = clip.getString(ClipCell.THUMBNAIL_IMAGE_URL);
            String stationID;
            if (thumbnailURL == null || thumbnailURL.equals("null") || thumbnailURL.length() == 0) {
                // With no URL, the key is the fixed string "radio-station_thumbnail-image", the
                // same for every clip without a URL.
                stationID = ClipCell.RADIO_STATION + "_" + ClipCell.THUMBNAIL_IMAGE_URL;
            } else {
                stationID = thumbnailURL;
            }
            // Passes the key, the target view and the default bitmap to the shared image manager.
            LocalModel.getSharedImageManager().download(stationID, -1, -1, mThumbnail, mDefaultImage, null);
        }
        catch (Exception ex)
        {
            mThumbnail.setImageBitmap(mDefaultImage);
        }
        
        // Check for type of thumbnail (artwork or song artwork)
        String type = General.getText(clip, ClipCell.TYPE_TEXT, null);
        // Only the exact type "song" shows the mask over the thumbnail.
        Boolean song = (type != null && type.equals("song"));
        showSongMask(song);

        // One text color is used for the title, subtitle and station. Without one, the dark gray
        // resource string is used; otherwise a bare hex gets its # prefix.
        String color = General.getText(clip, "clip-text-color", null);
        if (color == null || color.trim().length() == 0)
        {
            color = getResources().getString(R.color.color_dark_gray);
        } else {
	        if(!color.contains("#"))
	            color = String.format("#%s", color);
        }
        // Each parse is guarded separately, and an unparseable color leaves that view with its
        // previous color.
        try { mTitle.setTextColor(Color.parseColor(color)); } catch (Exception ex) {}
        mTitle.setText(General.getText(clip, ClipCell.TITLE));
        mTitle.setTypeface(LocalModel.getTypeface());

    	try { mSubTitle.setTextColor(Color.parseColor(color)); } catch (Exception ex) {}
        mSubTitle.setText(General.getText(clip, ClipCell.SUB_TITLE));
        mSubTitle.setTypeface(LocalModel.getTypeface());

    	try { mRadioStation.setTextColor(Color.parseColor(color)); } catch (Exception ex) {}
        mRadioStation.setText(General.getText(clip, ClipCell.RADIO_STATION));
        mRadioStation.setTypeface(LocalModel.getTypeface());

        // The consumed icon shows only when the value reads as true in any letter case; the
        // default "false" keeps it hidden.
        Boolean consumed = Boolean.valueOf( General.getText(clip, ClipCell.CONSUMED, String.valueOf(false)) );
        showConsumed(consumed);
      }

    /**
     * INVISIBLE rather than GONE keeps the view's space, so the row layout does not shift when the
     * banner, mask or icon toggles.
     */
    private void showNewBanner(Boolean newClip) {
        try { General.Log.v(); } catch (Exception e) {}
        if (newClip)
            mNewBanner.setVisibility(View.VISIBLE);
        else
            mNewBanner.setVisibility(View.INVISIBLE);
    }
    private void showSongMask(Boolean song) {
        try { General.Log.v(); } catch (Exception e) {}
        if (song)
            mSongMask.setVisibility(View.VISIBLE);
        else
            mSongMask.setVisibility(View.INVISIBLE);
    }
    private void showConsumed(Boolean consumed) {
        try { General.Log.v(); } catch (Exception e) {}
        if (consumed)
            mConsumed.setVisibility(View.VISIBLE);
        else
            mConsumed.setVisibility(View.INVISIBLE);
    }
}
