/*
 * Shows one app-wide, cancelable busy dialog held in a static field, so only one indicator is
 * tracked and Hide clears it. A plain indicator can be upgraded to a shaded one after a delay,
 * using a lazily created Handler. Hide, or cancelling the plain dialog, removes that pending
 * upgrade. The shorter overloads all funnel into the four-argument Show, with defaults of not
 * shaded, no listener and no delay.
 */
package com.miravo.clip.library.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Window;

import com.miravo.library.utility.General;

public class BusyView
{
	private static Dialog ActivityIndicator = null;
	private static Handler mDelayHandler;

    private static void removeDelayHandler()
    {
    	try { General.Log.v(); } catch(Exception ex) {}
    	
		try
		{
			getDelayHandler().removeCallbacksAndMessages(null);
		}
		catch(Exception ex)
		{
			try { General.Log.w(ex.getMessage()); } catch(Exception ex2) {}
		}
    }
    
    /**
     * Created on first use. Handler's no-argument constructor binds it to the looper of the
     * calling thread, so the first call must come from a thread that has a looper, such as the UI
     * thread.
     */
    private static Handler getDelayHandler()
    {
    	try { General.Log.v(); } catch(Exception ex) {}
    	
        if (mDelayHandler == null)
        	mDelayHandler = new Handler();

        return mDelayHandler;
    }
    
	public static void Show(final Activity activity, boolean shaded, DialogInterface.OnDismissListener listener, long delayShadedVersion)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		
		// A call made while a dialog is showing does nothing, and its listener and delay are
		// ignored.
		if (ActivityIndicator == null ||
			!ActivityIndicator.isShowing())
		{
			final DialogInterface.OnDismissListener dismissListener = listener;
			
			if (shaded)
			{
				// Create a dialog View
				ActivityIndicator = new Dialog(activity, android.R.style.Theme_WallpaperSettings);
				ActivityIndicator.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			else
			{
				// After the delay, replace the plain indicator with the shaded one
				if (delayShadedVersion > 0)
				{
					// Only the plain path schedules the upgrade; e.g. with delayShadedVersion 2000
					// the plain dialog is replaced by the shaded one two seconds later, unless
					// Hide or a cancel removes this task first.
					getDelayHandler().postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									try { General.Log.v(); } catch(Exception ex) {}
									// The caller's dismiss listener is detached before the plain
									// dialog is dismissed, so swapping dialogs does not report the
									// end of the busy state. The listener is attached again to the
									// shaded dialog.
									if (ActivityIndicator != null)
										ActivityIndicator.setOnDismissListener(null);
									// Hide(false) leaves the handler queue alone. The shaded Show
									// below passes no delay, so it schedules nothing new.
									BusyView.Hide(false);
									BusyView.Show(activity, true, dismissListener);
								}
							}, delayShadedVersion);
				}
					
				// Create a dialog View
				ActivityIndicator = new Dialog(activity, android.R.style.Theme_Panel);
				ActivityIndicator.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the plain dialog drops the pending upgrade, so the shaded
						// dialog does not appear afterwards.
						removeDelayHandler();
					}
				});
			}

			ActivityIndicator.setCancelable(true);
		
			// Assign dismiss listener, if any
			if (dismissListener != null)
			{
				ActivityIndicator.setOnDismissListener(dismissListener);
			}
		
			ActivityIndicator.show();
		}
	}
	
	public static void Show(final Activity activity, DialogInterface.OnDismissListener listener, int delayShadedVersion)
	{
		Show(activity, false, listener, delayShadedVersion);
	}
	
	public static void Show(final Activity activity, boolean shaded, DialogInterface.OnDismissListener listener)
	{
		Show(activity, shaded, listener, 0);
	}
	
	public static void Show(final Activity activity, DialogInterface.OnDismissListener listener)
	{
		Show(activity, false, listener);
	}
	
	public static void Show(final Activity activity)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		Show(activity, null);
	}
	
	public static boolean isShowing()
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
		return ActivityIndicator != null ? ActivityIndicator.isShowing() : false;
	}
	
	public static void Hide()
	{
		Hide(true);
	}
	
	/**
	 * Hide() passes true so that any pending shaded upgrade is also dropped. The field is nulled
	 * even if dismiss throws, so the next Show builds a new dialog.
	 */
	public static void Hide(boolean removeHandler)
	{
		try { General.Log.v(); } catch(Exception ex) {}
		
    	if (removeHandler)
    	{
    		removeDelayHandler();
    	}
    	
		if (ActivityIndicator != null)
		{
			try
			{
				ActivityIndicator.dismiss();
			}
			catch(Exception ex)
			{
				try { General.Log.w(ex.getMessage()); } catch(Exception ex2) {}
			}
			
			ActivityIndicator = null;
		}
	}
}
