package com.miravo.library.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.miravo.library.LocalModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images using a memory cache of soft references keyed by cache-file path, a file cache on
 * disk, and conditional requests using ETags saved in shared preferences under "ETag.<url hash>".
 */
public class SmartImageDownloader implements IImageDownloader {
	
	//region * Attributes *
	
	 /**
     * The property key string used to retreive the ETag header of web responses
     */
    private static final String HEADER_FIELD_ETAG = "ETag";
    
    /**
     * Tag values on an ImageView. FADE_IMAGE_OUT marks a view that is shown and may be faded out;
     * FADE_IMAGE_IN marks one that is hidden and may be faded in. A null tag allows either.
     */
    public static final String FADE_IMAGE_IN = "1";
    public static final String FADE_IMAGE_OUT = "0";
    
    /**
     * Number of milliseconds in one day (e.g., 86400000)
     */
    public static final long ONE_DAY_OLD = 1000l * 60l * 60l * 24l;
    
    /**
     * Number of milliseconds in one week (e.g., 604800000)
     */
    public static final long ONE_WEEK_OLD = ONE_DAY_OLD * 7l;

   	/**
     * A Map of all of the downloaded images kept in memory.
     */
   	private Map<String, SoftReference<Bitmap>> imageCache;

   	/**
   	 * Read on every cache lookup, so changing it makes later lookups use the other directory.
   	 */
   	private boolean mUsePrivateCache = false;

   	//endregion

    /**
     * Create a new instance
     */
    public SmartImageDownloader() {
    	try {General.Log.v();} catch (Exception ex) {}
		
    	// Create a new image cache
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}
    
	//region * Methods *

	/**
	 * Download the specified image from the Internet and hand it 
	 * to the listener.
     */
	@Override
	public void download(String url, IImageDownloaderCallback imageListener)
	{
		download(url, 150, 150, null, null, imageListener);
	}
	
