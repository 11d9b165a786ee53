/*
 * Shared base for playable list rows. It defines two play-state constants and gives default audio
 * hooks, for flipping play state and showing progress, that only log. A row overrides just the
 * hooks it needs, and callers can treat any row alike.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.miravo.library.utility.General;

public abstract class BaseCell extends RelativeLayout
{
	protected static final int SONG_STOPPED = 0;
	protected static final int SONG_STARTED = 1;
	
	public BaseCell(Context context)
	{
		super(context);
	}

	public void flipAudio(Boolean start, Boolean animate)
	{
		try { General.Log.v(); } catch(Exception ex) {}
	}
	
	public void flipAudio(Boolean start, String albumThumbnail, Boolean animate)
	{
		try { General.Log.v(); } catch(Exception ex) {}
	}
	
	public void showAudioProgress(Boolean progress)
	{
		try { General.Log.v(); } catch(Exception ex) {}
	}

	public void setAudioProgress(int duration, int progress)
	{
		try { General.Log.v(); } catch(Exception ex) {}
	}

	public void setAudioProgress(String elapsed, int duration, int progress, String remaining)
	{
		try { General.Log.v(); } catch(Exception ex) {}
	}
}
