package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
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
import com.miravo.library.utility.Network;

import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback {
    private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter;
    private FeedListViewAdapter mFeedListViewAdapter;
    private FeedGridViewAdapter mFeedGridViewAdapter;

    private boolean mAlreadyEnabled = false;

    private TextView mNowPlayingSubtitle;
    private TextView mNowPlayingLyrics;
    private boolean mNowPlayingSongType;
    private boolean mNowPlayingLyricsAvailable;
    private String mNowPlayingFavoriteState;
    private ArrayList<String> mNowPlayingEntourageStuntClipIDs;
    private String mNowPlayingStuntClipID = null;
    private ImageView mNowPlayingThumbnail;
    private ImageView mNowPlayingPromotion;
    private ImageView mNowPlayingFreeBanner;
    private TextView mNowPlayingArtist;
    private TextView mNowPlayingAlbum;

    private String mThemeColor = "#000000";

    private ViewGroup mFeaturedCoverFlowHorizontalView;

    private ListView mPlaylistListView;

    private Switch mSwitchStream;
    private TextView mSwitchText;

    private String mStationCode = null;
    private String mPlaylistCode = null;
    private String mPrimaryStreamingStationCode = null;
    private String mSecondaryStreamingStationCode = null;

    private void refreshNowPlayingLyricsState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (isGridViewEnabled()) {
            if (mNowPlayingSongType && mNowPlayingLyricsAvailable && moreToggleOpen()) {
                mNowPlayingLyrics.setVisibility(View.VISIBLE);
            } else {
                mNowPlayingLyrics.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
            }
        }
    }

    private void refreshNowPlayingView(JSONObject clipJSON) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (clipJSON != null) {
            mNowPlayingSongType = isSongType(clipJSON);
            mNowPlayingLyricsAvailable = Boolean.valueOf(General.getText(clipJSON, "lyrics_available", "false"));
            mNowPlayingFavoriteState = General.getText(clipJSON, "thumb_state", null);
            mNowPlayingStuntClipID = General.getText(clipJSON, "clip-id", null);

            refreshNowPlayingThumbState();
            refreshNowPlayingLyricsState();

            LocalModel.getSharedImageManager().download(General.getText(clipJSON, "detail-image-url"), -1, -1, mNowPlayingThumbnail, null, null);
            mNowPlayingThumbnail.clearAnimation();

            if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
                boolean freeMusic = Boolean.valueOf(General.getText(clipJSON, "free-music-type", String.valueOf(false)));
                mNowPlayingFreeBanner.setVisibility(freeMusic ? View.VISIBLE : View.INVISIBLE);

                mNowPlayingPromotion.setVisibility(((mNowPlayingEntourageStuntClipIDs != null) && (mNowPlayingEntourageStuntClipIDs.size() > 0) && !isGridViewEnabled()) ? View.VISIBLE : View.INVISIBLE);
                mNowPlayingPromotion.clearAnimation();
            }

            String nowPlayingSong = General.getText(clipJSON, "clip-title");
            String nowPlayingArtist = General.getText(clipJSON, "clip-subtitle");
            String nowPlayingArtistSong = resolveArtistSong(nowPlayingSong, nowPlayingArtist);

            if (isGridViewEnabled()) {

                mNowPlayingAlbum.setText(nowPlayingSong);
                mNowPlayingArtist.setText(nowPlayingArtist);

                String associatedArtist = General.getText(clipJSON, "associated_artist_id");
                if (associatedArtist != null && associatedArtist.length() > 0) {
                    mNowPlayingArtist.setTextColor(Color.parseColor(mThemeColor));

                    final String valueAssociatedArtist = associatedArtist;

                    mNowPlayingArtist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                General.Log.v();
                            } catch (Exception e) {
                            }

                            try {
                                if (view.isHapticFeedbackEnabled())
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            } catch (Exception e) {
                                try {
                                    General.Log.w(e.getMessage());
                                } catch (Exception e2) {
                                }
                            }

                            Bundle bundle = new Bundle();

                            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
                            bundle.putString("station", valueAssociatedArtist);
                            bundle.putString("type", "ARTIST");
                            getMainActivity().displayFeedFragment(bundle, true);
                        }
                    });


                } else {
                    mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
                    mNowPlayingArtist.setOnClickListener(null);
                }
                mNowPlayingSubtitle.setText("");
                mNowPlayingSubtitle.setVisibility(View.GONE);


            } else {
                mNowPlayingSubtitle.setText(nowPlayingArtistSong);
                mNowPlayingSubtitle.setSelected(true);
                mNowPlayingSubtitle.setVisibility(View.VISIBLE);
            }

            collectNowPlayingImpressions(mNowPlayingStuntClipID, clipJSON, 1);

            startMonitoringExpiringSoon(resolveCurrentStationJSON(), clipJSON);

        } else {
            initializeNowPlayingView();
        }
    }

    public static String resolveArtistSong(String song, String artist) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        return String.format("%s%s", song, !(artist.isEmpty()) ? String.format(" | %s", artist) : artist);
    }

    private View featuredAsCell(int position, FeedFeaturedJSONObject feedFeaturedJSONObject) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        RelativeLayout feedCellFeaturedCoverFlowView = null;

        String featuredBannerURL = General.getText(feedFeaturedJSONObject, "featured_banner_image_url");

        if ((featuredBannerURL != null) && (featuredBannerURL.length() > 0)) {
            feedCellFeaturedCoverFlowView = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_wide_cover_flow, null);
        } else {
            feedCellFeaturedCoverFlowView = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_cover_flow, null);
        }

        ImageView thumbnail = (ImageView) feedCellFeaturedCoverFlowView.findViewById(R.id.thumbnail);
        thumbnail.setTag(position);

        if ((featuredBannerURL != null) && (featuredBannerURL.length() > 0)) {
            LocalModel.getSharedImageManager().download(featuredBannerURL, 640, 240, thumbnail, null, this);
        } else {
            LocalModel.getSharedImageManager().download(General.getText(feedFeaturedJSONObject, "detail-image-url"), 320, 320, thumbnail, null, this);
        }

        TextView title = (TextView) feedCellFeaturedCoverFlowView.findViewById(R.id.title);
        title.setTypeface(LocalModel.getArtistTypefaceBold());
        title.setSelected(true);
        title.setText(General.getText(feedFeaturedJSONObject, "clip-title"));

        TextView subTitle = (TextView) feedCellFeaturedCoverFlowView.findViewById(R.id.sub_title);
        subTitle.setTypeface(LocalModel.getArtistTypeface());
        subTitle.setSelected(true);
        subTitle.setText(General.getText(feedFeaturedJSONObject, "clip-subtitle"));

        feedCellFeaturedCoverFlowView.setTag(R.id.TAG_FEATURE_POSITION, position);
        feedCellFeaturedCoverFlowView.setTag(R.id.TAG_FEATURE_JSON, feedFeaturedJSONObject);

        feedCellFeaturedCoverFlowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View feedCellFeaturedCoverFlowView) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                BusyView.Show(getMainActivity(), FeedFragment.this.mBusyViewOnDismissListener);

                try {
                    if (feedCellFeaturedCoverFlowView.isHapticFeedbackEnabled())
                        feedCellFeaturedCoverFlowView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                } catch (Exception e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception e2) {
                    }
                }


                ProgressBar spinner = (ProgressBar) feedCellFeaturedCoverFlowView.findViewById(R.id.progress_bar);

                spinner.setVisibility(View.VISIBLE);

                int position = ((Integer) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_POSITION)).intValue();
                FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_JSON);

                String customURL = General.getText(feedFeaturedJSONObject, "on-click-custom-url");
                String customURLCommand = Network.parseURLCommand(customURL);

                if (customURLCommand != null && customURLCommand.contains("open-internal-site")) {
                    customURLOpenInternalSite(customURL);
                } else if (customURLCommand != null && customURLCommand.contains("open-external-site")) {
                    customURLOpenExternalSite(customURL);
                }

                boolean skipMaterialize = Boolean.valueOf(General.getText(feedFeaturedJSONObject, "skip-materialize", String.valueOf(false)));

                if (!skipMaterialize) {
                    clipMaterialize(FeedFragment.this, true, General.getText(feedFeaturedJSONObject, "clip-id"), String.valueOf(""), isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(), String.valueOf(""), "Featured".toUpperCase(), String.valueOf(position + 1));
                }
            }
        });

        return feedCellFeaturedCoverFlowView;
    }

    private void appendFeaturedView(JSONObject clipJSON) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }


        try {
            String clipID = General.getText(clipJSON, "clip-id");

            FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject)
                    new FeedFeaturedJSONObject().put("clip-id", clipID).
                            put("detail-image-url", General.getText(clipJSON, "detail-image-url")).
                            put("thumbnail-image", General.getText(clipJSON, "thumbnail-image")).
                            put("featured_banner_image_url", General.getText(clipJSON, "featured_banner_image_url")).
                            put("clip-title", General.getText(clipJSON, "clip-title")).
                            put("clip-subtitle", General.getText(clipJSON, "clip-subtitle")).
                            put("skip-materialize", General.getText(clipJSON, "skip-materialize")).
                            put("clip-background-color", General.getText(clipJSON, "clip-background-color")).
                            put("clip-text-color", General.getText(clipJSON, "clip-text-color")).
                            put("on-impression-call-urls", General.getText(clipJSON, "on-impression-call-urls"));

            if (isGridViewEnabled() || isBasicFeaturedViewEnabled()) {
                mFeaturedCoverFlowHorizontalView.addView(featuredAsCell(mFeaturedCoverFlowHorizontalView.getChildCount(), feedFeaturedJSONObject));
            } else {
                mFeedFeaturedViewAdapter.add(feedFeaturedJSONObject);

                collectFeaturedImpressions(clipID, feedFeaturedJSONObject, mFeedFeaturedViewAdapter.getCount());
            }
        } catch (JSONException e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {
            }
        }
    }

    private void appendFeedView(int index, JSONObject clipJSON) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        Boolean onDisplayExternalBehavior = Boolean.valueOf(General.getText(clipJSON, "on-display-external-behavior", String.valueOf(false)));

        if (onDisplayExternalBehavior) {
            getMainActivity().appendExternalClip(clipJSON);
        } else if (isGridViewEnabled()) {
            mFeedGridViewAdapter.add(feedStreamJSONObject(clipJSON));
        } else {
            mFeedListViewAdapter.add(feedStreamJSONObject(clipJSON));
        }
    }

    private FeedStreamJSONObject feedStreamJSONObject(JSONObject clipJSON) {


        try {
            General.Log.v();
        } catch (Exception e) {
        }

        FeedStreamJSONObject feedStreamJSONObject = null;
        try {
            feedStreamJSONObject = new FeedStreamJSONObject(clipJSON.toString());
        } catch (Exception e) {
            feedStreamJSONObject = new FeedStreamJSONObject();
        }

        return feedStreamJSONObject;
    }


    private void refreshFeed() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (mAlreadyEnabled) {
            if (mStationCode != null) {

                LocalModel.setPrimaryStreamingStationCode(mPrimaryStreamingStationCode);
                LocalModel.setSecondaryStreamingStationCode(mSecondaryStreamingStationCode);

                if (mPlaylistCode != null) {
                    LocalModel.setFeedStationCode(mPlaylistCode);
                    LocalModel.setAdHocStreamingStationCode(mPlaylistCode);
                } else {
                    LocalModel.setFeedStationCode(mStationCode);
                    LocalModel.setAdHocStreamingStationCode(mStationCode);
                }

                getFeedFamily(this, true);
            } else {
                getClipStream();
            }
        }
    }

    private void collectNowPlayingImpressions(String clipID, JSONObject clipJSON, int position) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                String onImpressionCallURLString = General.getText(clipJSON, "on-impression-call-urls");

                LibraryFragment.recordFeedImpression(clipID, onImpressionCallURLString, "Now Playing".toUpperCase(), position);

                return null;
            }
        }.execute((Void) null);
    }

    private void collectFeaturedImpressions(String clipID, FeedFeaturedJSONObject feedFeaturedJSONObject, int position) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }

                String onImpressionCallURLString = General.getText(feedFeaturedJSONObject, "on-impression-call-urls");

                LibraryFragment.recordFeedImpression(clipID, onImpressionCallURLString, "Featured".toUpperCase(), position);

                return null;
            }
        }.execute((Void) null);
    }

    private void collectFeedListImpressions() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        int fromPosition = 1;				// the first row is skipped

        int toPosition = 0;

        try {
            if (mFeedListViewAdapter.getCount() <= fromPosition) {
                return;
            }

            if (mPlaylistListView.getChildAt(fromPosition).getTop() < 0) {
                fromPosition++;
            }

            toPosition = mPlaylistListView.getChildCount() - 1;

            if ((mPlaylistListView.getChildAt(toPosition).getBottom() + 1) > mPlaylistListView.getHeight()) {
                toPosition = (toPosition - mFeedFeaturedViewAdapter.getCount()) - 1;
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception e2) {
            }

            return;
        }

        for (int position = fromPosition; position <= toPosition; position++) {
            String clipID = null;

            try {
                View view = mPlaylistListView.getChildAt(position);

                if (view instanceof FeedStreamAudioListViewCell) {
                    clipID = ((FeedStreamAudioListViewCell) view).getClipID();
                } else {
                    clipID = ((FeedStreamListViewCell) view).getClipID();
                }

                for (int itemPosition = 0, count = mFeedListViewAdapter.getCount(); itemPosition < count; itemPosition++) {
                    JSONObject clipJSON = mFeedListViewAdapter.getItem(itemPosition);

                    if (clipJSON == null)
                        continue;

                    String existingClipID = General.getText(clipJSON, "clip-id");

                    if ((existingClipID == null) || !existingClipID.equals(clipID))
                        continue;

                    String onImpressionCallURLString = General.getText(clipJSON, "on-impression-call-urls");

                    recordFeedImpression(clipID, onImpressionCallURLString, "General Feed".toUpperCase(), itemPosition + 1);

                    break;
                }
            } catch (Exception e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception e2) {
                }
            }
        }
    }

    public void collectFeedGridImpression(String clipID, FeedStreamJSONObject feedStreamJSONObject, int position) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        String onImpressionCallURLString = General.getText(feedStreamJSONObject, "on-impression-call-urls");

        recordFeedImpression(clipID, onImpressionCallURLString, "General Feed".toUpperCase(), position);
    }

    private void setStreamSwitchState() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        if (resolveFeedHasMultipleStreams() && mSwitchStream != null) {
            JSONObject streamingStationJSONObject = mSwitchStream.isChecked() ? resolveSecondaryStreamingStationJSON() : resolvePrimaryStreamingStationJSON();
            if (streamingStationJSONObject != null) {
                mSwitchText.setText(General.getText(streamingStationJSONObject, "name"));
            } else {
                mSwitchText.setText("");
            }
        } else if (mSwitchStream != null) {
            mSwitchText.setVisibility(View.GONE);
            mSwitchStream.setVisibility(View.GONE);
        }
    }
}
