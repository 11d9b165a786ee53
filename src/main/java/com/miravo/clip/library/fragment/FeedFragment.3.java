package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import java.util.ArrayList;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback
{
    private View mFeedFragmentView = null;

    private TextView mNowPlayingArtistList = null;

    private boolean mNowPlayingSongType = false;

    private boolean mNowPlayingLyricsAvailable = false;

    private TextView mNowPlayingFavorite = null;

    private TextView mNowPlayingLyrics = null;

    private View mMoreToggleView = null;

    private TextView mMoreToggle = null;

    private View mNowPlayingSectionView = null;

    private TextView mNowPlayingOnAir = null;

    private TextView mNowPlayingRadio = null;

    private TextView mNowPlayingStreaming = null;

    private ProgressBar mNowPlayingProgressBar = null;

    private ImageView mNowPlayingThumbnail = null;

    private ImageView mNowPlayingFreeBanner = null;

    private TextView mNowPlayingAlbum = null;

    private TextView mNowPlayingArtist = null;

    private ImageView mNowPlayingPromotion = null;

    private ArrayList<String> mNowPlayingEntourageStuntClipIDs;

    private String mThemeColor = "#000000";

    private String mNowPlayingStuntClipID = null;

    // Sets up the now-playing section: song info, the more menu, lyrics, favorite, radio and streaming buttons.
    private void configureNowPlaying()
    {
        try {General.Log.v();} catch (Exception e) {}

        configureNowPlayingStreams();

        mNowPlayingProgressBar = (ProgressBar) mNowPlayingSectionView.findViewById(R.id.progress_bar);

        if (isGridViewEnabled())
        {
            mNowPlayingAlbum = (TextView) mNowPlayingSectionView.findViewById(R.id.album);
            mNowPlayingAlbum.setTypeface(LocalModel.getArtistTypefaceBold());
            mNowPlayingAlbum.setTextSize(20.f);
            mNowPlayingAlbum.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingAlbum.setText("");
            mNowPlayingAlbum.setSelected(true);

            mNowPlayingArtist = (TextView) mNowPlayingSectionView.findViewById(R.id.artist);
            mNowPlayingArtist.setTypeface(LocalModel.getArtistTypeface());
            mNowPlayingArtist.setTextSize(18.f);
            mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingArtist.setText("");
            mNowPlayingArtist.setSelected(true);

            mFeedFragmentView.setBackgroundResource(R.color.color_black);
        }

        if (isGridViewEnabled())
        {
            TextView moreStub = (TextView) mNowPlayingSectionView.findViewById(R.id.more_stub);
            moreStub.setTypeface(LocalModel.getClipAppTypeface());
            moreStub.setText(getMainActivity().getResources().getString(R.string.icon_more));
            moreStub.setTextSize(45.f);
            moreStub.setTextColor(getResources().getColor(R.color.color_black));
            moreStub.setVisibility(View.INVISIBLE);

            mMoreToggleView = mFeedFragmentView.findViewById(R.id.more);
            mMoreToggleView.setVisibility(View.VISIBLE);

            ImageView moreBackground = (ImageView) mMoreToggleView.findViewById(R.id.more_background);
            moreBackground.setColorFilter(getResources().getColor(R.color.color_white));
            moreBackground.setAlpha(0.5f);

            mMoreToggle = (TextView) mMoreToggleView.findViewById(R.id.more_toggle);
            mMoreToggle.setTypeface(LocalModel.getClipAppTypeface());
            mMoreToggle.setText(getMainActivity().getResources().getString(R.string.icon_more));
            mMoreToggle.setTextSize(45.f);
            mMoreToggle.setTextColor(getResources().getColor(R.color.color_black));
            mMoreToggle.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    if (moreToggleOpen())
                        closeMoreToggle(true);
                    else
                        openMoreToggle();
                }
            });

            View artistLayout = (View) mMoreToggleView.findViewById(R.id.artist_layout);
            artistLayout.setVisibility(View.GONE);

            TextView artistText = (TextView) artistLayout.findViewById(R.id.artist_text);
            artistText.setTypeface(LocalModel.getTypeface());
            artistText.setTextSize(20.f);
            artistText.setTextColor(getResources().getColor(R.color.color_white));

            mNowPlayingArtistList = (TextView) artistLayout.findViewById(R.id.artist);
            mNowPlayingArtistList.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingArtistList.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
            mNowPlayingArtistList.setTextSize(45.f);
            mNowPlayingArtistList.setTextColor(getResources().getColor(R.color.color_white));
            artistLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    if (mNowPlayingArtistList.getVisibility() == View.VISIBLE)
                        getMainActivity().displayArtistListFragment(new Bundle());
                }
            });

            View onAirLayout = (View) mMoreToggleView.findViewById(R.id.on_air_layout);
            onAirLayout.setVisibility(View.GONE);

            TextView onAirText = (TextView) onAirLayout.findViewById(R.id.on_air_text);
            onAirText.setTypeface(LocalModel.getTypeface());
            onAirText.setTextSize(20.f);
            onAirText.setTextColor(getResources().getColor(R.color.color_white));

            mNowPlayingOnAir = (TextView) onAirLayout.findViewById(R.id.on_air);
            mNowPlayingOnAir.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingOnAir.setText(getMainActivity().getResources().getString(R.string.icon_dj_feed_3));
            mNowPlayingOnAir.setTextSize(45.f);
            mNowPlayingOnAir.setTextColor(getResources().getColor(R.color.color_white));
            onAirLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    if (mNowPlayingOnAir.getVisibility() == View.VISIBLE)
                    {
                        getMainActivity().displayOnAirSchedule();

                        closeMoreToggle(false);
                    }
                }
            });

            View myStationsLayout = (View) mMoreToggleView.findViewById(R.id.my_stations_layout);
            myStationsLayout.setVisibility(View.GONE);

            TextView myStationsText = (TextView) myStationsLayout.findViewById(R.id.my_stations_text);
            myStationsText.setTypeface(LocalModel.getTypeface());
            myStationsText.setTextSize(20.f);
            myStationsText.setTextColor(getResources().getColor(R.color.color_white));

            TextView myStations = (TextView) myStationsLayout.findViewById(R.id.my_stations);
            myStations.setTypeface(LocalModel.getClipAppTypeface());
            myStations.setText(getMainActivity().getResources().getString(R.string.icon_browse_stations));
            myStations.setTextSize(45.f);
            myStations.setTextColor(getResources().getColor(R.color.color_white));
            myStationsLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    getMainActivity().onBackPressed();
                }
            });

            View myBookmarksLayout = (View) mMoreToggleView.findViewById(R.id.my_bookmarks_layout);
            myBookmarksLayout.setVisibility(View.GONE);

            TextView myBookmarksText = (TextView) myBookmarksLayout.findViewById(R.id.my_bookmarks_text);
            myBookmarksText.setTypeface(LocalModel.getTypeface());
            myBookmarksText.setTextSize(20.f);
            myBookmarksText.setTextColor(getResources().getColor(R.color.color_white));

            TextView myBookmarks = (TextView) myBookmarksLayout.findViewById(R.id.my_bookmarks);
            myBookmarks.setTypeface(LocalModel.getClipAppTypeface());
            myBookmarks.setText(getMainActivity().getResources().getString(R.string.icon_bookmark));
            myBookmarks.setTextSize(45.f);
            myBookmarks.setTextColor(getResources().getColor(R.color.color_white));
            myBookmarksLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    getMainActivity().displayClipFragment();
                }
            });
        }

        if (isGridViewEnabled())
        {
            mNowPlayingLyrics = (TextView) mNowPlayingSectionView.findViewById(R.id.lyrics);
            mNowPlayingLyrics.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingLyrics.setText(getMainActivity().getResources().getString(R.string.icon_lyrics));
            mNowPlayingLyrics.setTextSize(45.f);
            mNowPlayingLyrics.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingLyrics.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            mNowPlayingLyrics.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    if (mNowPlayingLyrics.getVisibility() == View.VISIBLE)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("available", mNowPlayingLyricsAvailable);
                        bundle.putString("clipID", mNowPlayingStuntClipID);
                        bundle.putString("station", LocalModel.getFeedStationCode());
                        bundle.putString("song", (String) mNowPlayingAlbum.getText());
                        bundle.putString("artist", (String) mNowPlayingArtist.getText());

                        getMainActivity().displayLyricsFragment(bundle);
                    }
                }
            });
        }

        if (!isArtistFeed() && !isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
        {
            mNowPlayingArtistList = (TextView) mNowPlayingSectionView.findViewById(R.id.artist);
            mNowPlayingArtistList.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingArtistList.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
            mNowPlayingArtistList.setTextSize(45.f);
            mNowPlayingArtistList.setTextColor(Color.parseColor(getMainActivity().getResources().getString(getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)));
            mNowPlayingArtistList.setVisibility(View.INVISIBLE);
            mNowPlayingArtistList.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    mNowPlayingArtistList.setEnabled(false);

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    if (mNowPlayingArtistList.getVisibility() == View.VISIBLE)
                        getMainActivity().displayArtistListFragment(new Bundle());
                }
            });
        }

        if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
        {
            TextView nowPlayingFavoriteStub = (TextView) mNowPlayingSectionView.findViewById(R.id.stub);
            if (nowPlayingFavoriteStub != null)
            {
                nowPlayingFavoriteStub.setTypeface(LocalModel.getClipAppTypeface());
                nowPlayingFavoriteStub.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                nowPlayingFavoriteStub.setTextSize(40.f);
            }

            mNowPlayingFavorite = (TextView) mNowPlayingSectionView.findViewById(R.id.favorite);
            mNowPlayingFavorite.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
            mNowPlayingFavorite.setTextSize(40.f);
            mNowPlayingFavorite.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            mNowPlayingFavorite.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // A non-zero tag marks the song as a favorite, so a click toggles it off.
                    if (mNowPlayingFavorite.getVisibility() == View.VISIBLE  && mNowPlayingStuntClipID != null)
                    {
                        if (mNowPlayingFavorite.getTag() == null || ((Integer) mNowPlayingFavorite.getTag()) == 0)
                            nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), "thumbs_up");
                        else
                            nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), "thumbs_down");
                    }
                }
            });
        }

        if (!isArtistFeed())
        {
            mNowPlayingThumbnail.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);

                    mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                    try
                    {
                        if (view.isHapticFeedbackEnabled())
                        {
                            if ((mNowPlayingEntourageStuntClipIDs != null) && (mNowPlayingEntourageStuntClipIDs.size() > 0))
                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            else
                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }
                    catch (Exception e)
                    {
                        try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                    }

                    // Comma-separated list of the entourage clip IDs
                    StringBuilder entourageStuntClipIDs = new StringBuilder();
                    if (mNowPlayingEntourageStuntClipIDs != null)
                    {
                        for (String entourageStuntClipID : mNowPlayingEntourageStuntClipIDs)
                        {
                            if (entourageStuntClipIDs.length() > 0)
                                entourageStuntClipIDs.append(",");

                            entourageStuntClipIDs.append(entourageStuntClipID);
                        }
                    }

                    clipMaterialize(FeedFragment.this, true, mNowPlayingStuntClipID, entourageStuntClipIDs.toString(), isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(), String.valueOf(""), "Now Playing".toUpperCase(), String.valueOf(1));
                }
            });

            if (isGridViewEnabled())
            {
                mNowPlayingThumbnail.setOnLongClickListener(new View.OnLongClickListener()
                {
                    public boolean onLongClick(View view)
                    {
                        boolean result = false;

                        try {General.Log.v();} catch (Exception e) {}

                        try
                        {
                            if (view.isHapticFeedbackEnabled())
                            {
                                if ((mNowPlayingEntourageStuntClipIDs != null) && (mNowPlayingEntourageStuntClipIDs.size() > 0))
                                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                else
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            }
                        }
                        catch (Exception e)
                        {
                            try {General.Log.w(e.getMessage());} catch (Exception e2) {}
                        }

                        // Only songs open the lyrics screen on a long click
                        if (mNowPlayingSongType)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("available", mNowPlayingLyricsAvailable);
                            bundle.putString("clipID", mNowPlayingStuntClipID);
                            bundle.putString("station", LocalModel.getFeedStationCode());
                            bundle.putString("song", (String) mNowPlayingAlbum.getText());
                            bundle.putString("artist", (String) mNowPlayingArtist.getText());

                            getMainActivity().displayLyricsFragment(bundle);

                            result = true;
                        }

                        return result;
                    }
                });
            }

            if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
            {
                mNowPlayingFreeBanner = (ImageView) mNowPlayingSectionView.findViewById(R.id.free_banner);
                mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);

                mNowPlayingPromotion = (ImageView) mNowPlayingSectionView.findViewById(R.id.promo_star);
                mNowPlayingPromotion.setVisibility(View.INVISIBLE);
            }
        }

        mNowPlayingRadio = (TextView) mNowPlayingSectionView.findViewById(R.id.radio);
        if (mNowPlayingRadio != null)
            mNowPlayingRadio.setVisibility(View.GONE);

        if (!isArtistFeed() && !isPersonalityFeed() && getMainActivity().isRadioSupported())
        {
            try
            {
                mNowPlayingRadio.setTypeface(LocalModel.getClipAppTypeface());
                configureRadioButton();

                if (isGridViewEnabled())
                {
                    mNowPlayingRadio.setTextSize(50.f);

                    ((ViewGroup.MarginLayoutParams) mNowPlayingRadio.getLayoutParams()).setMargins(-20,0,0,0);
                }
                else
                    mNowPlayingRadio.setTextSize(55.f);

                mNowPlayingRadio.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        try {General.Log.v();} catch (Exception e) {}

                        BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);

                        if (!isStationRadioPlaying())
                            mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                        if (view.isHapticFeedbackEnabled())
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                        // Switch the radio to this station first, then press the button once it has settled
                        if (getMainActivity().isRadioPoweredOn() && !isStationRadioPlaying())
                        {
                            getMainActivity().onRadioButtonPressed(0);

                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    pressRadioButton();
                                    BusyView.Hide();
                                    mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                                }
                            }, 1000);
                        }
                        else
                        {
                            pressRadioButton();
                            BusyView.Hide();
                            mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            catch (Exception e)
            {
            }
        }

        if (!isArtistFeed())
        {
            mNowPlayingStreaming = (TextView) mNowPlayingSectionView.findViewById(R.id.stream);
            mNowPlayingStreaming.setTypeface(LocalModel.getClipAppTypeface());
            configureStreamingButton();
            setStreamSwitchState();

            if (getMainActivity().isRadioSupported())
            {
                if (isGridViewEnabled())
                {
                    mNowPlayingStreaming.setTextSize(50.f);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(-20,0,0,0);

                    ((ViewGroup.MarginLayoutParams) mNowPlayingFavorite.getLayoutParams()).setMargins(-5, 14, 0, 0);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingLyrics.getLayoutParams()).setMargins(-5, 5, 0, 0);
                }
                else
                {
                    mNowPlayingStreaming.setTextSize(55.f);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(-2,0,0,0);
                }
            }
            else
            {
                if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
                    mNowPlayingStreaming.setTextSize(50.f);
                else
                    mNowPlayingStreaming.setTextSize(75.f);
                
                ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(0,0,0,0);
            }

            mNowPlayingStreaming.setVisibility(View.INVISIBLE);
            mNowPlayingStreaming.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try {General.Log.v();} catch (Exception e) {}

                    BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);

                    if (!isFragmentStreaming())
                        mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                    if (view.isHapticFeedbackEnabled())
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    if (getMainActivity().isNetworkConnected())
                    {
                        // Another station is streaming: stop it, then start this one
                        if (isFragmentStreaming() && !isStationStreaming())
                        {
                            if (isGridViewEnabled())
                                mNowPlayingStreaming.setTextColor(getResources().getColor(R.color.color_black));
                            else
                                mNowPlayingStreaming.setTextColor(Color.parseColor(getMainActivity().getResources().getString(getMainActivity().isRadioSupported() ?  R.color.color_gray :  R.color.color_light_gray)));

                            getMainActivity().hideAudioPlayerBarFragment();

                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    if (getMainActivity().onStreamingButtonPressed(true))
                                    {
                                        new Handler().postDelayed(new Runnable()
                                        {
                                            public void run()
                                            {
                                                BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
                                                mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                                                getMainActivity().onStreamingButtonPressed(true);
                                            }
                                        }, 250);
                                    }
                                }
                            }, 250);
                        }
                        else if (getMainActivity().onStreamingButtonPressed(true))
                        {
                            if (isGridViewEnabled())
                                mNowPlayingStreaming.setTextColor(Color.parseColor(mThemeColor));
                            else
                                mNowPlayingStreaming.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));

                            return;
                        }
                    }

                    BusyView.Hide();
                    mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

}