	/**
	 * Downloads the specified image from the Internet and binds 
	 * the image to the ImageView.
     */
	@Override
	public void download(String url, int targetWidth, int targetHeight, ImageView imageView, Bitmap defaultImage, IImageDownloaderCallback imageListener)
	{
		try {General.Log.v(String.format("url: %s", url));} catch (Exception ex) {}
		
		// A null or empty URL does nothing: no callback and no default image.
		if (url != null && url.length() > 0) {
			// False means this view already has a download running for the same URL, so nothing
			// new is started.
			if (cancelPotentialDownload(url, imageView)) {
				// Get the name of the file that we will look for in cache (for caching remote images, the file name will be the hash value of the URL)
				String fileName = String.valueOf(url.hashCode());
				
				if (imageView == null){
					// Background images will be saved with a png file extension
					fileName = fileName + ".png";
				}
				
				// Get a complete file path to where our image file is cached				
				File file = new File(getImageCacheDirectory(), fileName);
				
				try {General.Log.v(String.format("file name: %s", fileName));} catch (Exception ex) {}
				
				Bitmap bitmap = null;
				
				// Check to see if the image is cached in memory
				SoftReference<Bitmap> imageReference = imageCache.get(file.getPath());
				// The soft reference can be cleared under memory pressure, and a cleared entry is
				// treated as a miss.
				if (imageReference != null) {
					try {General.Log.v(String.format("found in MEMORY: %s", fileName));} catch (Exception ex) {}					
					bitmap = imageReference.get();
					if (bitmap == null) {
						try {General.Log.v(String.format("memory reference expired: %s", fileName));} catch (Exception ex) {}
					}
				}
				
				// A memory miss always goes to the network. The disk copy is read only afterwards,
				// if the download returns nothing, for example on 304 Not Modified or an error.
				if (bitmap == null) {					
					try {General.Log.v(String.format("downloading: %s %s", fileName, url));} catch (Exception ex) {}
					// Not cached. We will need to download it from the Internet
					BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, defaultImage, imageListener);
					// The placeholder links the view to its task so a later call for the same view
					// can find and cancel it.
					DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
					if (imageView != null) {
						imageView.setImageDrawable(downloadedDrawable);
					}
					// AsyncTask requires execute to be called on the main thread.
					task.execute(url);
				} else if (imageView != null) {
					// Check with our listener if we should bother showing the image at this time
					if (imageListener == null || imageListener.onShouldImageBeShown(imageView) == true){
						try {General.Log.v(String.format("showing: %s", fileName));} catch (Exception ex) {}						
						
						// Display the image in the view
						imageView.setImageBitmap(bitmap);												
						// Marks the view as shown, so a later fadeImageViewIn does nothing and
						// fadeImageViewOut will run.
						imageView.setTag(SmartImageDownloader.FADE_IMAGE_OUT); // initialize fade out state
						imageView.setVisibility(View.VISIBLE);
					}
				} else if (imageListener != null){
					// Make sure a callback was provided
					imageListener.onImageCached(Uri.fromFile(file), bitmap);
				}
			}
		}
	}

	/**
	 * Placeholder drawable that holds its task weakly, so the drawable alone does not keep the
	 * task alive.
	 */
	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;
		
		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			try {General.Log.v();} catch (Exception ex) {}
			
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * Returns true when the caller should start a download: no view, no task on the view, or a
	 * task for another URL, which is cancelled. A task's url is set only once doInBackground runs,
	 * so a task that has not started yet is cancelled even for the same URL.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		try {General.Log.v(url);} catch (Exception ex) {}
		
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			if (bitmapUrl == null || !bitmapUrl.equals(url)) { 
				try {General.Log.v(String.format("canceling download: %s", url));} catch (Exception ex) {}				
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				try {General.Log.v(String.format("continuing download: %s", url));} catch (Exception ex) {}
				return false;
			}
		}
		return true;
	}

	/**
     * Returns the download task associated with a current ImageView.
     * You can use this to intercept the image download.
     */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		
		try {General.Log.v();} catch (Exception ex) {}
		
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/** 
	 * Set to use a private app storage folder to cache images (defaults to false/public cache directory)
     */
	@Override
	public void usePrivateCache(boolean isPrivate) {
		try {General.Log.v();} catch (Exception ex) {}
		
		mUsePrivateCache = isPrivate;
	}

	/**
     * Returns the directory used by the image downloader to cache downloaded images,
	 * either the private app cache or the shared cache.
     */
	private File getImageCacheDirectory() {
		try {General.Log.v();} catch (Exception ex) {}
		
		// Setup our directory where images are cached on the file system
		return mUsePrivateCache
				? LocalModel.getPrivateImageCacheDirectory(LocalModel.getContext())
				: LocalModel.getSharedImageCacheDirectory(LocalModel.getContext());
	} 

	/**
	 * Trims cached files that are older than the given freshness (in milliseconds).
     */
	private static void trimCache(File[] files, long freshness) {
		try {General.Log.v();} catch (Exception ex) {}
		
        //check if cached files have expired, cleaning up all expired cached images
		for (File file: files) {
			long lastModified = file.lastModified();
			// A file has expired when it was last modified more than freshness ago; ONE_DAY_OLD
			// removes files untouched for over 86400000 ms. The ".png" suffix is stripped so the
			// key matches the "ETag.<hash>" key written by downloadBitmap. Clearing that ETag
			// keeps a later 304 from arriving when there is no file left to fall back on.
			if (lastModified + freshness < System.currentTimeMillis()) {                
				// Delete this file from the cache
				LocalModel.setSharedPreference(String.format("%s.%s", HEADER_FIELD_ETAG, file.getName().replaceFirst("\\.png$", "")), null);
				file.delete();
			}
		}
	}
	
	/**
	 * Delete images in the shared public image cache
	 * that are older than the given freshness.
     */
	public static void trimSharedCache(Context context, long freshness) {
		try {General.Log.v();} catch (Exception ex) {}
		
		try {
			File imageCacheDir = LocalModel.getSharedImageCacheDirectory(context);
			if (imageCacheDir != null && imageCacheDir.isDirectory()) {
				// listFiles returns null on an I/O error; trimCache then throws, and the catch
				// below logs it.
				File [] files = imageCacheDir.listFiles();
				trimCache(files, freshness);
			}
		} catch (Exception ex) {
			try {General.Log.w(ex.getMessage());} catch (Exception e) {}
		}
	}
	
	/**
	 * Delete images in the private app image cache
	 * that are older than the given freshness.
     */
	public static void trimPrivateCache(Context context, long freshness) {
		try {General.Log.v();} catch (Exception ex) {}
		
		try {
			File imageCacheDir = LocalModel.getPrivateImageCacheDirectory(context);
			if (imageCacheDir != null && imageCacheDir.isDirectory()) {
				File [] files = imageCacheDir.listFiles();
				trimCache(files, freshness);
			}
		} catch (Exception ex) {
			try {General.Log.w(ex.getMessage());} catch (Exception e) {}
		}
	}

	/**
	 * Decodes an image resource scaled down (by a power of two) to about the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int reqWidth, int reqHeight) {
		try {General.Log.v();} catch (Exception ex) {}
		
		// First decode with inJustDecodeBounds=true to check the dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
		// allocated.
		BitmapFactory.decodeResource(resources, resId, options);
		
		// Decode the bitmap with inSampleSize set
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}
	
	/**
	 * Fetches the image at the URL and decodes it scaled down (by a power of two) to about the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromStream(URL url, int reqWidth, int reqHeight) throws IOException {
		try {General.Log.v(String.valueOf(url));} catch (Exception ex) {}
		
		byte[] data;
		HttpURLConnection urlConnection = null;
		// The body is read fully into memory because it is decoded twice, once for bounds and once
		// for pixels, and the network stream cannot be rewound.
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = urlConnection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			data = out.toByteArray();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		// First decode with inJustDecodeBounds=true to check the dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		
		// Decode the bitmap with inSampleSize set
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
	
	/**
	 * The largest power of two that keeps both sides of the image at least as large as the requested size.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Example: a 1000x800 image with a 150x150 request halves to 500x400. The loop doubles to
		// 2 and then 4, and stops because 125 < 150, giving 4 and a 250x200 bitmap.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns null on 304, on any other non-200 status, or on any exception. The caller then falls
	 * back to the disk copy or the default image.
	 */
	static Bitmap downloadBitmap(final String url) {
		try {General.Log.v(url);} catch (Exception ex) {}
		
		HttpURLConnection urlConnection = null;
		
		try
		{
			urlConnection = Network.getURLConnection(url);
			
			// Retreive our E-Tag identifier from shared preferences as this was the last seen version of this image
			// The key uses the hash of the URL, as the file name does
			String eTagRequestValue = LocalModel.getSharedPreference(String.format("%s.%s", HEADER_FIELD_ETAG, url.hashCode()), null);
			// An empty stored value sends no If-None-Match, so the server returns the full image.
			if (eTagRequestValue != null && eTagRequestValue.length() > 0) {
				// Have the host server only return the content if our content is out dated
				urlConnection.setRequestProperty("If-None-Match", eTagRequestValue);
			}
			
			int status = urlConnection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) { 
				// HTTP 200 OK
				Bitmap downloadedImage = BitmapFactory.decodeStream(urlConnection.getInputStream());				
				try {General.Log.v(String.format("download succeeded: %s ", url));} catch (Exception ex) {}
				
				// Set or reset E-Tag identifier in shared preferences
				String eTagResponseValue = urlConnection.getHeaderField(HEADER_FIELD_ETAG);				
				// A 200 without an ETag clears the stored one, so the next request is
				// unconditional.
				if (eTagResponseValue != null && eTagResponseValue.length() > 0) {
					// We got back a new E-Tag value from the web server, store it for future requests
					LocalModel.setSharedPreference(String.format("%s.%s", HEADER_FIELD_ETAG, url.hashCode()), eTagResponseValue);
				} else {
					// Our file/url pair did not have an E-Tag returned by the server, remove it from the shared preferences if it exists
					LocalModel.setSharedPreference(String.format("%s.%s", HEADER_FIELD_ETAG, url.hashCode()), null);
				}
				return downloadedImage;
			} else if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// HttpURLConnection.HTTP_NOT_MODIFIED
				try {General.Log.v(String.format("download not modified: %d %s ", status, url));} catch (Exception ex) {}
				return null;				
			} else {
				try {General.Log.v(String.format("download failed: %d %s ", status, url));} catch (Exception ex) {}
				return null;
			}
		}
		catch (Exception ignored) {
		}
		finally {
			try	{
				// urlConnection is null if opening failed; the resulting exception is ignored.
				urlConnection.disconnect();
			}
			catch (Exception ignored) {
			}
		}
		return null;
	}
	
	private void writeFile(Bitmap bmp, File file) {
		try {General.Log.v();} catch (Exception ex) {}
		
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 80 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null ) {
					out.flush();
					out.close();
				}
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Non-static because it uses the downloader's memory cache, cache directory and fade logic.
	 * The view is held weakly so a pending download does not keep it alive.
	 */
	public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private final WeakReference<ImageView> imageViewReference;
		private Bitmap defaultImageReference;
		private IImageDownloaderCallback imageListener;

		public BitmapDownloaderTask(ImageView imageView, Bitmap defaultImage, IImageDownloaderCallback imageListener) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			defaultImageReference = defaultImage;
			this.imageListener = imageListener;
		}

		/**
		 * Actual download method.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			try {General.Log.v();} catch (Exception ex) {}
			
			Bitmap downloadedImage = null;
			
			// Single url is expected for params[0]
			if (LocalModel.isNetworkAvailable()) {
				// When offline, url stays null and onPostExecute does nothing: no disk fallback,
				// no default image and no callback.
				url = params[0];
				downloadedImage = downloadBitmap(params[0]);
			}
			
			return downloadedImage;
		}

		/**
		 * Once the image is processed, associates it to the imageView.
		 */
		@Override
		protected void onPostExecute(Bitmap downloadedImage) {
			
			try {General.Log.v();} catch (Exception ex) {}
			
			// Discard the downloaded image if the task was cancelled
			if (isCancelled()) {
				downloadedImage = null;
			}

			if (imageViewReference != null){
				// Confirm this download is for the correct image
				ImageView imageView = imageViewReference.get();
				// For background downloads, or when the view has been garbage collected, imageView
				// is null and the result is handled as a background image: stored under the ".png"
				// name and reported through onImageCached. Otherwise the view must still show this
				// task's placeholder, so a view reused for another URL keeps the newer result.
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

				// Change bitmap only if this is indeed the correct download.
				if (bitmapDownloaderTask == null || this == bitmapDownloaderTask) {
					if (url != null){
						// Get the name of the file that we will look for in cache (for caching remote images, the file name will be the hash value of the URL)
						String fileName = String.valueOf(url.hashCode());
						
						if (imageView == null){
							// Background images will be saved with a png file extension
							fileName = fileName + ".png";
						}
						
						// Get a complete file path to where our image file is cached
						File file = new File(getImageCacheDirectory(), fileName);
						
						// Nothing downloaded, fall back to the copy in the storage cache
						if (downloadedImage == null) {
							// Check to see if this file exists in our local file storage
							downloadedImage = BitmapFactory.decodeFile(file.getPath());
							
							if (downloadedImage != null) {
								try {General.Log.v(String.format("found in STORAGE: %s", fileName));} catch (Exception ex) {}
							}
						}
						
						if (downloadedImage == null) {
							try {General.Log.v("using default image...");} catch (Exception ex) {}
							// Either could not download the image, or could not load the existing image from storage
							downloadedImage = defaultImageReference;						
						}

						if (imageView != null) {
							// Before this view can be shown, check with our listener if we should hold off on showing the view
							if (imageListener == null || imageListener.onShouldImageBeShown(imageView) == true){
								imageView.setImageBitmap(downloadedImage);
								// Animates only if the view's tag is null or FADE_IMAGE_IN.
								fadeImageViewIn(imageView, 1000l);
							}
						}
						
						if (downloadedImage != null) {
							try {General.Log.v(String.format("caching image: %s", url));} catch (Exception ex) {}
							
							// The default image is never cached, so it cannot shadow a real image
							// on a later call.
							if (downloadedImage != defaultImageReference) {
								// Put the image in our memory cache
								imageCache.put(file.getPath(), new SoftReference<Bitmap>(downloadedImage));
								
								// Write the image out to our storage cache
								writeFile(downloadedImage, file);
							}
							
							// Only downloads without a view get onImageCached; views are reported
							// only through onShouldImageBeShown.
							if (imageListener != null && imageView == null) {
								// Alert anyone who is listening
								imageListener.onImageCached(Uri.fromFile(file), downloadedImage);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void fadeImageViewIn(final ImageView imageView, long duration) {
		try {General.Log.v();} catch (Exception ex) {}
		
		// Skips the animation when the view is already marked as shown, so repeated calls do not
		// restart it.
		if (imageView.getTag() == null || imageView.getTag().equals(SmartImageDownloader.FADE_IMAGE_IN)) {
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f,1.0f);
			fadeInAnimation.setDuration(duration);
			
			fadeInAnimation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					imageView.setVisibility(View.VISIBLE);										
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do Nothing
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
					try {General.Log.v(String.format("fading image in..."));} catch (Exception ex) {}
					// The tag is set when the animation starts, not when it ends, so a fade-out
					// requested mid-animation still runs.
					imageView.setTag(SmartImageDownloader.FADE_IMAGE_OUT);
				}
			});
			
			imageView.startAnimation(fadeInAnimation);
		}
	}

	@Override
	public void fadeImageViewOut(final ImageView imageView, long duration, final boolean retainImage) {
		try {General.Log.v();} catch (Exception ex) {}
		
		// Skips the animation when the view is already marked as hidden.
		if (imageView.getTag() == null || imageView.getTag().equals(SmartImageDownloader.FADE_IMAGE_OUT)) {
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f,0.0f);
			fadeOutAnimation.setDuration(duration);
	
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					imageView.setVisibility(View.INVISIBLE);
					if (retainImage == false) {
						imageView.setImageBitmap(null);
					}
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do Nothing
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
					try {General.Log.v(String.format("fading image out..."));} catch (Exception ex) {}
					imageView.setTag(SmartImageDownloader.FADE_IMAGE_IN);
				}
			});
	
			imageView.startAnimation(fadeOutAnimation);
		} else if (retainImage == false) {
			imageView.setImageBitmap(null);
		}
	}
	//endregion
}
