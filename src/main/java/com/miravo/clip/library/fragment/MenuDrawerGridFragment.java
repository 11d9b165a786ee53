/*
 * Builds a navigation drawer whose body is a header grid of menu tiles. A row of social icons sits
 * over the grid header, and a sign-in or account panel is picked from stored preferences.
 * onCreateView inflates the layout, reads an optional title from the arguments, then configures
 * the header, grid, social row and both account panels in that order. Callers later push items
 * through setMenuDrawerItems, which moves social links into the icon row, pads the remaining tiles
 * and hands them to the adapter. Tile and icon clicks reach the main activity as an int id, which
 * getMenuDrawerItem turns back into an item.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.MenuGridViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class MenuDrawerGridFragment extends BaseFragment implements IMenuDrawerFragment {
	private HeaderGridView mMenuDrawerGrid;
	/**
	 * Two alternative grid headers: the social one is installed first and is swapped for the
	 * no-social one when an item list has no social links.
	 */
	private View mMenuDrawerGridHeaderSocialView;
	private View mMenuDrawerGridHeaderNoSocialView;
	/**
	 * Overlay row holding the three social icons; onScrollChanged shifts it so it tracks the grid
	 * header while scrolling.
	 */
	private View mMenuDrawerSocialView;
	private View mMenuDrawerView;
	/**
	 * Null until configureGrid runs, and setMenuDrawerItems ignores calls made before that.
	 */
	private MenuGridViewAdapter mMenuDrawerAdapter;
	/**
	 * Optional title from the arguments, shown uppercased in both "CONNECT WITH" banners; null
	 * falls back to "US".
	 */
	private String mTitle;
	private TextView mMenuDrawerSocialFacebookIcon;
	private View mMenuDrawerFacebookDivider;
	private TextView mMenuDrawerSocialTwitterIcon;
	private View mMenuDrawerTwitterDivider;
	private TextView mMenuDrawerSocialInstagramIcon;
	/**
	 * Items routed to the social icons by filterMenuDrawerItems, each null when the list has no
	 * such link; they also gate onScrollChanged and the id lookup in getMenuDrawerItem.
	 */
	private MenuDrawerItem mFacebookSocialMenuDrawerItem;
	private MenuDrawerItem mTwitterSocialMenuDrawerItem;
	private MenuDrawerItem mInstagramSocialMenuDrawerItem;
	private View mMenuDrawerSignUpView;
	private TextView mMenuDrawerSignUpFacebookIcon;
	private TextView mMenuDrawerSignUpFacebookText;
	private TextView mMenuDrawerSignUpEmialIcon;
	private TextView mMenuDrawerSignUpEmailText;
	private TextView mMenuDrawerSignInText;
	private View mMenuDrawerSignOutView;
	private TextView mMenuDrawerUpdateProfileIcon;
	private TextView mMenuDrawerUpdateProfileText;
	private TextView mMenuDrawerChangePasswordIcon;
	private TextView mMenuDrawerChangePasswordText;
	private TextView mMenuDrawerSignOutText;

	/**
	 * Shared by the grid; every scroll callback is logged and then repositions the social row.
	 */
	private AbsListView.OnScrollListener mMenuDrawerOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			try { General.Log.v(String.format("Scroll : %d", scrollState)); } catch(Exception ignored) {}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			try { General.Log.v(String.format("First Visible: %d Visible Count: %d Total Items: %d", firstVisibleItem, visibleItemCount, totalItemCount)); } catch(Exception ignored) {}

			// Runs on each scroll frame, so the overlay row follows the header continuously rather
			// than only when scrolling stops.
			onScrollChanged();
		}
	};

	/**
	 * Stores the payload as fragment arguments so loadPayload can read the "title" key once the
	 * view is created.
	 */
	public static MenuDrawerGridFragment create(Bundle payload) {
		try { General.Log.v(); } catch(Exception ignored) {}

		MenuDrawerGridFragment menuDrawerGridFragment = new MenuDrawerGridFragment();

		menuDrawerGridFragment.setArguments(payload);

		return menuDrawerGridFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try { General.Log.v(); } catch(Exception ignored) {}

		mMenuDrawerView = inflater.inflate(R.layout.menu_drawer_grid_fragment, container, false);

		// Must run before initializeControls, because the sign-in and sign-out panels format their
		// banner text from mTitle.
		loadPayload();

		initializeControls(inflater);

		return mMenuDrawerView;
	}

	private void loadPayload() {
		try { General.Log.v(); } catch(Exception ignored) {}

		Bundle payload = getArguments();

		// With no arguments, mTitle stays null and the banners read "CONNECT WITH US".
		if(payload == null) {
			return;
		}

		String title = payload.getString("title");

		if(title != null) {
			mTitle = title;
		}
	}

	private void initializeControls(LayoutInflater inflater) {
		try { General.Log.v(); } catch(Exception ignored) {}

		// Header views are inflated first because configureGrid attaches one of them;
		// configureSocial must run before any setMenuDrawerItems call, since filtering touches the
		// icon views it looks up.
		configureHeader(inflater);
		configureGrid(inflater);
		configureSocial(inflater);
		configureSignIn(inflater);
		configureSignOut(inflater);
	}

	private void configureHeader(LayoutInflater inflater) {
		try { General.Log.v(); } catch(Exception ignored) {}

		// Inflated without a parent so the grid can take them as header views.
		mMenuDrawerGridHeaderNoSocialView = inflater.inflate(R.layout.menu_drawer_grid_tiled_header_no_social, null);
		mMenuDrawerGridHeaderSocialView = inflater.inflate(R.layout.menu_drawer_grid_tiled_header_social, null);
	}

	private void configureGrid(LayoutInflater inflater) {
		try { General.Log.v(); } catch(Exception ignored) {}

		mMenuDrawerGrid = (HeaderGridView)mMenuDrawerView.findViewById(R.id.drawer_grid_tiled_section);

		// Starts with the social header; filterMenuDrawerItems may replace it later.
		mMenuDrawerGrid.addHeaderView(mMenuDrawerGridHeaderSocialView, null, true);
		mMenuDrawerGrid.setSmoothScrollbarEnabled(true);
		mMenuDrawerGrid.setOnScrollListener(mMenuDrawerOnScrollListener);
		// The tile click listener shifts the grid position before passing it on; see
		// SlideMenuClickListener.
		mMenuDrawerGrid.setOnItemClickListener(new SlideMenuClickListener());
		mMenuDrawerGrid.setAdapter(menuDrawerAdapter());
	}

	private void configureSocial(LayoutInflater inflater) {
		try { General.Log.v(); } catch(Exception ignored) {}

		mMenuDrawerSocialView = mMenuDrawerView.findViewById(R.id.drawer_grid_social);

		mMenuDrawerSocialFacebookIcon = (TextView)mMenuDrawerSocialView.findViewById(R.id.facebook_icon);
		mMenuDrawerSocialFacebookIcon.setTypeface(LocalModel.getClipAppTypeface());
		mMenuDrawerSocialFacebookIcon.setTextSize(38);
		mMenuDrawerSocialFacebookIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch(Exception ignored) {}
				// The icon's hash code acts as the menu id, and getMenuDrawerItem compares the
				// incoming id against the same hash code to return the matching social item.
				getMainActivity().onMenuItemSelected(mMenuDrawerSocialFacebookIcon.hashCode());
			}
		});
		// Each icon and divider starts hidden, and only filterMenuDrawerItems reveals them for
		// links that are present.
		mMenuDrawerSocialFacebookIcon.setVisibility(View.GONE);

		mMenuDrawerFacebookDivider = mMenuDrawerSocialView.findViewById(R.id.facebook_divider);
		mMenuDrawerFacebookDivider.setVisibility(View.GONE);

		mMenuDrawerSocialTwitterIcon = (TextView)mMenuDrawerSocialView.findViewById(R.id.twitter_icon);
		mMenuDrawerSocialTwitterIcon.setTypeface(LocalModel.getClipAppTypeface());
		mMenuDrawerSocialTwitterIcon.setTextSize(38);
		mMenuDrawerSocialTwitterIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch(Exception ignored) {}
				getMainActivity().onMenuItemSelected(mMenuDrawerSocialTwitterIcon.hashCode());
			}
		});
		mMenuDrawerSocialTwitterIcon.setVisibility(View.GONE);

		mMenuDrawerTwitterDivider = mMenuDrawerSocialView.findViewById(R.id.twitter_divider);
		mMenuDrawerTwitterDivider.setVisibility(View.GONE);

		mMenuDrawerSocialInstagramIcon = (TextView)mMenuDrawerSocialView.findViewById(R.id.instagram_icon);
		mMenuDrawerSocialInstagramIcon.setTypeface(LocalModel.getClipAppTypeface());
		mMenuDrawerSocialInstagramIcon.setTextSize(38);
		mMenuDrawerSocialInstagramIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch(Exception ignored) {}
				getMainActivity().onMenuItemSelected(mMenuDrawerSocialInstagramIcon.hashCode());
			}
		});
		mMenuDrawerSocialInstagramIcon.setVisibility(View.GONE);
	}

	private void configureSignIn(LayoutInflater inflater) {
		try { General.Log.v(); } catch(Exception ignored) {}

		String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);

		mMenuDrawerSignUpView = mMenuDrawerView.findViewById(R.id.drawer_grid_sign_in_section);
		// A missing token or the value "guest" shows this panel. configureSignOut applies the
		// opposite test, so exactly one of the two panels is visible.
		mMenuDrawerSignUpView.setVisibility(authenticationToken == null || authenticationToken.equals("guest") ? View.VISIBLE : View.GONE);

		TextView connectWithText = (TextView)mMenuDrawerSignUpView.findViewById(R.id.connect_with_text);
		connectWithText.setTypeface(LocalModel.getArtistTypefaceBold());
		// For example, title "Clip Radio" gives "CONNECT WITH CLIP RADIO".
		connectWithText.setText(String.format("CONNECT WITH %s", mTitle != null ? mTitle.toUpperCase() : "US"));
		connectWithText.setTextSize(26);
		connectWithText.setSelected(true);

		mMenuDrawerSignUpFacebookIcon = (TextView)mMenuDrawerSignUpView.findViewById(R.id.facebook_sign_up_icon);
		mMenuDrawerSignUpFacebookIcon.setTypeface(LocalModel.getClipAppTypeface());
		mMenuDrawerSignUpFacebookIcon.setText(getMainActivity().getResources().getString(R.string.icon_facebook));
		mMenuDrawerSignUpFacebookIcon.setTextSize(30);

		mMenuDrawerSignUpFacebookText = (TextView)mMenuDrawerSignUpView.findViewById(R.id.facebook_sign_up_text);
		mMenuDrawerSignUpFacebookText.setTypeface(LocalModel.getTypeface());
		mMenuDrawerSignUpFacebookText.setTextSize(15);

		View mMenuDrawerSignUpFacebook = mMenuDrawerSignUpView.findViewById(R.id.facebook_sign_up);
		mMenuDrawerSignUpFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch(Exception ignored) {}

				// Every account action sends the same title with a different URL, and
				// displayAccountFragment receives this bundle.
				Bundle payload = new Bundle();

				payload.putString("title", "My Account");
				payload.putString("url", LocalModel.getMAMSAccountSignInFacebookURL(null));

				getMainActivity().displayAccountFragment(payload);
			}
		});

		mMenuDrawerSignUpEmialIcon = (TextView)mMenuDrawerSignUpView.findViewById(R.id.email_sign_up_icon);
		mMenuDrawerSignUpEmialIcon.setTypeface(LocalModel.getClipAppTypeface());
		mMenuDrawerSignUpEmialIcon.setText(getMainActivity().getResources().getString(R.string.icon_email));
		mMenuDrawerSignUpEmialIcon.setTextSize(30);

		mMenuDrawerSignUpEmailText = (TextView)mMenuDrawerSignUpView.findViewById(R.id.email_sign_up_text);
		mMenuDrawerSignUpEmailText.setTypeface(LocalModel.getTypeface());
		mMenuDrawerSignUpEmailText.setTextSize(15);

		View mMenuDrawerSignUpEmail = mMenuDrawerSignUpView.findViewById(R.id.email_sign_up);
		mMenuDrawerSignUpEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch(Exception ignored) {}

				Bundle payload = new Bundle();

				payload.putString("title", "My Account");
				payload.putString("url", LocalModel.getMAMSAccountSignUpURL(null));

				getMainActivity().displayAccountFragment(payload);
			}
		});

		mMenuDrawerSignInText = (TextView)mMenuDrawerSignUpView.findViewById(R.id.sign_in_text);
		mMenuDrawerSignInText.setTypeface(LocalModel.getTypeface());
		mMenuDrawerSignInText.setTextSize(15);
		mMenuDrawerSignInText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch(Exception ignored) {}

				Bundle payload = new Bundle();

				payload.putString("title", "My Account");
				payload.putString("url", LocalModel.getMAMSAccountSignInURL(null));

				getMainActivity().displayAccountFragment(payload);
			}
		});
	}

	private void configureSignOut(LayoutInflater inflater) {
		try { General.Log.v(); } catch(Exception ignored) {}

		String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);

		mMenuDrawerSignOutView = mMenuDrawerView.findViewById(R.id.drawer_grid_sign_out_section);
		// Reverse of the sign-in test, so this panel appears only for a stored token other than
		// "guest".
		mMenuDrawerSignOutView.setVisibility(authenticationToken == null || authenticationToken.equals("guest") ? View.GONE: View.VISIBLE);

		TextView connectWithText = (TextView)mMenuDrawerSignOutView.findViewById(R.id.connect_with_text);
		connectWithText.setTypeface(LocalModel.getArtistTypefaceBold());
		connectWithText.setText(String.format("CONNECT WITH %s", mTitle != null ? mTitle.toUpperCase() : "US"));
		connectWithText.setTextSize(26);
		connectWithText.setSelected(true);

		String username = LocalModel.getSharedPreference("username", null);
		TextView welcomeBackText = (TextView)mMenuDrawerSignOutView.findViewById(R.id.welcome_back);
		welcomeBackText.setTypeface(LocalModel.getArtistTypefaceBold());
		// Falls back to "USER" when no username is stored, so the text reads "Welcome back,
		// USER!".
		welcomeBackText.setText(String.format("Welcome back, %s!", username != null ? username.toUpperCase() : "User".toUpperCase()));
		welcomeBackText.setTextSize(17);
		welcomeBackText.setSelected(true);

		mMenuDrawerUpdateProfileIcon = (TextView)mMenuDrawerSignOutView.findViewById(R.id.update_your_profile_icon);
		mMenuDrawerUpdateProfileIcon.setTypeface(LocalModel.getClipAppTypeface());
		mMenuDrawerUpdateProfileIcon.setText(getMainActivity().getResources().getString(R.string.icon_account));
		mMenuDrawerUpdateProfileIcon.setTextSize(30);

		mMenuDrawerUpdateProfileText = (TextView)mMenuDrawerSignOutView.findViewById(R.id.update_your_profile_text);
		mMenuDrawerUpdateProfileText.setTypeface(LocalModel.getTypeface());
		mMenuDrawerUpdateProfileText.setTextSize(15);

		View mMenuDrawerUpdateProfile = mMenuDrawerSignOutView.findViewById(R.id.update_your_profile);
		mMenuDrawerUpdateProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch(Exception ignored) {}

				Bundle payload = new Bundle();

				payload.putString("title", "My Account");
				payload.putString("url", LocalModel.getMAMSAccountUpdateProfileURL(null));

				getMainActivity().displayAccountFragment(payload);
			}
		});

		mMenuDrawerChangePasswordIcon = (TextView)mMenuDrawerSignOutView.findViewById(R.id.change_your_password_icon);
		mMenuDrawerChangePasswordIcon.setTypeface(LocalModel.getClipAppTypeface());
		mMenuDrawerChangePasswordIcon.setText(getMainActivity().getResources().getString(R.string.icon_privacy));
		mMenuDrawerChangePasswordIcon.setTextSize(30);

		mMenuDrawerChangePasswordText = (TextView)mMenuDrawerSignOutView.findViewById(R.id.change_your_password_text);
		mMenuDrawerChangePasswordText.setTypeface(LocalModel.getTypeface());
		mMenuDrawerChangePasswordText.setTextSize(15);

		// Boolean.valueOf yields true only for "true" in any letter case, so a missing preference
		// (default "false") or any other text counts as a non-Facebook user.
		boolean isFacebookUser = Boolean.valueOf(LocalModel.getSharedPreference("facebook_user", "false"));

		// Facebook users get a greyed entry with no click listener attached, so tapping it does
		// nothing.
		if(isFacebookUser) {
			mMenuDrawerChangePasswordIcon.setTextColor(getResources().getColor(R.color.color_gray));
			mMenuDrawerChangePasswordText.setTextColor(getResources().getColor(R.color.color_gray));
		} else {
			mMenuDrawerChangePasswordIcon.setTextColor(getResources().getColor(R.color.color_white));
			mMenuDrawerChangePasswordText.setTextColor(getResources().getColor(R.color.color_white));

			View mMenuDrawerChangePassword = mMenuDrawerSignOutView.findViewById(R.id.change_your_password);
			mMenuDrawerChangePassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try { General.Log.v(); } catch(Exception ignored) {}

					Bundle payload = new Bundle();

					payload.putString("title", "My Account");
					payload.putString("url", LocalModel.getMAMSAccountChangePasswordURL(null));

					getMainActivity().displayAccountFragment(payload);
				}
			});
		}

		mMenuDrawerSignOutText = (TextView)mMenuDrawerSignOutView.findViewById(R.id.sign_out_text);
		mMenuDrawerSignOutText.setTypeface(LocalModel.getTypeface());
		mMenuDrawerSignOutText.setTextSize(15);
		mMenuDrawerSignOutText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch(Exception ignored) {}

				Bundle payload = new Bundle();

				payload.putString("title", "My Account");
				payload.putString("url", LocalModel.getMAMSAccountSignOutURL(null));

				getMainActivity().displayAccountFragment(payload);
			}
		});
	}

	private MenuGridViewAdapter menuDrawerAdapter() {
		try { General.Log.v(); } catch(Exception ignored) {}
		// Also saves the adapter in the field, which marks the grid as ready for
		// setMenuDrawerItems and getMenuDrawerItem.
		return mMenuDrawerAdapter = new MenuGridViewAdapter(getMainActivity(), R.layout.menu_drawer_grid_tiled_section);
	}

	/**
	 * Keeps the social row aligned with the grid header while it is on screen and hides it once
	 * the header scrolls off.
	 */
	private void onScrollChanged() {
		try { General.Log.v(); } catch(Exception ignored) {}

		if(mMenuDrawerSocialView == null) {
			return;
		}

		// With no social items the row stays as filterMenuDrawerItems left it, normally GONE, so
		// scrolling must not make it visible again.
		if(mFacebookSocialMenuDrawerItem == null && mTwitterSocialMenuDrawerItem == null && mInstagramSocialMenuDrawerItem == null) {
			return;
		}

		// Position 0 means the header is at least partly visible. Its child's top, for example -40
		// after scrolling 40 pixels, becomes the row's translation so the row moves up with the
		// header.
		if(mMenuDrawerGrid.getFirstVisiblePosition() == 0) {
			if(mMenuDrawerSocialView.getVisibility() == View.INVISIBLE) {
				mMenuDrawerSocialView.setVisibility(View.VISIBLE);
			}

			int top = 0;

			View v = mMenuDrawerGrid.getChildAt(0);

			if(v != null) {
				top = v.getTop();
			}

			mMenuDrawerSocialView.setTranslationY(top);
		} else {
			// INVISIBLE rather than GONE, so the check above can tell a scrolled-off row from one
			// removed for having no social items.
			mMenuDrawerSocialView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems) {
		try { General.Log.v(); } catch(Exception ignored) {}

        // Calls made before onCreateView are dropped, not queued.
        if(mMenuDrawerAdapter != null) {
            mMenuDrawerAdapter.clear();
            mMenuDrawerAdapter.addAll(filterMenuDrawerItems(menuDrawerItems));
        }
	}

	@Override
	public MenuDrawerItem getMenuDrawerItem(int position) {
		try { General.Log.v(); } catch(Exception ignored) {}

		// Social ids are icon hash codes and are checked first. Any other id is treated as an
		// adapter index, which assumes no hash code collides with a tile index.
		if(mFacebookSocialMenuDrawerItem != null && mMenuDrawerSocialFacebookIcon.hashCode() == position) {
			return mFacebookSocialMenuDrawerItem;
		}

		if(mTwitterSocialMenuDrawerItem != null && mMenuDrawerSocialTwitterIcon.hashCode() == position) {
			return mTwitterSocialMenuDrawerItem;
		}

		if(mInstagramSocialMenuDrawerItem != null && mMenuDrawerSocialInstagramIcon.hashCode() == position) {
			return mInstagramSocialMenuDrawerItem;
		}

		// Padding entries come back as ordinary items, so callers may receive a blank
		// MenuDrawerItem.
		return mMenuDrawerAdapter != null ? mMenuDrawerAdapter.getItem(position) : null;
	}

	@Override
	public void customizeMenuDrawerFooter(boolean isExpanded) {
		try { General.Log.v(); } catch(Exception ignored) {}

		// Does nothing before the view exists. isExpanded switches between the "powered by" line
		// and the version line.
		if(mMenuDrawerView != null) {
			TextView clipText = (TextView)mMenuDrawerView.findViewById(R.id.title_powered_by);
			clipText.setTypeface(LocalModel.getTypeface());
			clipText.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

			TextView clipRadioText = (TextView)mMenuDrawerView.findViewById(R.id.title);
			clipRadioText.setTypeface(LocalModel.getTypeface());

			// Portal apps always get the main action-bar title. Other apps show the app name only
			// when expanded.
			if(LocalModel.getIsPortalApp() || !isExpanded) {
				clipRadioText.setText(getMainActivity().getResources().getString(R.string.action_bar_title_main));
			} else {
				clipRadioText.setText(R.string.app_name);
			}

			View versionContainerText = mMenuDrawerView.findViewById(R.id.title_version);
			versionContainerText.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

			TextView textVersionLeft = (TextView)versionContainerText.findViewById(R.id.title_version_left);
			textVersionLeft.setTypeface(LocalModel.getTypeface());

			TextView textVersionText = (TextView)versionContainerText.findViewById(R.id.title_version_text);

			String version = textVersionText.getText().toString();
			textVersionText.setText(version);
			textVersionText.setTypeface(LocalModel.getTypeface());
		}
	}

	private ArrayList<MenuDrawerItem> filterMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems) {
		try { General.Log.v(); } catch(Exception ignored) {}

		// Social state is reset on every call, so a new list that drops a link also hides its icon
		// and dividers.
		mFacebookSocialMenuDrawerItem = null;
		mTwitterSocialMenuDrawerItem = null;
		mInstagramSocialMenuDrawerItem = null;
		mMenuDrawerSocialFacebookIcon.setVisibility(View.GONE);
		mMenuDrawerFacebookDivider.setVisibility(View.GONE);
		mMenuDrawerSocialTwitterIcon.setVisibility(View.GONE);
		mMenuDrawerTwitterDivider.setVisibility(View.GONE);
		mMenuDrawerSocialInstagramIcon.setVisibility(View.GONE);
		ArrayList<MenuDrawerItem> filteredMenuDrawerItems = new ArrayList<MenuDrawerItem>();

		// Expects a non-null list whose items all have a non-null resource path, since equals is
		// called on the path directly.
		for(MenuDrawerItem menuDrawerItem : menuDrawerItems) {
			String resourcePath = menuDrawerItem.getResourcePath();
			String resourceValue = menuDrawerItem.getResourceValue();

			if(resourcePath.equals("feed:facebook_url") || resourcePath.equals("application:facebook_url")) {
				mFacebookSocialMenuDrawerItem = menuDrawerItem;

				mMenuDrawerSocialFacebookIcon.setText(menuDrawerItem.getIcon());
				mMenuDrawerSocialFacebookIcon.setVisibility(View.VISIBLE);
			} else if(resourcePath.equals("feed:twitter_url") || resourcePath.equals("application:twitter_url")) {
				mTwitterSocialMenuDrawerItem = menuDrawerItem;

				mMenuDrawerSocialTwitterIcon.setText(menuDrawerItem.getIcon());
				mMenuDrawerSocialTwitterIcon.setVisibility(View.VISIBLE);
			} else if(resourcePath.equals("feed:instagram_url") || resourcePath.equals("application:instagram_url") || (resourceValue != null && resourceValue.startsWith("https://instagram.com"))) {
				mInstagramSocialMenuDrawerItem = menuDrawerItem;

				mMenuDrawerSocialInstagramIcon.setText(menuDrawerItem.getIcon());
				mMenuDrawerSocialInstagramIcon.setVisibility(View.VISIBLE);
			} else if(!resourcePath.equals("page:account_settings")) {
				if(resourcePath.equals("page:clip_list")) {
					menuDrawerItem.setIcon(getMainActivity().getResources().getString(R.string.icon_bookmark_2));
					menuDrawerItem.setTitle("My Bookmarks");
				}

				filteredMenuDrawerItems.add(menuDrawerItem);
			}
		}

		// Dividers sit only between visible icons. With Facebook and Instagram only, the Facebook
		// divider shows and the Twitter divider stays hidden.
		if(mFacebookSocialMenuDrawerItem != null && (mTwitterSocialMenuDrawerItem != null || mInstagramSocialMenuDrawerItem != null)) {
			mMenuDrawerFacebookDivider.setVisibility(View.VISIBLE);
		}

		if(mTwitterSocialMenuDrawerItem != null && mInstagramSocialMenuDrawerItem != null) {
			mMenuDrawerTwitterDivider.setVisibility(View.VISIBLE);
		}

		// The visibility check means the header swap happens only once. After it, the row is GONE
		// and later lists with no social links skip this block.
		if(mFacebookSocialMenuDrawerItem == null && mTwitterSocialMenuDrawerItem == null && mInstagramSocialMenuDrawerItem == null && mMenuDrawerSocialView.getVisibility() != View.GONE) {
			mMenuDrawerSocialView.setVisibility(View.GONE);
			mMenuDrawerGrid.removeHeaderView(mMenuDrawerGridHeaderSocialView);
			mMenuDrawerGrid.addHeaderView(mMenuDrawerGridHeaderNoSocialView, null, true);
		}

		// Padding runs after filtering, so it counts only the tiles that stay in the grid.
		return padMenuDrawerItems(filteredMenuDrawerItems);
	}

	private ArrayList<MenuDrawerItem> padMenuDrawerItems(ArrayList<MenuDrawerItem> filteredMenuDrawerItems) {
		try { General.Log.v(); } catch(Exception ignored) {}

		// Evens out an odd count so every row is full. For example, 3 tiles become 4, and 13
		// become 14.
		if(General.isOdd(filteredMenuDrawerItems.size())) {
			filteredMenuDrawerItems.add(new MenuDrawerItem(null, 0, "", 0));
		}

		// Then fills up to 10 entries: 4 becomes 10, while 14 is left as is. Blank items have a
		// null path and an empty title.
		for(int i = filteredMenuDrawerItems.size(), j = 10; i < j; i++) {
			filteredMenuDrawerItems.add(new MenuDrawerItem(null, 0, "", 0));
		}

		return filteredMenuDrawerItems;
	}

	/**
	 * These base-class hooks are left empty because the drawer does not react to preference or
	 * network changes.
	 */
	@Override
	protected void onAppPreferencesChanged(String key, String value) {
	}

	@Override
	protected void configureNavigationMenu() {
	}

	@Override
	protected void onNetworkAvailable() {
	}

	@Override
	protected void onNetworkUnvailable() {
	}

	private class SlideMenuClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try { General.Log.v(); } catch(Exception ignored) {}

			// Grid positions count the header before the tiles, so subtracting 2 maps the first
			// tile from position 2 to adapter index 0. getMenuDrawerItem then reads the adapter at
			// that index.
			getMainActivity().onMenuItemSelected(position - 2);
		}
	}
}
