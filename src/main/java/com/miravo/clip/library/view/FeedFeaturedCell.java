/*
 * Shows a featured item at the top of a feed. The constructor inflates the layout into this view
 * once and caches its child views. setLayout then fills them from a featured JSON object. The
 * background is either a hex color from the stream or, when that value is blank, a selector
 * drawable picked by whether the owning fragment reports an artist feed; the text color defaults
 * to a white resource. The spinner and the logo are toggled by showProgress and showConsumed, and
 * setLayout hides both each time it runs.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class FeedFeaturedCell extends RelativeLayout
{
    private RelativeLayout mContent;
    private ImageView mThumbnail;
    private TextView mFeaturedTitle;
    private TextView mFeaturedDescription;
    private TextView mClipLogo;
    private ProgressBar mProgressBar;
    private ImageView mFeaturedBackgroundFade;
    private ImageView mFeaturedBackgroundOverlay;
    /**
     * Read by setLayout through isArtistFeed whenever the stream has no background color, so it
     * must be non-null by then.
     */
    private FeedFragment mFragment = null;
    Context context = null;

    public FeedFeaturedCell(Context context, FeedFragment feedFragment)
    {
        super(context);
        this.context = context;
        mFragment = feedFragment;

        // setLayout uses the fields assigned here, so this has to finish before any setLayout
        // call.
        configureView(context);
    }

    private void configureView(Context context)
    {
        try { General.Log.v(); } catch (Exception ignored) { }

        LayoutInflater inflater = LayoutInflater.from(context);

        // Passing this view as the root attaches the inflated children to the cell, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.feed_cell_featured, this);

        mContent = (RelativeLayout) this.findViewById(R.id.content);
        mThumbnail = (ImageView) this.findViewById(R.id.thumbnail);
        mProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar);

        mFeaturedTitle = (TextView) this.findViewById(R.id.title);
        mFeaturedTitle.setTypeface(LocalModel.getTypeface());
        mFeaturedDescription = (TextView)this.findViewById(R.id.description);
        mFeaturedDescription.setTypeface(LocalModel.getTypeface());

        mFeaturedBackgroundFade = (ImageView)this.findViewById(R.id.background_fade);
        // Fade and overlay both start hidden; only setLayout shows the overlay.
        mFeaturedBackgroundFade.setVisibility(View.INVISIBLE);
        mFeaturedBackgroundOverlay = (ImageView)this.findViewById(R.id.background_overlay);
        mFeaturedBackgroundOverlay.setVisibility(View.INVISIBLE);

        mClipLogo = (TextView)this.findViewById(R.id.clip_logo);
        mClipLogo.setTypeface(LocalModel.getClipAppTypeface());
        // The logo is a glyph drawn with the icon typeface set on the line above.
        mClipLogo.setText(getResources().getString(R.string.icon_cliplogo));
    }

    public void setLayout(FeedFeaturedJSONObject stream)
    {
        try { General.Log.v(); } catch (Exception ignored) { }

        LocalModel.getSharedImageManager().download(General.getText(stream, "thumbnail-image"), -1, -1, mThumbnail, null, null);
        // The spinner is hidden as soon as the download is requested, not when the image arrives.
        this.showProgress(false);

        String bgColor = General.getText(stream, "clip-background-color", null);

        // A null, empty or whitespace-only color counts as missing, and only that case shows the
        // overlay together with the default selector.
        if (bgColor == null || bgColor.trim().length() == 0) {
            mFeaturedBackgroundOverlay.setVisibility(View.VISIBLE);

            if (mFragment.isArtistFeed()) {
                mContent.setBackgroundResource(R.drawable.list_featured_selector_artist);
            }
            else {
                mContent.setBackgroundResource(R.drawable.list_featured_selector);
            }
        }
        else {
            mFeaturedBackgroundOverlay.setVisibility(View.INVISIBLE);

            // A bare hex value such as "FF8800" becomes "#FF8800"; a value with a "#" anywhere in
            // it is left unchanged.
            if (!bgColor.contains("#")) bgColor = String.format("#%s", bgColor);

            // Color.parseColor throws IllegalArgumentException on a malformed value; it is
            // swallowed, so the background keeps whatever it was before this call.
            try { mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgColor))); } catch (Exception ignored) { }
        }

        String txtColor = General.getText(stream, "clip-text-color", null);

        if (txtColor == null || txtColor.trim().length() == 0) {
            // The color resource is read as text so the same parseColor path below handles both
            // the default and the stream's value.
            txtColor = getResources().getString(R.color.color_white);
        }
        else if (!txtColor.contains("#")) {
            txtColor = String.format("#%s", txtColor);
        }

        try { mFeaturedTitle.setTextColor(Color.parseColor(txtColor)); } catch (Exception ignored) { }
        mFeaturedTitle.setText(General.getText(stream, "clip-title"));
        // Selecting the TextView is what lets a marquee-ellipsized line scroll; the description
        // below does the same.
        mFeaturedTitle.setSelected(true);

        try { mFeaturedDescription.setTextColor(Color.parseColor(txtColor)); } catch (Exception ignored) { }
        mFeaturedDescription.setText(General.getText(stream, "clip-subtitle"));
        mFeaturedDescription.setSelected(true);

        // Each bind resets the consumed indicator to hidden.
        this.showConsumed(false);
    }

    /**
     * The argument is unboxed, so passing null throws NullPointerException; the same holds for
     * showProgress.
     */
    public void showConsumed(Boolean consumed)
    {
        try { General.Log.v(); } catch (Exception ignored) { }

        if (consumed) {
            mClipLogo.setVisibility(View.VISIBLE);
        }
        else {
            mClipLogo.setVisibility(View.INVISIBLE);
        }
    }

    public void showProgress(Boolean showProgress)
    {
        try { General.Log.v(); } catch (Exception ignored) { }

        if (showProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}
