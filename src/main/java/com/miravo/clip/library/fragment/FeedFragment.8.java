package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements
		General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, 
		INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback {

	private String mThemeColor = "#000000";
	private String mStationCode = null;
	private String mPlaylistCode = null;
	private String mClipList = null;
	private boolean mOnlyNowPlaying = false;
	private View mNowPlayingSectionView = null;
	private View mFeaturedSectionCoverFlowView = null;
	private ViewGroup mFeaturedCoverFlowHorizontalView = null;
	private View mFeaturedSectionView;
	private FeedGridViewAdapter mFeedGridViewAdapter;
	private FeedListViewAdapter mFeedListViewAdapter;
	private View mMoreToggleView;
	private TextView mNowPlayingFavorite;
	private ProgressBar mNowPlayingProgressBar;
	private ImageView mNowPlayingPromotion;
	private TextView mNowPlayingRadio;
	private TextView mNowPlayingStreaming;
	private ImageView mNowPlayingThumbnail;
	private HeaderGridView mPlaylistGridView;
	private ListView mPlaylistListView;
	private boolean mAlreadyEnabled = false;
	private boolean mThemeInitialized = false;
	private boolean mThemeTiledLayout = false;
	private boolean mStreamAutoStart = false;
	private boolean mStreamAlreadyAutoStarted = false;
	private boolean mStreaming = false;

	// @formatter:off
	private void onScrollChanged() {
	    try { General.Log.v(); } catch (Exception e) { }
		int MOVE_MAX = -170;
		if (LocalModel.getHeight() > 888.0f)
			MOVE_MAX = -225;
		if (LocalModel.getHeight() > 1280.0f)
			MOVE_MAX = -340;
		if (LocalModel.getHeight() >= 2392.0f) {
			if (LocalModel.getDensity() < 4.0)
				MOVE_MAX = -390;
			else
				MOVE_MAX = -445;
		}
		int firstPosition = 0;
		if (isGridViewEnabled()) {
			firstPosition = mPlaylistGridView.getFirstVisiblePosition();
		} else {
			firstPosition = mPlaylistListView.getFirstVisiblePosition();
		}
		if (firstPosition == 0) {
			if (isGridViewEnabled() && !moreToggleOpen()) {
				int position = featureCoverFlowCurrentPosition();
				if (position >= 0) {
					try {
						RelativeLayout view = (RelativeLayout) mFeaturedCoverFlowHorizontalView.getChildAt(position);
						FeedFeaturedJSONObject json = (FeedFeaturedJSONObject) view.getTag(R.id.TAG_FEATURE_JSON);
						String clipID = General.getText(json, "clip-id");
						collectFeaturedImpressions(clipID, json, position + 1);
					} catch (Exception e) { }
				}
			}
			if (mNowPlayingSectionView.getVisibility() == View.INVISIBLE)
				mNowPlayingSectionView.setVisibility(View.VISIBLE);
			View v;
			if (isGridViewEnabled()) {
				v = mPlaylistGridView.getChildAt(0);
			} else {
				v = mPlaylistListView.getChildAt(0);
			}
	        int yValue = (v == null) ? 0 : v.getTop();
	        float artistOffset = 0;
	        if (isArtistFeed()) {
	        	artistOffset -= 105.0f;
	        	if (LocalModel.getHeight() > 888.0f)
	        		artistOffset = 0;
	        }
			if (isGridViewEnabled()) {
				float scrollVelocity = 1.0f;
				if (mFeaturedCoverFlowHorizontalView.getChildCount() > 0)
					scrollVelocity = 1.5f;
				float yValueScrolling = (float)((float) yValue / (double)scrollVelocity);
				mNowPlayingSectionView.setTranslationY(yValueScrolling);
				mFeaturedSectionCoverFlowView.setTranslationY(yValue + artistOffset);
				if (yValueScrolling > MOVE_MAX)
					mMoreToggleView.setTranslationY(yValueScrolling);
				else
					mMoreToggleView.setTranslationY(MOVE_MAX);
			} else {
				mFeaturedSectionView.setTranslationY(yValue + artistOffset);
				mNowPlayingSectionView.setTranslationY(yValue);
			}
		} else {
			// Scrolling;
			if (isGridViewEnabled()) {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);
				float y = -270.0f;
				if (LocalModel.getHeight() > 888.0f)
					y = -360.0f;
				if (LocalModel.getHeight() > 1280.0f)
					y = -540.0f;
				if (LocalModel.getHeight() >= 2392.0f) {
					if (LocalModel.getDensity() < 4.0)
						y = -630.0f;
					else
						y = -720.0f;
				}
				mFeaturedSectionCoverFlowView.setTranslationY(y);
				mMoreToggleView.setTranslationY(MOVE_MAX);
			} else {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);
				float y = -270.0f;
				if (LocalModel.getHeight() > 888.0f)
					y = -360.0f;
				if (LocalModel.getHeight() > 1280.0f)
					y = -540.0f;
				if (LocalModel.getHeight() >= 2392.0f) {
					if (LocalModel.getDensity() < 4.0)
						y = -630.0f;
					else
						y = -720.0f;
				}
		        float artistOffset = 0;
		        if (isArtistFeed()) {
		        	artistOffset -= 150.0f;
		        	if (LocalModel.getHeight() > 782.0f)
		        		artistOffset = -150;
		        	if (LocalModel.getHeight() > 888.0f)
		        		artistOffset = -60;
		        	if (LocalModel.getHeight() > 1280.0f)
		        		artistOffset = -90;
		        	if (LocalModel.getHeight() >= 2392.0f) {
		        		if (LocalModel.getDensity() < 4.0)
		        			artistOffset = -108.0f;
		        		else
		        			artistOffset = -120.0f;
		        	}
		        }
				mFeaturedSectionView.setTranslationY(y + artistOffset);
			}
		}
	}
	
	@Override
	protected void onAppPreferencesChanged(String key, String value) {
	    try { General.Log.v(String.format("key: %s", (key == null ? "null" : key))); } catch (Exception e) { }
	    try { General.Log.v(String.format("value: %s", (value == null ? "null" : value))); } catch (Exception e) { }
		if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")) {
			if (getMainActivity().isServiceStreaming()) {
				mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
				if (isArtistFeed()) {
			    } else if (isPersonalityFeed()) {
			    } else {
					try {
						mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_play_broadcast));
						if (isGridViewEnabled()) {
							mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
						} else {
							mNowPlayingRadio.setTextColor(Color.parseColor((getMainActivity().getResources().getString((getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)))));
						}
					} catch (Exception e) { }
			    }
	        }
			if (!isArtistFeed()) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						configureStreamingButton();
						BusyView.Hide();
					}
				}, 500);
			}
		    setStreamSwitchState();
	    	resolveNowPlayingTitle();			
			if (value != null && (value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"))) {
				if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
					if (isGridViewEnabled()) {
						mFeedGridViewAdapter.notifyDataSetChanged();
					} else {
						mFeedListViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		if (key.equals("LibraryActivity.CURRENT_STREAMING_STATION_CODE")) {
			refreshFeed();
		}
		if (key.equals("LibraryActivity.FAVORITE_STATIONS")) {
			configure();
		}
		if (key.equals("LibraryActivity.RADIO_STATION_CODE")) {
			configureActionBar();
			configureRadioButton();
		}
		if (key.equals("LibraryActivity.DYNAMIC_CLIPS")) {
			resolveExternalClips(value);
		}
	}

	private void resolveExternalClips(String value) {
    	try { General.Log.v(); } catch (Exception e) { }
		if (TextUtils.isEmpty(mClipList) == false) {
			try {
				JSONArray clips = new JSONArray(value);
				for (int c = 0; c < clips.length(); ++c) {
					final JSONObject feed = clips.getJSONObject(c);
					resolveExternalClip(feed);
				}
	            refreshView(mClipList, false);
			} catch (Exception e) { }
		}
	}
	
	private void resolveExternalClip(JSONObject feed) {
    	try { General.Log.v(); } catch (Exception e) { }
		try {
			String externalClipID = General.getText(feed, "clip-id");
			JSONArray newClips = new JSONArray();
			JSONArray originalClips = new JSONObject(mClipList).getJSONArray("chits");
			for (int c = 0; c < originalClips.length(); ++c)  {
				JSONObject originalFeed = originalClips.getJSONObject(c);
				if (originalFeed != null) {
					String originalClipID = General.getText(originalFeed, "clip-id");
					if (originalClipID.equals(externalClipID)) {
						newClips.put(feed);
					} else {
						originalFeed.put("on-display-external-behavior", false);
						newClips.put(originalFeed);
					}
				}
			}
			mClipList = (new JSONObject()
				.put("chits", newClips)).toString();			
		} catch (Exception e) { }
	}

	@Override
	protected void onFeedExpiringSoon(int expire, final Long msLeft) {
    	try { General.Log.v(); } catch (Exception e) { }
		if (!isGridViewEnabled() || (isGridViewEnabled() && !moreToggleOpen()))
			General.fadeViewOut(null, mNowPlayingFavorite, 0.0f, msLeft, true);
		General.fadeViewOut(this, mNowPlayingThumbnail, 0.0f, msLeft, true);
		if (mNowPlayingPromotion.getVisibility() == View.VISIBLE)
			General.fadeViewOut(null, mNowPlayingPromotion, 0.0f, msLeft, true);
	}
	
	@Override
	protected void onFeedExpired(String[] stationCodes) {
    	try { General.Log.v(); } catch (Exception e) { }
		refreshFeed();
	}
	
	private boolean isRadioLocationSupported() {
    	try { General.Log.v(); } catch (Exception e) { }
		boolean isLocationSet = false;
		if (getMainActivity().isRadioSupported()) {
			JSONObject station = resolveCurrentStationJSON();
			if (station != null) {
				try {
					JSONObject market = new JSONObject(General.getText(station, "market"));
					if (market != null) {
						double latitude = Double.valueOf(General.getText(market, "latitude"));
						double longitude = Double.valueOf(General.getText(market, "longitude"));
				    	String radius = General.getText(market, "radius");
						double meters = Double.valueOf(radius) * 1609.344;
						isLocationSet = LocationFragment.distanceWithin(meters, latitude, longitude);
					}
				} catch (Exception e) { }
			}
		} 
		return isLocationSet;
	}
	
	private boolean isCurrentRadioStation() {
    	try { General.Log.v(); } catch (Exception e) { }
		boolean isRadioCurrent = false;
		String feedStationCode = LocalModel.getFeedStationCode();
		String currentRadioStationCode = LocalModel.getRadioStationCode();
		if (feedStationCode != null && currentRadioStationCode != null) {
			return feedStationCode.equals(currentRadioStationCode);
		}
		return isRadioCurrent;
	}
	
	private boolean isStationRadioPlaying() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (getMainActivity().isRadioPoweredOn()) {
			return isCurrentRadioStation();
		}
		return false;
	}
	
	private boolean isCurrentStation() {
    	try { General.Log.v(); } catch (Exception e) { }
		boolean isCurrent = false;
		String feedStationCode = LibraryFragment.getCurrentStreamingStationCode();
		String currentStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
		if (feedStationCode != null && currentStationCode != null) {
			return feedStationCode.equals(currentStationCode);
		}
		return isCurrent;
	}
	
	private boolean isStationStreaming() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (isFragmentStreaming()) {
			return isCurrentStation();
		}
		return false;
	}
	
	private void configureRadioButton() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (mNowPlayingRadio != null) {
			mNowPlayingRadio.setText(isStationRadioPlaying() ? getMainActivity().getResources().getString(R.string.icon_stop_broadcast) : getMainActivity().getResources().getString(R.string.icon_play_broadcast));
			if (isGridViewEnabled()) {
				mNowPlayingRadio.setTextColor(isStationRadioPlaying() ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));
			} else {
				mNowPlayingRadio.setTextColor(isStationRadioPlaying() ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : Color.parseColor((getMainActivity().getResources().getString((getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)))));
			}
		}
	}

	private void configureStreamingButton() {
    	try { General.Log.v(); } catch (Exception e) { }
    	if (LocalModel.isNetworkConnected()) {
    		if (getMainActivity().isRadioSupported()) {
				mNowPlayingStreaming.setText(isStationStreaming() ? getMainActivity().getResources().getString(R.string.icon_stop_stream) : getMainActivity().getResources().getString(R.string.icon_play_stream));
			} else {
				mNowPlayingStreaming.setText(isStationStreaming() ? getMainActivity().getResources().getString(R.string.icon_stop_big) : getMainActivity().getResources().getString(R.string.icon_play_big));
			}
    		if (isGridViewEnabled()) {
				mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));
			} else {
				mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : Color.parseColor((getMainActivity().getResources().getString((getMainActivity().isRadioSupported() ? R.color.color_gray : R.color.color_light_gray)))));
			}
		}
	}
	
	private String getClipStreamStationCode() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (isFragmentStreaming()) {
		    if (!isPINStarted()) {
				String station_code = LocalModel.getFeedStationCode();
				String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
				if (station_code != null && currentStreamingStationCode != null) {
					String currentStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
					if (currentStationCode != null)
						if (currentStreamingStationCode.equals(currentStationCode))
							return currentStationCode;
				}
		    }
		}
		return LocalModel.getFeedStationCode();
	}
	
	private void getClipStream() {
    	try { General.Log.v(); } catch (Exception e) { }
		if (isBasicViewEnabled()) {
			BusyView.Hide();
		} else {
			if (mStationCode != null) {
				if (mPlaylistCode != null) {
					if (isStationStreaming()) { 
						String clipStreamStationCode = getClipStreamStationCode();
						getClipStream(this, mStationCode, clipStreamStationCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						String feedURI = String.format("%s,%s", mStationCode, clipStreamStationCode);
						startPollingClipStream(this, feedURI);
					} else {
						getClipStream(this, mStationCode, mPlaylistCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						String feedURI = String.format("%s,%s", mStationCode, mPlaylistCode);
						startPollingClipStream(this, feedURI);
					}
				} else {
					String clipStreamStationCode = getClipStreamStationCode();
					getClipStream(this, clipStreamStationCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					startPollingClipStream(this, clipStreamStationCode);
				}
			} else {
				if (mPlaylistCode != null) {
					if (isStationStreaming()) { 
						String clipStreamStationCode = getClipStreamStationCode();
						getClipStream(this, mPlaylistCode, clipStreamStationCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						String feedURI = String.format("%s,%s", mPlaylistCode, clipStreamStationCode);
						startPollingClipStream(this, feedURI);
					} else {
						getClipStream(this, mPlaylistCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
						String feedURI = String.format("%s", mPlaylistCode);
						startPollingClipStream(this, feedURI);
					}
				} else {
					String clipStreamStationCode = getClipStreamStationCode();
					getClipStream(this, clipStreamStationCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					startPollingClipStream(this, clipStreamStationCode);
				}
			}
		}
	}
	
    @Override
    public void onClipStreamResult(String what, String requestCache, boolean cached) {
    	try { General.Log.v(); } catch (Exception e) { }
    	if (requestCache == null) {
			if (!mThemeInitialized) {
				initializeThemedControls();
			}
    		initializeNowPlayingView();
    	}
    	mClipList = requestCache;
    	refreshView(requestCache, true);
		getMainActivity().processExternalClips(mThemeTiledLayout ? "320x320" : "160x160");
        if (requestCache != null && mStreamAutoStart && mNowPlayingStreaming.getVisibility() == View.VISIBLE) {
            if (!mStreamAlreadyAutoStarted) {
                mStreamAlreadyAutoStarted = !mStreamAlreadyAutoStarted;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!isStationStreaming()) {
                            mNowPlayingStreaming.setHapticFeedbackEnabled(false);
                            mNowPlayingStreaming.performClick();
                            mNowPlayingStreaming.setHapticFeedbackEnabled(true);
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onClipStreamException(Exception e) {
    	try { General.Log.v(); } catch (Exception ex) { }
    	onGeneralFeedException(e);
    }
    
    @Override
    public boolean onClipMaterializedExists(String clipID) {
    	try { General.Log.v(); } catch (Exception e) { }
    	return getMainActivity().doesClipExist(clipID);
    }
    
    @Override
    public void onClipMaterializePostResult(String clipID, String id, JSONArray requestCache, String section, String position) {
    	try { General.Log.v(); } catch (Exception e) { }
        if (BusyView.isShowing()) {
            BusyView.Hide();
            mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
            if (requestCache != null) {
            	if (requestCache.length() > 0) {
            		try {
						getMainActivity().processClips(General.getText(requestCache.getJSONObject(0), "clip-id"), requestCache, section, position);
					} catch (JSONException e) {
						try { General.Log.w(e.getMessage()); } catch (Exception e1) { }
					}
            		cacheMaterializedClips(clipID, id, requestCache);
                } else {
                    getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.clip_unavailable_error_title), getResources().getString(R.string.clip_unavailable_error_message));
                }
            }
        }
    }

    @Override
    public void onClipMaterializePostException(Exception e) {
    	try { General.Log.v(); } catch (Exception ex) { }
        onGeneralFeedException(e);
    }

	@Override
	public void onFeedResult(String what) {
    	try { General.Log.v(); } catch (Exception e) { }
    	LocalModel.setFavoriteStationsFeedFamily(what);
		if (!mThemeInitialized) {
			initializeThemedControls();
		}
		resolveFeedHasMultipleStreams();
		if (mAlreadyEnabled) {
			configure();
		}
		if (isBasicViewEnabled() || isBasicFeaturedViewEnabled())
			initializeNowPlayingView();
		getClipStream();
	}
	
	// @formatter:on
}
