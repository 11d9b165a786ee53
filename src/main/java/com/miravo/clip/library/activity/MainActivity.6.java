package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.RadioAdapter;
import com.miravo.clip.library.adapter.RadioHTCAdapter;
import com.miravo.clip.library.adapter.RadioMotorolaAdapter;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
                          implements AudioManager.OnAudioFocusChangeListener,
                                     IClipStreamModelCallback,
                                     IClipStreamModelPostCallback,
                                     General.IFadeViewCallback,
                                     IFavoritesModelDeleteCallback,
                                     IFavoritesModelGetCallback,
                                     IFavoritesModelPostCallback,
                                     IFMRadioEventListener,
                                     LibraryActivity.IGeneralEditTextDialogCallback,
                                     IOnAirScheduleModelCallback,
                                     IPrerollModelCallback,
                                     General.ISlideViewCallback,
                                     ISummaryModelCallback {

    private View mMainFragmentView;
    private View mStreamingFragmentView;
    private StreamingPlayerFragment mStreamingFragment = null;
    private boolean mStreamingButtonWasPressed = false;
    private String mCurrentStationThumbnail = null;
    private AudioStopReason mAudioStopReason = null;
    private IFmRadioAdapter mRadioServiceAdapter = null;
    private boolean mAlarmIntent = false;

	private boolean getApplicationResourceAlarmClockSupported() {
    	try{General.Log.v();}catch(Exception ex){}

    	boolean isSupported = false;

    	IBaseFragment f = getCurrentFragment();
    	if (f != null && !(f instanceof PortalFragment)) {
        	JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();
        	if (currentStationJSON != null) {
	        	String feedType = General.getText(currentStationJSON,
	        			                          "feed_type",
	        			                          null);
 	 	        if (feedType != null && !feedType.isEmpty()) {
 	 	        	isSupported = feedType.toUpperCase().equals("STATION");
 	 	        }
        	}
    	}

        return isSupported;
    }

	private boolean getApplicationTypeResourceAvailable(String order,
			                                            String type,
					                                    String resourcePath,
					                                    String resourceValue) {
    	try{General.Log.v();}catch(Exception ex){}

    	boolean isAvailable = true;

    	if (type.equals("application_page")) {
    		isAvailable = false;
    		if (resourcePath.equals("page:debug")) {
    			isAvailable = true;
		    } else if (resourcePath.equals("page:account_settings")) {
    			isAvailable = true;
		    } else if (resourcePath.equals("page:alarm_clock")) {
		    	isAvailable = getApplicationResourceAlarmClockSupported();
		    } else if (resourcePath.equals("page:artist_feed")) {
			    isAvailable = true;
		    } else if (resourcePath.equals("page:clip_list")) {
			    isAvailable = true;
		    } else if (resourcePath.equals("page:favorite_on") && !LocalModel.getMAMSIsWebLaunchApp()) {
		    	isAvailable = !getIsFavoriteStationLocked() && getIsFavoriteStation();
            } else if (resourcePath.equals("page:favorite_off") && !LocalModel.getMAMSIsWebLaunchApp()) {
		    	isAvailable = !getIsFavoriteStationLocked() && !getIsFavoriteStation();
		    	if (isAvailable) {
			    	int favoriteStationCount = getFavoriteStationCount();
			    	int maxFavoriteStations = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(
			    			                                                 String.valueOf(4)));
			    	isAvailable = favoriteStationCount != maxFavoriteStations;
		    	}
		    } else if (resourcePath.equals("page:location")) {
    			isAvailable = true;
    		} else if (resourcePath.equals("page:on_air_schedule")) {
	        	isAvailable = true;
    		} else if (resourcePath.equals("page:podcasts")) {
		    	isAvailable = getApplicationResourceAvailable("podcasts");
		    } else if (resourcePath.equals("page:portal")) {
			    isAvailable = true;
		    } else if (resourcePath.equals("page:privacy_policy")) {
		    	isAvailable = true;
		    } else if (resourcePath.equals("page:nielsen_measurement")) {
        		isAvailable = true;
		    } else if (resourcePath.equals("page:quantcast")) {
			    isAvailable = true;
		    } else if (resourcePath.equals("page:talkback")) {
			    isAvailable = true;
    	    }
    	} else if (type.equals("in_app_site")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
        		if (resourcePath.equals("feed:facebook_url")) {
        			isAvailable = getApplicationResourceAvailable("facebook_url");
        	    } else if (resourcePath.equals("feed:twitter_url")) {
           		    isAvailable = getApplicationResourceAvailable("twitter_url");
        	    }
    		}
    	} else if (type.equals("email")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
        		if (resourcePath.equals("feed:contact_email")) {
        	    	isAvailable = getApplicationResourceAvailable("contact_email");
        		} else if (resourcePath.equals("feed:support_email")) {
            	    isAvailable = getApplicationResourceAvailable("support_email");
        		}
    		}
    	} else if (type.equals("external_site") || type.equals("os_app_site")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
        		if (resourcePath.equals("feed:facebook_url")) {
        			isAvailable = getApplicationResourceAvailable("feed:website_url");
        	    } else if (resourcePath.equals("feed:website_url")) {
				    String url = getExternalSiteURL();
				    isAvailable = url != null && url.length() > 0;
			    }
    		}
	    } else if (type.equals("internal_site")) {
		    isAvailable = true;
    	} else if (type.equals("phone")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
    	    	isAvailable = getApplicationResourceAvailable("contact_phone");
    		}
    	} else if (type.equals("rss_feed")) {
    		isAvailable = true;
    	} else if (type.equals("sms")) {
    		if (resourceValue == null || resourceValue.length() == 0) {
    	    	isAvailable = getApplicationResourceAvailable("contact_sms");
    		}
    	} else {
    		isAvailable = false;
    	}

 	    return isAvailable;
    }

	public Collection<MenuDrawerItem> menuDrawerFeedItemsAt(JSONObject menuItems) {
    	try{General.Log.v();}catch(Exception ex){}

		String name;
		String order;
    	String icon;
    	String type;
    	String resourcePath;
    	String resourceValue;
    	String backgroundColor;
    	String textColor;
    	String iconColor;
    	String localyticsEvent;

		Collection<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
        if (menuItems != null && menuItems.length() > 0) {
            try {
                List<String> sortedMenuItemKeys = getMenuItemKeysSorted(menuItems);
                for (String key : sortedMenuItemKeys) {
                	JSONObject menuItem = menuItems.getJSONObject(key.split(":")[1]);
                	if (menuItem != null && menuItem.length() > 0) {
	                	name = General.getText(menuItem, "name");
	                	order = General.getText(menuItem, "order");
	                	icon = getMenuIcon(General.getText(menuItem, "icon"));
	                	type = General.getText(menuItem, "type");
	                	resourcePath = General.getText(menuItem, "resource_path");
	                	resourceValue = General.getText(menuItem, "resource_value");
	                	backgroundColor = General.getText(menuItem, "background_color");
	                	textColor = General.getText(menuItem, "text_color");
	                	iconColor = General.getText(menuItem, "icon_color");
	                	localyticsEvent = General.getText(menuItem, "localytics_event");

	                	// verify that resource is supported
	                	if (getApplicationTypeResourceAvailable(order,
	                			                                type,
	                	    			                        resourcePath,
	                	    			                        resourceValue)) {
		                	MenuDrawerItem menuDrawerItem = new MenuDrawerItem(icon,
				                 	 	                                       25.0F,
				                 	 	                                       name,
	                                                                           Integer.valueOf(order));
		                	menuDrawerItem.setType(type);
		                	menuDrawerItem.setResourcePath(resourcePath);
		                	menuDrawerItem.setResourceValue(resourceValue);
		                	menuDrawerItem.setBackgroundColor(backgroundColor);
		                	menuDrawerItem.setTextColor(textColor);
		                	menuDrawerItem.setIconColor(iconColor);
		                	menuDrawerItem.setLocalyticsEvent(localyticsEvent);
		                	menuDrawerItems.add(menuDrawerItem);
	                	}
                	}
                }
            } catch (JSONException ex) {
            	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
            }
        }

        return menuDrawerItems;
    }

	public MenuDrawerItem menuDrawerDebugItem() {
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings),
        				                                   22.0F,
        				                                   "Developer Options",
                                                           -3
                                                          );
		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:debug");
	    menuDrawerItem.setResourceValue("");
	    menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_black));
	    menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
	    menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

	    return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerLocationItem() {
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings),
        				                                   22.0F,
        				                                   getResources().getString(R.string.action_menu_location),
				                                           -2
                                                          );
		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:location");
	    menuDrawerItem.setResourceValue("");
	    menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_dark_gray));
	    menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
	    menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

	    return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerNielsonOptOutItem() {
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world),
        				                                   22.0F,
        				                                   "Nielsen Measurement",
				                                           -1
                                                          );
		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:nielsen_measurement");
	    menuDrawerItem.setResourceValue("");
	    menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
	    menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
	    menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

	    return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerQuantcastItem() {
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world),
        				                                   22.0F,
        				                                   "Quantcast Measurement",
				                                           -1
                                                          );
		menuDrawerItem.setType("application_page");
		menuDrawerItem.setResourcePath("page:quantcast");
	    menuDrawerItem.setResourceValue("");
	    menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
	    menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
	    menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

	    return menuDrawerItem;
	}

	public MenuDrawerItem menuDrawerItemAt(int menuActionId)
	{
    	try{General.Log.v();}catch(Exception ex){}
		MenuDrawerItem menuDrawerItem = null;
		if (menuActionId == R.integer.menu_drawer_location) {
			menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_location), 25.0F, getResources().getString(R.string.action_menu_location), menuActionId);
		} else {
			menuDrawerItem = new MenuDrawerItem(null, 0.0F, "", menuActionId);
		}

	    return menuDrawerItem;
	}

	@Override
    public ArrayList<MenuDrawerItem> configureNavigationMenu(boolean footerVersion) {
    	try{General.Log.v();}catch(Exception ex){}

        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<>();
        configureNavigationMenu(menuDrawerItems);

        return menuDrawerItems;
    }

    public void onEmail(String recipient, String subject) {
    	try{General.Log.v();}catch(Exception ex){}

      	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      	String aEmailList[] = { recipient };
      	String aEmailCCList[] = {""};
      	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
      	emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
      	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      	emailIntent.setType("message/rfc822");
      	try {
      	    startActivity(emailIntent);
      	} catch (Exception ex) {
      	    onGeneralErrorDialog("Email Error",
      	    		             ex.getMessage());
      	}
    }

    public String getCurrentStationThumbnail() {
    	return this.mCurrentStationThumbnail;
    }

    public void setCurrentStationThumbnail(String thumbnail) {
    	this.mCurrentStationThumbnail = thumbnail;
    	if (this.mStreamingFragment != null) {
    		this.mStreamingFragment.setStationThumbnail(thumbnail);
    	}
    }

    public boolean isRadioSupported() {
    	try{General.Log.v();}catch(Exception ex){}
    	boolean isSupported = false;

	    try {
   	    	isSupported = this.getRadioServiceAdapter() != null &&
                          LocalModel.getMAMSIsFMRadioSupportedFeature();
   	    } catch (Exception ex) {
		   	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
	    }

    	return isSupported;
    }

    public boolean isRadioPoweredOn() {
    	try{General.Log.d();}catch(Exception ex){}

	    boolean isPoweredOn = false;
	    IFmRadioAdapter radioAdapter = getRadioServiceAdapter();
	    if (radioAdapter != null) {
	    	isPoweredOn = radioAdapter.getIsStarted();
	    }

    	return isPoweredOn;
    }

    public boolean isRadioSpeakerOn() {
    	try{General.Log.d();}catch(Exception ex){}

	    boolean isOn = false;
	    IFmRadioAdapter radioAdapter = getRadioServiceAdapter();
	    if (radioAdapter != null) {
	    	isOn = radioAdapter.getIsSpeakerOn();
	    }

    	return isOn;
    }

    private IFmRadioAdapter getRadioServiceAdapter() {
    	try{General.Log.d();}catch(Exception ex){}
        try {
    		if (this.mRadioServiceAdapter == null) {
	    		String device = Build.DEVICE.toLowerCase();
	    		if (device != null) {
		    		if (device.equals("htc_a3ul") ||
		    			device.equals("htc_himawhl") ||
		    			device.equals("htc_m8") ||
		    			device.equals("htc_m8whl")) {
		    			this.mRadioServiceAdapter = new RadioHTCAdapter();
			    	} else if (device.equals("surnia_cdma") ||
					           device.equals("falcon_cdma")) {
		    			this.mRadioServiceAdapter = new RadioMotorolaAdapter();
			    	} else if (device.equals("g3") ||
							   device.equals("sg306sh")) {
				        // FM radio not supported if this class is not found
					    try {
		     		        Class.forName("org.nablabs.libFmRadioImpl.FmRadio");
		     		        this.mRadioServiceAdapter = new RadioAdapter();
			            } catch (ClassNotFoundException ex) {
			            }
			    	}
			    	if (this.mRadioServiceAdapter != null) {
	                    this.mRadioServiceAdapter.initialize(this);
	                    this.mRadioServiceAdapter.setRadioCallback(this);
			    	}
			    }
	    	}
        } catch (Exception ex) {
        	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
        }
        return this.mRadioServiceAdapter;
    }

    public boolean onRadioButtonPressed(final int frequency) {
    	try{General.Log.v();}catch(Exception ex){}
    	boolean isRading = true;

        try {
	    	if (this.getRadioServiceAdapter().getIsStarted()) {
	    		this.stopRadioService();
		    } else {
		    	this.startRadioService(frequency);
		    }
        } catch (Exception ex) {
        	isRading = false;
        }

    	return isRading;
    }

    private void startRadioService(final int frequency) {
    	try{General.Log.d();}catch(Exception ex){}

    	try {
	    	final boolean isStreaming = this.isServiceStreaming();
	    	final boolean isPINStarted = this.isPINStarted();
    		if (isStreaming) {
    			if (this.isPINStarted()) {
    				this.stopPIN();
    			} else {
    				this.onStreamingButtonPressed(false);
    			}
    		}

    		// start the radio later when a PIN was running
    		new Handler().postDelayed(new Runnable() {

				@Override
			    public void run() {
		        	try{General.Log.v();}catch(Exception ex){}
		        	MainActivity.this.getRadioServiceAdapter().startRadio(frequency);
			    }

			},
			isPINStarted ? 2000 : 0);
	    } catch (Exception ex) {
	    	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
	    }

    }

    private void stopRadioService() {
    	try{General.Log.d();}catch(Exception ex){}
    	try {
    		getRadioServiceAdapter().stopRadio();
    	} catch (Exception ex) {
	    	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
	    }
    }

    public boolean isServiceStreaming() {
    	try{General.Log.d();}catch(Exception ex){}
    	return this.isStreaming();
    }

    public boolean isFragmentStreaming() {
    	try{General.Log.v();}catch(Exception ex){}
    	return this.mStreamingFragment != null ? this.mStreamingFragment.isStreaming() : false;
    }

	public void streamingButtonPressed() {
       	try{General.Log.v();}catch(Exception ex){}

       	if (this.mStreamingFragmentView.getVisibility() == View.VISIBLE) {
    		this.hideStreamingPlayerFragment();
        } else {
    		this.displayStreamingPlayerFragment();
        }
	}

	public boolean onStreamingButtonPressed(boolean closeStreamingPanel) {
		return onStreamingButtonPressed(closeStreamingPanel, null);
	}

	public boolean onStreamingButtonPressed(boolean closeStreamingPanel,
			                                JSONObject sourceStationJSON) {
    	try{General.Log.v();}catch(Exception ex){}

    	boolean isHandled = true;

    	if (closeStreamingPanel) {
    		// haptic feedback for a user press
	    	try {
	       		if (this.mMainFragmentView.isHapticFeedbackEnabled() && !this.mAlarmIntent) {
	       			this.mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	       		}
	       	} catch (Exception ex) {
		    	try{General.Log.w(ex.getMessage());}catch(Exception ex2){}
	       	}
    	}

    	if (this.mStreamingFragment != null && this.mStreamingFragment.isEnabled()) {
			this.mStreamingButtonWasPressed = closeStreamingPanel;

	    	if (this.isFragmentStreaming()) {
			    this.updateStreamingStatus(false, false, true);
				this.mAudioStopReason = AudioStopReason.STOP_REASON_USER;
				String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
				this.stopAudioService();
				LocalModel.setCurrentStreamingStationCode(null);
				LocalModel.setPrimaryStreamingStationCode(null);
				LocalModel.setSecondaryStreamingStationCode(null);
				LocalModel.setAdHocStreamingStationCode(null);
				this.refreshStreamingStation(currentStreamingStationCode);
		    } else {
		    	if (this.prepareToStartAudioService(sourceStationJSON)) {
		    		// start audio right away only when no preroll is played
		    		if (!this.getPreroll()) {
		    			this.startAudioService();
		    		}
		    	} else {
		    		isHandled = false;
		    	}
		    }
    	}

	    return isHandled;
	}

	private void refreshStreamingStation(String currentStreamingStationCode) {
       	try{General.Log.v();}catch(Exception ex){}

    	JSONObject currentStationJSON = LibraryFragment.resolveCurrentStationJSON();
    	if (currentStationJSON != null) {
        	String newStreamingStationCode = General.getText(currentStationJSON, "feed_code");
        	if (newStreamingStationCode != null &&
        		(currentStreamingStationCode == null ||
        		 !newStreamingStationCode.equals(currentStreamingStationCode))) {
            	JSONObject currentStreamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON();
        		if (currentStreamingStationJSON == null) {
        			this.enableFragment(this.getCurrentFragment());
        		} else {
			        String streamURL = General.getText(currentStreamingStationJSON,
			                                           "stream_url",
			                                           null);
			        if (streamURL != null && !streamURL.isEmpty()) {
		                this.mStreamingButtonWasPressed = false;
		            	this.setCurrentStationThumbnail(General.getText(currentStationJSON, "small_logo_url"));
			        } else {
		    			this.enableFragment(this.getCurrentFragment());
					}
				}
			}
    	}
	}

}
