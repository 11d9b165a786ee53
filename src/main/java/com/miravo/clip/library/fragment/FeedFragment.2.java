package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements
    General.IFadeViewCallback,
    IFeedModelCallback,
    IImageDownloaderCallback,
    INowPlayingThumbsModelPostCallback,
    IClipStreamModelCallback, IClipMaterializeModelPostCallback {

  private View mPlaylistHeaderView;

  private boolean mThemeInitialized = false;
  private boolean mThemeTiledLayout = false;
  private boolean mThemeBasicLayout = false;
  private boolean mThemeBasicFeaturedLayout = false;
  private String  mThemeLayout = null;
  private String  mThemeColor = "#000000";
  private String  mThemeBGColor = "#000000";

  private StationFeedStartSource mSource = null;

  private String mStationCode = null;
  private String mPlaylistCode = null;
  private String mClipShareId = null;

  private boolean mStreamAutoStart = false;
  private boolean mOnlyNowPlaying = false;
  private boolean mStreaming = false;

  private void loadPayload() {
    try { General.Log.v(); }
    catch (Exception ex) { }

    Bundle extras = getArguments();
    if (extras != null) {
      StationFeedStartSource source = (StationFeedStartSource)(extras.getSerializable("source"));
      if (source != null) {
        mSource = source;
      }
      String station = extras.getString("station");
      if (station != null) {
        mStationCode = station;
      }
      String playlistShared = extras.getString("clip_share_id");
      if (playlistShared != null) {
        mClipShareId = playlistShared;
      }
      String streamAutoStart = extras.getString("auto_start");
      if (streamAutoStart != null && !streamAutoStart.isEmpty()) {
        mStreamAutoStart = Boolean.valueOf(streamAutoStart);
      }
      String onlyNowPlaying = extras.getString("only_now_playing");
      if (onlyNowPlaying != null && !onlyNowPlaying.isEmpty()) {
        mOnlyNowPlaying = Boolean.valueOf(onlyNowPlaying);
      }
      String streaming = extras.getString("streaming");
      if (streaming != null && !streaming.isEmpty()) {
        mStreaming = Boolean.valueOf(streaming);
      }

      String playlistCode = extras.getString("playlist_feed_code");
      if (playlistCode != null && !playlistCode.isEmpty()) {
        mPlaylistCode    = playlistCode;
      }

      if (!mThemeInitialized) {
        mThemeLayout = extras.getString("layout");
        if (mThemeLayout != null) {
          try { mThemeTiledLayout = Boolean.valueOf(mThemeLayout.equals("tiled")); } catch (Exception ex) { mThemeTiledLayout = false; }
          try { mThemeBasicLayout = Boolean.valueOf(mThemeLayout.equals("basic")); } catch (Exception ex) { mThemeBasicLayout = false; }
          try { mThemeBasicFeaturedLayout = Boolean.valueOf(mThemeLayout.equals("basic_featured")); } catch (Exception ex) { mThemeBasicFeaturedLayout = false; }
          String themeColor = extras.getString("themeColor");
          if (themeColor != null && !themeColor.isEmpty()) {
            mThemeColor = themeColor;
          }
          String themeBGColor = extras.getString("themeBackgroundColor");
          if (themeBGColor != null && !themeBGColor.isEmpty()) {
            mThemeBGColor = themeBGColor;
          }

          initializeThemedControls();
        }
      }
    }

    if (mSource != null) {
      if (LocalModel.getMAMSIsWebLaunchApp() || mSource != StationFeedStartSource.START_SOURCE_FEED) {
        if (mStationCode == null) {
          LocalModel.setFeedMenuStationCode(LocalModel.getFeedStationCode());
        }
        else {
          LocalModel.setFeedMenuStationCode(mStationCode);
        }
      }
    }

    if (mStationCode == null) {
      // Clear streaming station codes
      LocalModel.setPrimaryStreamingStationCode(null);
      LocalModel.setSecondaryStreamingStationCode(null);
      LocalModel.setAdHocStreamingStationCode(null);

      configure();
    }
  }

  private void initializeControls(LayoutInflater inflater) {
    try { General.Log.v(); }
    catch (Exception ex) { }

    configureHeader(inflater);
  }

  private void initializeThemedControls() {
    try { General.Log.v(); }
    catch (Exception ex) { }

    if (!mThemeInitialized) {
      if (mThemeLayout == null) {
        JSONObject jsonCurrentStation = resolveCurrentStationJSON();
        if (jsonCurrentStation != null) {
          mThemeLayout = General.getText(jsonCurrentStation, "layout", "classic");
          mThemeTiledLayout = Boolean.valueOf(mThemeLayout.equals("tiled"));
          mThemeBasicLayout = Boolean.valueOf(mThemeLayout.equals("basic"));
          mThemeBasicFeaturedLayout = Boolean.valueOf(mThemeLayout.equals("basic_featured"));
          mThemeColor = General.getText(jsonCurrentStation, "theme_color", mThemeColor);
          mThemeBGColor = General.getText(jsonCurrentStation, "theme_background_color", mThemeBGColor);

          new Handler().post(new Runnable() {
            public void run() {
              onThemeInitialized();
            }
          });
        }
      }

      configureNowPlaying();

      if(isBasicViewEnabled() || isBasicFeaturedViewEnabled()){
        initializeNowPlayingView();
        if(isBasicFeaturedViewEnabled()) {
          configureFeaturedCoverFlow(getMainActivity().getLayoutInflater());
        }
      }else{
        if (mThemeTiledLayout) {
          configureFeaturedCoverFlow(getMainActivity().getLayoutInflater());
          configurePlayGrid(getMainActivity().getLayoutInflater());
        } else {
          configureFeatured(getMainActivity().getLayoutInflater());
          configurePlaylist(getMainActivity().getLayoutInflater());
        }
      }

      mThemeInitialized = !mThemeInitialized;

      configure();
    }
  }

  // --------------------------------------------------//
  // Configuration

  @SuppressLint("InflateParams")
  private void configureHeader(LayoutInflater inflater) {
    try { General.Log.v(); }
    catch (Exception ex) { }

    if (isArtistFeed()) {
      mPlaylistHeaderView = inflater.inflate(R.layout.feed_header_artist, null);
    } else {
      mPlaylistHeaderView = inflater.inflate(R.layout.feed_header, null);
    }
  }
}
