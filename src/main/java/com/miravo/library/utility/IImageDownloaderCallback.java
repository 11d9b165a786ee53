/*
 * Callbacks an image loader uses to report a cached image and to ask whether to show it in a view.
 */
package com.miravo.library.utility;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public interface IImageDownloaderCallback {
	//
	//  (non-Javadoc)
	// 	Events-Handlers
	//

	public void onImageCached(Uri uri, Bitmap bitmap);
	public boolean onShouldImageBeShown(ImageView imageView);
}
