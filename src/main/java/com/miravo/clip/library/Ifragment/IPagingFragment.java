/*
 * Contract for a pager over a JSON clip list, with next and previous moves, a position query, a
 * viewer URL and an offscreen limit.
 */
package com.miravo.clip.library.Ifragment;

import org.json.JSONArray;

public interface IPagingFragment {
	
	 public void setItems(JSONArray clipList);
	 
	 public void onNext();
	 
	 public void onPrevious();
	  
	 public int getCurrentPosition();

	 public void setViewer(String url);

	 public void setOffscreenPageLimit(int limit);
}
