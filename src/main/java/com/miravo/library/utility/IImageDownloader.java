/*
 * Contract for an image loader that fetches images by URL, optionally sized and bound to an
 * ImageView with a fallback bitmap, reports through IImageDownloaderCallback, and fades image
 * views.
 */
package com.miravo.library.utility;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IImageDownloader {
	public void usePrivateCache(boolean use);
	
	public void download(String url, final IImageDownloaderCallback listener);
	
	public void download(String url, int width, int height, ImageView imageView, Bitmap defaultBitmap, IImageDownloaderCallback listener);
	
	public void fadeImageViewIn(ImageView imageView, long toDuration);
	
	public void fadeImageViewOut(ImageView imageView, long toDuration, boolean fillAfter);
}
