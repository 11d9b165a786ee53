package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback {
    private boolean mThemeInitialized = false;
    private boolean mThemeTiledLayout = false;
    private String mThemeColor = "#000000";

    private HeaderGridView mPlaylistGridView;
    private FeedGridViewAdapter mFeedGridViewAdapter;

    private ListView mPlaylistListView;
    private FeedListViewAdapter mFeedListViewAdapter;

    private TextView mNowPlayingTitle;
    private TextView mNowPlayingSubtitle;
    private TextView mNowPlayingFavorite;
    private ImageView mNowPlayingThumbnail;
    private ImageView mNowPlayingFreeBanner;
    private ImageView mNowPlayingPromotion;

    private ListView mFeaturedListView;
    private ViewGroup mFeaturedCoverFlowHorizontalView;
    private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter;
    private HorizontalScrollView mFeaturedCoverFlowScrollView;
    private TextView mScrollFeaturedCoverFlowLeftArrow;
    private TextView mScrollFeaturedCoverFlowRightArrow;

    private String mStationTitle = null;
    private String mStationCode = null;
    private String mNowPlayingFavoriteState;
    private boolean mNowPlayingSongType;
    private ArrayList<String> mNowPlayingEntourageStuntClipIDs;
    private View mFeedFragmentView;
    private View mFeaturedSectionCoverFlowView;
    private Switch mSwitchStream;
    private Handler mAutomaticScrollFeaturedHandler = null;

    private Handler mAutomaticPlayBarHandler = null;
    private boolean mAudioBarAutomaticallyHidden = false;

    @Override
    public void setAudioProgress(String uniqueID, String start, int duration, int progress, String end) {
        try {General.Log.v();} catch (Exception ignore) {}
        try {
            if (isGridViewEnabled()) {
                return;
            }
            if (mFeedListViewAdapter.getCount() <= 1) {
                return;
            }

            int firstItem = 1;
            if (mPlaylistListView.getChildAt(firstItem).getTop() < 0) {
                firstItem += 1;
            }
            int lastItem = mPlaylistListView.getChildCount() - 1;
            if (mPlaylistListView.getChildAt(lastItem).getBottom() + 1  > mPlaylistListView.getHeight()) {
                lastItem = lastItem - mFeedFeaturedViewAdapter.getCount() - 1;
            }

            for (int i = firstItem; i <= lastItem; i += 1) {
                View feedStreamCell = mPlaylistListView.getChildAt(i);
                try {
                    String cellUniqueID;
                    if (feedStreamCell instanceof FeedStreamAudioListViewCell) {
                        cellUniqueID = ((FeedStreamAudioListViewCell)feedStreamCell).getUniqueID();
                    } else {
                        cellUniqueID = ((FeedStreamListViewCell)feedStreamCell).getUniqueID();
                    }
                    if (uniqueID.equals(cellUniqueID)) {
                        ((BaseCell)feedStreamCell).setAudioProgress(start, duration, progress, end);
                        break;
                    }
                } catch (Exception e) {
                    try {General.Log.w(e.getMessage());} catch (Exception ignore) {}
                }
            }
        } catch (Exception e) {
            try {General.Log.w(e.getMessage());} catch (Exception ignore) {}
        }
    }

    private void scrollFeaturedRight() {
        try {General.Log.v();} catch (Exception ignore) {}
        int featuredCoverFlowCurrentPosition = featureCoverFlowCurrentPosition() - 1;
        if (featuredCoverFlowCurrentPosition >= 0) {
            featuredCoverFlowScrollTo(featuredCoverFlowCurrentPosition);
        }
    }


    private void scrollFeaturedLeft(boolean rollover) {
        try {General.Log.v();} catch (Exception ignore) {}
        int featuredCoverFlowCurrentPosition = featureCoverFlowCurrentPosition();
        if (featuredCoverFlowCurrentPosition >= 0) {
            if (featuredCoverFlowCurrentPosition +1 >= mFeaturedCoverFlowHorizontalView.getChildCount()) {
                if (rollover) {
                    featuredCoverFlowScrollTo(0);
                }
            } else {
                featuredCoverFlowScrollTo(featuredCoverFlowCurrentPosition + 1);
            }
        }
    }

    private void automaticallyScrollFeaturedLeft() {
        try {General.Log.v();} catch (Exception ignore) {}
        mAutomaticScrollFeaturedHandler = new Handler();
        mAutomaticScrollFeaturedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {General.Log.v();} catch (Exception ignore) {}
                if (mAutomaticScrollFeaturedHandler != null) {
                    scrollFeaturedLeft(true);
                    rescheduleAutomaticallyScrollFeaturedLeft();
                }
            }
        }, 10000);
    }

    private void cancelAutomaticallScrollFeaturedLeft() {
        try {General.Log.v();} catch (Exception ignore) {}
        if (mAutomaticScrollFeaturedHandler != null) {
            mAutomaticScrollFeaturedHandler.removeMessages(0);
            mAutomaticScrollFeaturedHandler = null;
        }
    }

    private void rescheduleAutomaticallyScrollFeaturedLeft() {
        try {General.Log.v();} catch (Exception ignore) {}
        cancelAutomaticallScrollFeaturedLeft();
        automaticallyScrollFeaturedLeft();
    }

    private void automaticallyRedisplayPlayerBar() {
        try {General.Log.v();} catch (Exception ignore) {}
        mAutomaticPlayBarHandler = new Handler();
        mAutomaticPlayBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {General.Log.v();} catch (Exception ignore) {}
                if (mAutomaticPlayBarHandler != null) {
                    if (mAudioBarAutomaticallyHidden) {
                        restoreAudioPlayerBar();
                        mAudioBarAutomaticallyHidden = false;
                    }
                }
            }
        }, 2500);
    }

    private void cancelRedisplayPlayerBar() {
        try {General.Log.v();} catch (Exception ignore) {}
        if (mAutomaticPlayBarHandler != null) {
            mAutomaticPlayBarHandler.removeMessages(0);
            mAutomaticPlayBarHandler = null;
        }
    }

    private void initializeNowPlayingView() {
        try {General.Log.v();} catch (Exception ignore) {}
        JSONObject stationJSON = null;
        if (resolveFeedHasMultipleStreams()) {
            if (mSwitchStream.isChecked()) {
                stationJSON = resolveSecondaryStreamingStationJSON();
            } else {
                stationJSON = resolvePrimaryStreamingStationJSON();
            }
        } else {
            if (isPersonalityFeed()) {
                stationJSON = resolveCurrentStationJSON(mStationCode);
            }
            if (stationJSON == null) {
                stationJSON = resolveCurrentStationJSON();
            }
        }
        String imageURL;
        if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
            imageURL = General.getText(stationJSON, "tile_url");
        } else {
            imageURL = General.getText(stationJSON, "big_logo_url");
        }
        if (!TextUtils.isEmpty(imageURL)) {
            LocalModel.getPrivateImageManager().download(imageURL, -1, -1, mNowPlayingThumbnail, null, null);
        } else {
            mNowPlayingThumbnail.setImageResource(isArtistFeed() ? R.color.color_black : R.color.color_white);
        }
        mNowPlayingThumbnail.clearAnimation();
        if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
            mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            mNowPlayingFavorite.clearAnimation();
            mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
            mNowPlayingFreeBanner.clearAnimation();
            mNowPlayingPromotion.setVisibility(View.INVISIBLE);
            mNowPlayingPromotion.clearAnimation();
            mNowPlayingSubtitle.setText("");
            mNowPlayingSubtitle.setVisibility(View.GONE);
        }
    }

    private void refreshView(String text, boolean includeFeatured) {
        try {General.Log.v();} catch (Exception ignore) {}

        if (!mThemeInitialized) {
            initializeThemedControls();                                                             // @See {FeedFragment}-initializeThemedControls
        }

        if (isGridViewEnabled()) {
            mFeedFragmentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            if (includeFeatured) {
                cancelAutomaticallScrollFeaturedLeft();
                mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
                mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.removeAllViews();
                mFeaturedCoverFlowScrollView.scrollTo(0, 0);
            }
            mFeedGridViewAdapter.clear();
        } else if (isBasicFeaturedViewEnabled()) {
            if (includeFeatured) {
                cancelAutomaticallScrollFeaturedLeft();
                mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
                mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.removeAllViews();
                mFeaturedCoverFlowScrollView.scrollTo(0, 0);
            }
        } else {
            if (includeFeatured){
                mFeedFeaturedViewAdapter.clear();
            }
            mFeedListViewAdapter.clear();
        }

        if (!isBasicFeaturedViewEnabled()) {
            mNowPlayingEntourageStuntClipIDs = (mNowPlayingEntourageStuntClipIDs == null ? new ArrayList<String>() : mNowPlayingEntourageStuntClipIDs);
            mNowPlayingEntourageStuntClipIDs.clear();
        }

        int numFeatured = 0;
        if (text != null) {
            try {
                JSONObject songNowPlayingJSON = null;
                JSONObject defaultNowPlayingJSON = null;
                JSONObject promotionNowPlayingJSON = null;
                JSONArray chits = new JSONObject(text).getJSONArray("chits");
                for (int i = 0; i < chits.length(); i += 1) {
                    JSONObject chit = chits.getJSONObject(i);
                    if (chit != null) {
                        boolean isNowPlaying = Boolean.valueOf(General.getText(chit, "now_playing", "false"));
                        boolean isDefaultNowPlaying = Boolean.valueOf(General.getText(chit, "default_now_playing", "false"));
                        boolean isFeatured = Boolean.valueOf(General.getText(chit, "featured", "false"));
                        if (isNowPlaying && !isBasicFeaturedViewEnabled()) {
                            if (isSongType(chit)) {
                                songNowPlayingJSON = chit;
                            } else {
                                if (promotionNowPlayingJSON == null) {
                                    promotionNowPlayingJSON = chit;
                                }
                                mNowPlayingEntourageStuntClipIDs.add(General.getText(chit, "clip-id", null));
                            }
                        } else if (isDefaultNowPlaying && !isBasicFeaturedViewEnabled()) {
                            defaultNowPlayingJSON = chit;
                        } else
                        if (isFeatured) {
                            if (includeFeatured) {
                                appendFeaturedView(chit);                                           // @See {FeedFragment}-appendFeaturedView
                            }
                            numFeatured += 1;
                        } else if (!isBasicFeaturedViewEnabled()) {
                            appendFeedView(i, chit);                                                // @See {FeedFragment}-appendFeedView
                        }
                    }
                }
                if (!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
                    // one empty row per featured clip at the end of the list
                    for (int i = 0; i < numFeatured; i += 1) {
                        appendFeedView(-1, new JSONObject());
                    }
                }
                if (!isBasicFeaturedViewEnabled()) {
                    if (songNowPlayingJSON != null) {
                        refreshNowPlayingView(songNowPlayingJSON);                                   // @See {FeedFragment}-refreshNowPlayingView
                    } else if (defaultNowPlayingJSON != null) {
                        refreshNowPlayingView(defaultNowPlayingJSON);                                // @See {FeedFragment}-refreshNowPlayingView
                    } else if (promotionNowPlayingJSON != null) {
                        mNowPlayingEntourageStuntClipIDs.remove(0);
                        refreshNowPlayingView(promotionNowPlayingJSON);                              // @See {FeedFragment}-refreshNowPlayingView
                    } else {
                        refreshNowPlayingView(null);                                                // @See {FeedFragment}-refreshNowPlayingView
                    }
                }
            } catch (JSONException e) {
                try {General.Log.w(e.getMessage());} catch (Exception ignore) {}
            }
        }
        if (!isBasicFeaturedViewEnabled() && !BusyView.isShowing()) {
            if (isGridViewEnabled()) {
                mFeedGridViewAdapter.notifyDataSetChanged();
            } else {
                if (includeFeatured) {
                    mFeedFeaturedViewAdapter.notifyDataSetChanged();
                }
                mFeedListViewAdapter.notifyDataSetChanged();
            }
        }
        if (numFeatured > 0) {
            if (isGridViewEnabled()) {
                if (mPlaylistGridView.getTag() == null) {
                    mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
                    int Y;
                    if (LocalModel.getHeight() <= 888) {
                        Y = 190;
                    } else if (LocalModel.getHeight() <= 1280) {
                        Y = 260;
                    } else if (LocalModel.getHeight() < 2392) {
                        Y = 380;
                    } else if (LocalModel.getDensity() < 4) {
                        Y = 455;
                    } else {
                        Y = 525;
                    }
                    mPlaylistGridView.setTranslationY(mFeaturedSectionCoverFlowView.getTranslationY() + Y);
                    if (LocalModel.getHeight() <= 888) {
                        mPlaylistGridView.setPadding(5, 0, 5, 195);
                    } else if (LocalModel.getHeight() <= 1280) {
                        mPlaylistGridView.setPadding(10, 0, 10, 270);
                    } else if (LocalModel.getHeight() < 2392) {
                        mPlaylistGridView.setPadding(10, 0, 10, 405);
                    } else if (LocalModel.getDensity() < 4) {
                        mPlaylistGridView.setPadding(15, 0, 15, 470);
                    } else {
                        mPlaylistGridView.setPadding(20, 0, 20, 540);
                    }
                    mPlaylistGridView.setTag(1);
                }
                rescheduleAutomaticallyScrollFeaturedLeft();
            } else if (isBasicFeaturedViewEnabled()) {
                audioPlayerBarVisibilityChanged();
                mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
                rescheduleAutomaticallyScrollFeaturedLeft();
            } else {
                float YOffset;
                if (LocalModel.getHeight() <= 888) {
                    YOffset = 100f;
                } else if (LocalModel.getHeight() <= 1280) {
                    YOffset = 130f;
                } else if (LocalModel.getHeight() < 2392) {
                    YOffset = 184f;
                } else if (LocalModel.getDensity() < 4) {
                    YOffset = 235f;
                } else {
                    YOffset = 245f;
                }
                float extraYOffset;
                if (LocalModel.getHeight() <= 888) {
                    extraYOffset = 13f;
                } else if (LocalModel.getHeight() <= 1280) {
                    extraYOffset = 21f;
                } else if (LocalModel.getHeight() < 2392) {
                    extraYOffset = 53f;
                } else if (LocalModel.getDensity() < 4) {
                    extraYOffset = 25f;
                } else {
                    extraYOffset = 72f;
                }
                mPlaylistListView.setTranslationY((mFeaturedListView.getTranslationY() + (numFeatured * YOffset) + extraYOffset));
            }
        } else {
            if (isGridViewEnabled()) {
                mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
                mPlaylistGridView.setTranslationY(mFeaturedCoverFlowScrollView.getTranslationY());
            } else if (isBasicFeaturedViewEnabled()) {
                mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
            } else {
                float extraYOffset;
                if (LocalModel.getHeight() <= 888) {
                    extraYOffset = 16f;
                } else if (LocalModel.getHeight() <= 1280) {
                    extraYOffset = 20f;
                } else if (LocalModel.getHeight() < 2392) {
                    extraYOffset = 30f;
                } else {
                    extraYOffset = 36f;
                }
                mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() + extraYOffset);
            }
        }
    }

    private void resolveNowPlayingTitle() {
        try {General.Log.v();} catch (Exception ignore) {}
        if (mNowPlayingTitle != null && mThemeInitialized) {
            if (isArtistFeed()) {
                if (mStationTitle != null) {
                    mNowPlayingTitle.setTypeface(LocalModel.getArtistTypeface());
                    mNowPlayingTitle.setText(mStationTitle);
                    mNowPlayingTitle.setTextSize(40);
                } else {
                    mNowPlayingTitle.setTypeface(LocalModel.getClipAppTypeface());
                    mNowPlayingTitle.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
                    mNowPlayingTitle.setTextSize(35);
                }
            } else {
                if (mThemeTiledLayout) {
                    mNowPlayingTitle.setTypeface(LocalModel.getArtistTypefaceBold());
                    mNowPlayingTitle.setTextColor(Color.parseColor(mThemeColor));
                } else {
                    mNowPlayingTitle.setTypeface(LocalModel.getTypeface());
                }
                if (mStationTitle != null && !mStationTitle.isEmpty()) {
                    mNowPlayingTitle.setText(mStationTitle);
                } else {
                    String stationName;
                    if (!getMainActivity().isServiceStreaming() || (isBasicViewEnabled() || isBasicFeaturedViewEnabled())) {
                        stationName = resolveCurrentStationName();
                    } else {
                        String feedStreamingStationCode = LocalModel.getFeedStationCode();
                        String clipStreamStationCode = getClipStreamStationCode();                  // @See {FeedFragment}-getClipStreamStationCode
                        if (feedStreamingStationCode != null && clipStreamStationCode != null && feedStreamingStationCode.equals(clipStreamStationCode)) {
                            stationName = resolveCurrentStationName();
                        } else {
                            stationName = resolveCurrentStreamingStationName();
                        }
                    }
                    mNowPlayingTitle.setText(stationName);
                }
            }
        }
    }

    private void setNowPlayingThumbState() {
        try {General.Log.v();} catch (Exception ignore) {}
        try {
            if (!isGridViewEnabled()) {
                mNowPlayingFavorite.setTextColor(Color.parseColor(getMainActivity().getResources().getString(getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)));
            }

            if (mNowPlayingFavoriteState != null && !mNowPlayingFavoriteState.isEmpty()) {
                if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_up")) {
                    mNowPlayingFavorite.setTag(1);
                    mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_on));
                    if (!isGridViewEnabled()) {
                        mNowPlayingFavorite.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
                    }
                } else if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_down")) {
                    mNowPlayingFavorite.setTag(0);
                    mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                }
            }
        } catch (Exception ignore) {
        }
    }

    private void refreshNowPlayingThumbState() {
        try {General.Log.v();} catch (Exception ignore) {}
        try {
            mNowPlayingFavorite.clearAnimation();
            if (!mNowPlayingSongType || (isGridViewEnabled() && moreToggleOpen())) {
                mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            } else {
                setNowPlayingThumbState();                                                      // @See {FeedFragment}-setNowPlayingThumbState
                mNowPlayingFavorite.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignore) {
        }
    }

}
