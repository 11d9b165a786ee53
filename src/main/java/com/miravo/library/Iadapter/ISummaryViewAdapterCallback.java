/*
 * Callback that takes an int named selected when the edit selection changes.
 */
package com.miravo.library.Iadapter;

public interface ISummaryViewAdapterCallback 
{
	//Interface Methods
	public void onEditSelectedChanged( int selected );
}
