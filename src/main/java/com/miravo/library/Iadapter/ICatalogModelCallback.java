/*
 * Callback contract that delivers a catalog as a String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface ICatalogModelCallback 
{
	//Interface Methods
	public void onCatalogResult( String catalog );
	public void onCatalogException( Exception e );
}
