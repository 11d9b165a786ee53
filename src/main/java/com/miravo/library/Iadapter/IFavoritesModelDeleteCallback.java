/*
 * Callback contract that reports a Boolean delete outcome, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelDeleteCallback
{
	//Interface Methods
	public void onFavoritesDeleteResult( Boolean deleted );
	public void onFavoritesDeleteException( Exception e );
}
