/*
 * Builds the navigation drawer as a ListView backed by MenuListViewAdapter, with an inflated
 * footer that cannot be selected. The host fills it through setMenuDrawerItems and reads rows
 * through getMenuDrawerItem, and each tap is forwarded by position to
 * MainActivity.onMenuItemSelected. customizeMenuDrawerFooter switches the footer texts between two
 * layouts according to its flag.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.MenuListViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class MenuDrawerListFragment extends BaseFragment implements IMenuDrawerFragment {

	private ListView 				mMenuDrawerList;
	private View 					mMenuDrawerFooter;
	/**
	 * Null until onCreateView runs; setMenuDrawerItems ignores calls made before that, but
	 * getMenuDrawerItem does not check.
	 */
	private MenuListViewAdapter 	mMenuDrawerAdapter = null;

	static public MenuDrawerListFragment create(Bundle payload) {
		try { General.Log.v(); } catch (Exception e) { }
		
		MenuDrawerListFragment fragment = new MenuDrawerListFragment();
		fragment.setArguments(payload);

		return(fragment);
	}
	
	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try { General.Log.v(); } catch (Exception e) { }
		
		// Control.
		mMenuDrawerList = (ListView) inflater.inflate(R.layout.menu_drawer_list_fragment, container, false);
		// The footer is added with isSelectable false, and before setAdapter, which older Android
		// versions require for footers.
		mMenuDrawerList.addFooterView(menuDrawerFooter(inflater), null, false);
		mMenuDrawerList.setFooterDividersEnabled(true);
		mMenuDrawerList.setSmoothScrollbarEnabled(true);
		mMenuDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		mMenuDrawerList.setAdapter(menuDrawerAdapter());
		
		return(mMenuDrawerList);
	}

	private View menuDrawerFooter(LayoutInflater inflater) {
		try { General.Log.v(); } catch (Exception e) { }
		
		// Kept in a field so customizeMenuDrawerFooter can find its child views later.
		mMenuDrawerFooter = inflater.inflate(R.layout.menu_drawer_list_footer, null);
		return(mMenuDrawerFooter);		
	}
	
	private MenuListViewAdapter menuDrawerAdapter() {
		try { General.Log.v(); } catch (Exception e) { }
		
		mMenuDrawerAdapter = new MenuListViewAdapter(getMainActivity());
		return(mMenuDrawerAdapter);
	}

	@Override
	public void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems) {
		try { General.Log.v(); } catch (Exception e) { }
		
		// Items given before the view exists are dropped, not queued.
		if (mMenuDrawerAdapter != null)
			mMenuDrawerAdapter.setMenuDrawerItems(menuDrawerItems);
	}

	@Override
	public MenuDrawerItem getMenuDrawerItem(int position) {
		try { General.Log.v(); } catch (Exception e) { }
		
		// Reads the adapter at the raw list position and casts the result to MenuDrawerItem.
		return((MenuDrawerItem)mMenuDrawerAdapter.getItem(position));
	}

	@Override
	public void customizeMenuDrawerFooter(boolean forceClipRadio) {
		try { General.Log.v(); } catch (Exception e) { }
		
		TextView powered = (TextView)mMenuDrawerFooter.findViewById(R.id.title_powered_by);
		powered.setTypeface(LocalModel.getTypeface());
		// With the flag set, the powered-by line is hidden and the version row shown; without it,
		// the reverse.
		powered.setVisibility(forceClipRadio ? View.GONE : View.VISIBLE);

		TextView title = (TextView)mMenuDrawerFooter.findViewById(R.id.title);
		title.setTypeface(LocalModel.getTypeface());
		// Portal apps, and any call with the flag false, show the main title; otherwise the app
		// name is shown.
		if (LocalModel.getIsPortalApp() || !forceClipRadio) {
			title.setText(getMainActivity().getResources().getString(R.string.action_bar_title_main));
		} else {
			title.setText(R.string.app_name);
		}

		View titleVersion = mMenuDrawerFooter.findViewById(R.id.title_version);
		titleVersion.setVisibility(forceClipRadio ? View.VISIBLE : View.GONE);
		
		TextView titleVersionLeft = (TextView)titleVersion.findViewById(R.id.title_version_left);
		titleVersionLeft.setTypeface(LocalModel.getTypeface());
		
		TextView titleVersionText = (TextView)titleVersion.findViewById(R.id.title_version_text);		
		String titleVersionTextString = titleVersionText.getText().toString();
		titleVersionText.setText(titleVersionTextString);	
		titleVersionText.setTypeface(LocalModel.getTypeface());
	}

	  /**
	   * Slide menu item click listener
	   * */
	  private class SlideMenuClickListener implements ListView.OnItemClickListener {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position,
	        long id) {
			try { General.Log.v(); } catch (Exception e) { }
			 
		      // display view for selected nav drawer item
			 getMainActivity().onMenuItemSelected(position);
	    }
	  }

	/********************/
	/* Inherited */
	/********************/
	@Override
	protected void onAppPreferencesChanged(String key, String value) {
		
	}	
	
	@Override
	protected void onNetworkAvailable() {
		
	}

	@Override
	protected void onNetworkUnvailable() {
		
	}
		
	/**
	 * The drawer list adds no menu entries of its own.
	 */
	@Override
	protected void configureNavigationMenu() {
		
	}
	
}
