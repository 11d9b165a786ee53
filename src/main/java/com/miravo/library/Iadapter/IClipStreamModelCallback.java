/*
 * Callback that reports a file path, a format and a streaming flag, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IClipStreamModelCallback 
{
	//Interface Methods
	public void onClipStreamResult( String filepath, String format, boolean streaming );
	public void onClipStreamException( Exception e );
}
