/*
 * Holds the display settings of one menu drawer entry: an icon string and size, a title, three
 * colors, an action id, and string fields for a type, resource path and resource value. The
 * constructor fills only the icon, size, title and action id, so every other field stays null
 * until its setter runs. The three color setters pass input through formatColor, so a color that
 * has been set is always stored with a leading "#" or as black, while a color never set stays
 * null. The constants give string values with page:, application: or feed: prefixes, plus plain
 * type names.
 */
package com.miravo.clip.library.view;

/**
 *  This class represents a menu item in a Menu Drawer.
 */
public class MenuDrawerItem {
	private String	mIcon;
	private float	mIconSize;
	private String	mTitle;
	/**
	 * Not touched by the constructor; null until setType is called.
	 */
	private String	mType;
	private String	mResourcePath;
	private String	mResourceValue;
	/**
	 * Like the other two color fields, stored already normalized by formatColor once a setter
	 * runs, and null before that.
	 */
	private String	mBackgroundColor;
	private String	mIconColor;
	private String	mTextColor;
	private String	mLocalyticsEvent;
	/**
	 * Plain int with no range check; the constructor is the only place besides setActionId that
	 * sets it.
	 */
	private int		mActionId;

	// ==============================================================================================
	// Constants
	// ==============================================================================================

	public static final String APPLICATION_TYPE_PAGE = "application_page";

	/**
	 * Resource values in this group all share the page: prefix.
	 */
	public static final String RESOURCE_PAGE_ALARM_CLOCK = "page:alarm_clock";
	public static final String RESOURCE_PAGE_CLIP_LIST = "page:clip_list";
	public static final String RESOURCE_PAGE_DEBUG = "page:debug";
	public static final String RESOURCE_PAGE_FAVORITE_OFF = "page:favorite_off";
	public static final String RESOURCE_PAGE_FAVORITE_ON = "page:favorite_on";
	public static final String RESOURCE_PAGE_LOCATION = "page:location";
	public static final String RESOURCE_PAGE_NIELSEN_MEASUREMENT = "page:nielsen_measurement";
	public static final String RESOURCE_PAGE_ON_AIR_SCHEDULE = "page:on_air_schedule";
	public static final String RESOURCE_PAGE_PORTAL = "page:portal";
	public static final String RESOURCE_PAGE_ARTIST_FEED = "page:artist_feed";
	public static final String RESOURCE_PAGE_PODCASTS = "page:podcasts";
	public static final String RESOURCE_PAGE_PRIVACY_POLICY = "page:privacy_policy";
	public static final String RESOURCE_PAGE_QUANTCAST = "page:quantcast";
	public static final String RESOURCE_PAGE_ACCOUNT_SETTINGS = "page:account_settings";
	public static final String RESOURCE_PAGE_TALK_BACK = "page:talkback";

	/**
	 * Type values that sit beside APPLICATION_TYPE_PAGE above.
	 */
	public static final String APPLICATION_TYPE_INTERNAL_SITE = "internal_site";
	public static final String APPLICATION_TYPE_EXTERNAL_SITE = "external_site";
	public static final String APPLICATION_TYPE_IN_APP_SITE = "in_app_site";
	public static final String APPLICATION_TYPE_OS_APP_SITE = "os_app_site";
	public static final String APPLICATION_TYPE_RSS_FEED = "rss_feed";
	public static final String APPLICATION_TYPE_PHONE = "phone";
	public static final String APPLICATION_TYPE_SMS = "sms";
	public static final String APPLICATION_TYPE_EMAIL = "email";

	/**
	 * Resource values in this group share the application: prefix.
	 */
	public static final String RESOURCE_APPLICATION_FACEBOOK_URL = "application:facebook_url";
	public static final String RESOURCE_APPLICATION_INSTAGRAM_URL = "application:instagram_url";
	public static final String RESOURCE_APPLICATION_TWITTER_URL = "application:twitter_url";
	public static final String RESOURCE_APPLICATION_CONTACT_EMAIL = "application:contact_email";
	public static final String RESOURCE_APPLICATION_SUPPORT_EMAIL = "application:contact_email";

	/**
	 * Resource values in this group share the feed: prefix.
	 */
	public static final String RESOURCE_FEED_CONTACT_EMAIL = "feed:contact_email";
	public static final String RESOURCE_FEED_CONTACT_PHONE = "feed:contact_phone";
	public static final String RESOURCE_FEED_CONTACT_SMS = "feed:contact_sms";
	public static final String RESOURCE_FEED_FACEBOOK_URL = "feed:facebook_url";
	public static final String RESOURCE_FEED_INSTAGRAM_URL = "feed:instagram_url";
	public static final String RESOURCE_FEED_TWITTER_URL = "feed:twitter_url";
	public static final String RESOURCE_FEED_WEBSITE_URL = "feed:website_url";
	public static final String RESOURCE_FEED_SUPPORT_EMAIL = "feed:support_email";

	// ==============================================================================================
	// Constructors
	// ==============================================================================================

	public MenuDrawerItem(String icon, float iconSize, String title, int actionId) {
		// Goes through the setters, which store the values unchanged; colors are not set here and
		// so skip formatColor.
		setIcon(icon);
		setIconSize(iconSize);
		setTitle(title);
		setActionId(actionId);
	}

	// ==============================================================================================
	// Public Methods
	// ==============================================================================================

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public float getIconSize() {
		return mIconSize;
	}

	public void setIconSize(float iconSize) {
		mIconSize = iconSize;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getResourcePath() {
		return mResourcePath;
	}

	public void setResourcePath(String resourcePath) {
		mResourcePath = resourcePath;
	}

	public String getResourceValue() {
		return mResourceValue;
	}

	public void setResourceValue(String resourceValue) {
		mResourceValue = resourceValue;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		// Normalized before storing, so for example "FFFFFF" is kept as "#FFFFFF" and null as
		// "#000000".
		mBackgroundColor = formatColor(backgroundColor);
	}

	public String getIconColor() {
		return mIconColor;
	}

	public void setIconColor(String iconColor) {
		// Same normalization as the background color.
		mIconColor = formatColor(iconColor);
	}

	public String getTextColor() {
		return mTextColor;
	}

	public void setTextColor(String textColor) {
		// Same normalization as the background color.
		mTextColor = formatColor(textColor);
	}

	public String getLocalyticsEvent() {
		return mLocalyticsEvent;
	}

	public void setLocalyticsEvent(String event) {
		mLocalyticsEvent = event;
	}

	public int getActionId() {
		return mActionId;
	}

	public void setActionId(int actionId) {
		mActionId = actionId;
	}
	// ==============================================================================================
	// Private Methods
	// ==============================================================================================

	/**
	 * Defaults a missing color to black and prefixes "#" when absent.
	 */
	private String formatColor(String color) {
		String result;

		// A null input becomes black instead of null, so after setTextColor(null) getTextColor
		// returns "#000000".
		if (color == null) {
			result = "#000000";
		} else if (!color.startsWith("#")) {
			// Adds the missing prefix, for example "336699" becomes "#336699"; the digits
			// themselves are not checked.
			result = String.format("#%s", color);
		} else {
			// Input that already starts with "#" is kept as is, with no check of its length or
			// characters.
			result = color;
		}

		return result;
	}
}
