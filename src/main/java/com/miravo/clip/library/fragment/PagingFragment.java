/*
 * Hosts a ViewPager whose pages are all fragments of one class, chosen at run time by name, with
 * one page per entry of a JSON array and a row of tappable dot indicators. Callers must call
 * setViewer before setItems: setViewer loads the class and attaches the adapter, and setItems
 * stores the array, refreshes the pager and adds one indicator per item. Selecting a page updates
 * mPosition, enables that page's fragment and re-highlights the dots. onEnable forwards to the
 * current page and onDisable to every page. The adapter caches created fragments by position and
 * gives each one the JSON text of its item under the key "item".
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.Ifragment.IPagingFragment;
import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import org.json.JSONArray;

public class PagingFragment extends BaseFragment implements IPagingFragment{

	//-----------------------------------------------------------
	//--- Paging Views
	//-----------------------------------------------------------
	private View  		 	     			mPagingView;
	/**
	 * Container that receives one ImageView indicator per item; highlighCurrentPageIndicator casts
	 * every child to ImageView.
	 */
	private ViewGroup				 		mPagingHorizontalView;
	private ViewPager 						mViewPager;
	/**
	 * Created lazily by initializeState and set back to null when setViewer cannot load the viewer
	 * class.
	 */
	private FragmentPagingAdapter			mfragmentPagingAdapter;
	//-----------------------------------------------------------
	//--- Paging Payload
	//-----------------------------------------------------------
	private int								mPosition;
	/**
	 * Never null once setItems has run, because a null argument is replaced by an empty array.
	 */
	private JSONArray						mItems;
	/**
	 * Instantiated once per page through its no-argument constructor, so it must be a Fragment
	 * subclass that has one.
	 */
	private Class<?>						mFragmentViewerClass;

	//-----------------------------------------------------------
	//--- Factory
	//-----------------------------------------------------------
		public static PagingFragment create(Bundle payload){
	        try { General.Log.v();} catch(Exception e){}

	        PagingFragment fragment = new PagingFragment();
	        fragment.setArguments(payload);
	        return fragment;
		}

	//-----------------------------------------------------------------------
	//--- BaseFragment overrides
	//-----------------------------------------------------------------------
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        super.onCreateView(inflater, container, savedInstanceState);
	        try { General.Log.v();} catch(Exception e){}

	        // The layout is inflated before initializeControls and initializeState run, because
	        // both look up views inside mPagingView.
	        mPagingView = inflater.inflate(R.layout.paging_fragment, container, false);
	        initializeControls();
	        initializeState();
	        return mPagingView;
		}
		@Override
		protected void onNetworkAvailable() {
		}
		@Override
		protected void onNetworkUnvailable() {
		}	

		protected void configureNavigationMenu() {
		}
		@Override
		protected void onAppPreferencesChanged(String key, String value) {
		}

		@Override
		public void onEnable() {
	        try { General.Log.v();} catch(Exception e){}

	        // getItem returns the cached fragment or creates one; the cast assumes the viewer
	        // class implements IBaseFragment, and a null result from a failed creation is skipped.
	        IBaseFragment baseFragment = (IBaseFragment)this.mfragmentPagingAdapter.getItem(this.mPosition);
			if(baseFragment != null){
				baseFragment.onEnable();
			}
		}
		@Override
		public void onDisable() {
	        try { General.Log.v();} catch(Exception e){}

	        if(this.mItems != null){
		        for(int i = 0; i < this.mItems.length(); i++){
			        // getItem creates and caches any page fragment not made yet, so a disable pass
			        // builds a fragment for every item.
			        IBaseFragment baseFragment = (IBaseFragment)this.mfragmentPagingAdapter.getItem(i);
					if(baseFragment != null){
						baseFragment.onDisable();
					}
		        }
	        }
		}

	//------------------------------------------------------------
	//--- PRIVATE
	//------------------------------------------------------------
    private void initializeControls(){
        try { General.Log.v();} catch(Exception e){}

        this.mViewPager = (ViewPager)this.mPagingView.findViewById(R.id.pager);
		// ViewPager treats limits below 1 as 1; setOffscreenPageLimit can raise this later, as the
		// on-air pager does.
		this.mViewPager.setOffscreenPageLimit(0);
		this.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				try { General.Log.v(String.valueOf(position));} catch(Exception e){}
				// mPosition must be updated before highlighting, since
				// highlighCurrentPageIndicator compares each dot with it.
				setCurrentItem(position);
				
				IBaseFragment baseFragment = (IBaseFragment)PagingFragment.this.mfragmentPagingAdapter.getItem(position);
				if(baseFragment != null){
					baseFragment.onEnable();
					// The dots are re-highlighted only when the page fragment exists.
					PagingFragment.this.highlighCurrentPageIndicator();
				}
	       }    
		});
		this.mPagingHorizontalView = (ViewGroup)this.mPagingView.findViewById(R.id.page_indicators);
    }

    private void initializeState(){
        try { General.Log.v();} catch(Exception e){}

		// Reusing an existing adapter keeps its fragment cache; setViewer calls this again so it
		// can rebuild an adapter dropped after a failed load.
		if(this.mfragmentPagingAdapter == null){
			this.mfragmentPagingAdapter = new FragmentPagingAdapter(this.getChildFragmentManager());
		}
    }

    private void initializePageIndicators(){
        try { General.Log.v();} catch(Exception e){}

        // Indicators are appended to whatever the container already holds, one per item in index
        // order.
        for(int i = 0; i < this.mItems.length(); i++){
        	this.mPagingHorizontalView.addView(this.createPageIndicator(i));
        }
        this.highlighCurrentPageIndicator();
    }
    private View createPageIndicator(final int position) {
        try { General.Log.v();} catch(Exception e){}

    	ImageView indicator = new ImageView(this.getMainActivity());
	    // TableRow.LayoutParams extends LinearLayout.LayoutParams, so this gives a 45 by 45 pixel
	    // box with weight 0.
	    LinearLayout.LayoutParams lp = new TableRow.LayoutParams(45, 45, 0);
	    lp.gravity = Gravity.CENTER;
	    indicator.setLayoutParams(lp);
	    indicator.setPadding(12, 0, 12, 0);
	    indicator.setImageResource(R.drawable.ellipse_closed);
	    // Every dot is tinted white; the selected one stands out only through its alpha.
	    indicator.setColorFilter(this.getResources().getColor(R.color.color_white));
	    indicator.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        try { General.Log.v();} catch(Exception e){}

				// Tapping the dot of the current page does nothing; any other dot scrolls the
				// pager, and onPageSelected then updates mPosition and the highlight.
				if(position != PagingFragment.this.mPosition){
					PagingFragment.this.mViewPager.setCurrentItem(position, true);					
				}
			}
	    });
	    return indicator;
    }
    private void highlighCurrentPageIndicator(){
        try { General.Log.v();} catch(Exception e){}

    	// Example: with three dots and mPosition 1, dots 0 and 2 get alpha 0.5 and dot 1 gets
    	// alpha 1.0.
    	for(int i = 0; i < this.mPagingHorizontalView.getChildCount(); i++){
    		ImageView indicator = (ImageView)this.mPagingHorizontalView.getChildAt(i);
    		if(i == this.mPosition){
    			indicator.setAlpha(1.0f);
    		} else{
    			indicator.setAlpha(0.5f);
    		}
    	}
    }
    
	//-------------------------------------------------------------------------------------------------
	//--- Utility
	//-------------------------------------------------------------------------------------------------
    private void setCurrentItem(int position){
        try { General.Log.v();} catch(Exception e){}

		this.mPosition = position;
    }
	//-------------------------------------------------------------------------------------------------
	//--- IPagingFragment Interface
	//-------------------------------------------------------------------------------------------------
		@Override
		public int getCurrentPosition() {
	        try { General.Log.v();} catch(Exception e){}

			return this.mPosition;
		}
		@Override
		public void setItems(JSONArray items) {
	        try { General.Log.v();} catch(Exception e){}

			// A null argument becomes an empty array, so getCount returns 0 and no indicators are
			// added.
			this.mItems = items != null ? items : new JSONArray();
						
			// Reattach the current adapter so the pager picks up the new items
			PagerAdapter staleAdapter = this.mViewPager.getAdapter(); 
			this.mfragmentPagingAdapter.notifyDataSetChanged();
			this.mViewPager.setAdapter(staleAdapter);
	
			// Requires mPagingHorizontalView, which initializeControls sets during onCreateView.
			this.initializePageIndicators();
		}
		@Override
		public void setViewer(String className) {
	        try { General.Log.v();} catch(Exception e){}

	        try{
				// Class.forName throws for an unknown name; the catch then clears the viewer
				// class, detaches the pager and drops the adapter.
				this.mFragmentViewerClass = Class.forName(className);
				
				this.initializeState();
				this.mViewPager.setAdapter(this.mfragmentPagingAdapter);				
			} catch(Exception e){
				this.mFragmentViewerClass = null;
				this.mViewPager.setAdapter(null);
				this.mfragmentPagingAdapter = null;
			}
		}
		@Override
		public void setOffscreenPageLimit(int limit) {
	        try { General.Log.v();} catch(Exception e){}

			this.mViewPager.setOffscreenPageLimit(limit);
		}
		@Override
		public void onPrevious() {
	        try { General.Log.v();} catch(Exception e){}

	        // On the first page this asks for index -1, which ViewPager clamps to 0; onNext is
	        // likewise clamped at the last page.
	        this.mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() - 1, true);
		}
		@Override
		public void onNext() {
	        try { General.Log.v();} catch(Exception e){}

	        this.mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() + 1, true);
		}
		
	//-------------------------------------------------------------------------------------------------
	//--- Paging Fragment Adapter
	//-------------------------------------------------------------------------------------------------
	private class FragmentPagingAdapter extends FragmentStatePagerAdapter {

		/**
		 * Fragment cache keyed by page position; destroyItem removes entries, so a page that is
		 * destroyed and shown again gets a new fragment instance.
		 */
		private final SparseArray<Fragment> fragments;

		public FragmentPagingAdapter(FragmentManager fm) {
			super(fm);
	        try { General.Log.v();} catch(Exception e){}

	        this.fragments = new SparseArray<Fragment>();
		}

		//--------------------------------------------------------
		//--- Overrides: PagerAdapter
		//--------------------------------------------------------
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
	        try { General.Log.v(String.valueOf(position));} catch(Exception e){}

	        // Runs after the superclass has removed the fragment, so the cache never holds a
	        // fragment the pager has destroyed.
	        this.fragments.remove(position);
		}
		@Override
		public Fragment getItem(int position) {
	        try { General.Log.v(String.valueOf(position));} catch(Exception e){}

	        Fragment result;
			try {
				result = this.fragments.get(position);
				if(result == null){
					// Any exception here, whether from instantiation, the cast, or an index or
					// item that is not a JSONObject, leaves result null and caches nothing.
					result = (Fragment)PagingFragment.this.mFragmentViewerClass.newInstance(); 
					
					Bundle payload = new Bundle();
					// Each page receives only the text of its own JSON object; the fragment must
					// parse it back from the "item" argument.
					payload.putString("item", PagingFragment.this.mItems.getJSONObject(position).toString());
					result.setArguments(payload);
	
					this.fragments.put(position, result);
				}
			} catch (Exception e) {
				result = null;
			}
			return result;
		}
		@Override
		public int getCount() {
	        try { General.Log.v(String.valueOf(PagingFragment.this.mItems == null ? 0 : PagingFragment.this.mItems.length()));} catch(Exception e){}

			// The page count follows mItems, which is why setItems notifies the adapter after
			// replacing the array.
			return PagingFragment.this.mItems != null ? PagingFragment.this.mItems.length() : 0;
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	//--- Paging Fragment Animation
	//-------------------------------------------------------------------------------------------------
	public class DepthPageTransformer implements ViewPager.PageTransformer{
		private static final float MIN_SCALE = 0.75f;
		/**
		 * Example at position 0.5: alpha 1 - 0.5 = 0.5, translationX -0.5 * width, and scale 0.75
		 * + 0.25 * 0.5 = 0.875. Pages from -1 to 0 are shown unchanged.
		 */
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth(); 
			if(position < -1){
				view.setAlpha(0);
			} else if(position <= 0){ 
				view.setAlpha(1); 
				view.setTranslationX(0); 
				view.setScaleX(1); 
				view.setScaleY(1); 
			} else if(position <= 1){ 
				view.setAlpha(1 - position); 
				// This translation cancels the pager's normal slide, so the incoming page stays in
				// place while it fades and grows.
				view.setTranslationX(pageWidth * -position); 
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position)); 
				view.setScaleX(scaleFactor); 
				view.setScaleY(scaleFactor); 
			} else {
				view.setAlpha(0); 
			}
		} 
	}
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer{
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth(); 
			int pageHeight = view.getHeight(); 
			if(position < -1){ 
				view.setAlpha(0); 
			} else if(position <= 1){ 
				// Example at position 0.1: scale max(0.85, 0.9) = 0.9 and alpha 0.5 + (0.05 /
				// 0.15) * 0.5 ≈ 0.667. At position 0.5 the scale floors at 0.85 and the alpha at
				// 0.5.
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position)); 
				float vertMargin = pageHeight * (1 - scaleFactor) / 2; 
				float horzMargin = pageWidth * (1 - scaleFactor) / 2; 
				if(position < 0){ 
					// The margins left by shrinking are taken up by shifting the page toward its
					// neighbour; the shift is horizontal margin minus half the vertical margin.
					view.setTranslationX(horzMargin - vertMargin / 2); 
				} else { 
					view.setTranslationX(-horzMargin + vertMargin / 2); 
				} 
				view.setScaleX(scaleFactor); 
				view.setScaleY(scaleFactor); 
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)); 				
			} else {
				view.setAlpha(0); 
			} 
		} 
	}
}
