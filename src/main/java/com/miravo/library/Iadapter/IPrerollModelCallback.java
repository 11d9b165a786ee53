/*
 * Callback contract that delivers preroll content as a String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IPrerollModelCallback 
{
	//Interface Methods
	public void onPrerollResult( String content );
	public void onPrerollException( Exception e );
}
