/*
 * Shows one schedule entry from a JSON show object as a list cell and, for a show marked on the
 * air, a progress bar with elapsed and remaining time. The constructor inflates one of two
 * layouts, chosen by showCategory, and caches the child views; setLayout then fills text and image
 * from the JSON and, when ON_THE_AIR is true, starts a CountDownTimer that calls updateProgressBar
 * every 500 ms. updateProgressBar parses the UTC start time, measures it against the current
 * clock, updates both labels and the bar, and once elapsed minutes reach the duration it cancels
 * the timer and asks the owning OnAirFragment to refresh after a short delay.
 * cancelProgressCountDown is the only public way to stop the timer earlier.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.OnAirFragment;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OnAirCell extends RelativeLayout {
	/**
	 * Keys read from the show JSON by setLayout and updateProgressBar.
	 */
	public static final String CATEGORY = "category";
	public static final String DESCRIPTION = "description";
	public static final String DAY_OF_WEEK = "day_of_week";
	public static final String DURATION = "duration";
	public static final String IMAGE_URL = "image_url";
	public static final String NAME = "name";
	public static final String ON_THE_AIR = "on_the_air";
	public static final String START_TIME_UTC = "start_time_utc";
	public static final String TIME = "local_formatted_time";

	private boolean mShowCategory = false;

	private RelativeLayout mOnAirView;
	private TextView mCategoryName;
	private ImageView mThumbnail;
	private TextView mName;
	private TextView mDescription;
	private TextView mTimeRange;
	private RelativeLayout mOnAirProgressView;
	private ProgressBar mOnAirProgressBar;
	private TextView mOnAirProgressElapsed;
	private TextView mOnAirProgressRemaining;
	private JSONObject mShow;
	/**
	 * Keeps at most one timer per cell: startProgressCountDown creates one only while this is
	 * null, and cancelProgressCountDown sets it back to null.
	 */
	private CountDownTimer mProgressCountdown = null;
	/**
	 * Its refreshView is called once the running show's duration is used up.
	 */
	private OnAirFragment mFragment = null;
	// ==============================================================================================
	// Constructors
	// ==============================================================================================

	Context context = null;

	public OnAirCell(Context context, boolean showCategory, OnAirFragment onAirFragment) {
		super(context);
		try {
			General.Log.v();
		} catch (Exception e) {};
		this.context = context;
		mShowCategory = showCategory;
		mFragment = onAirFragment;
		configureView(context);
	}

	// ==============================================================================================
	// Private Methods
	// ==============================================================================================

	/**
	 * Inflates the list cell layout, with or without the category header.
	 * 
	 * @param context
	 *            The context.
	 */
	private void configureView(Context context) {
		try {
			General.Log.v();
		} catch (Exception e) {};
		// Only the category layout has a category header, so mCategoryName stays null in the other
		// branch, and setLayout uses it only when mShowCategory is true.
		if (mShowCategory) {
			mOnAirView = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.on_air_list_category_cell, this);
			mCategoryName = (TextView)findViewById(R.id.category);
			mCategoryName.setTypeface(LocalModel.getArtistTypefaceBold());
			mCategoryName.setTextSize(17);
		} else {
			mOnAirView = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.on_air_list_cell, this);
		}

		mThumbnail = (ImageView)findViewById(R.id.thumbnail);
		// inflate with this as root attaches the layout and returns this cell, so these lookups
		// search the whole cell, just as findViewById does above.
		mName = (TextView)mOnAirView.findViewById(R.id.name);
		mName.setTypeface(LocalModel.getArtistTypefaceBold());
		mName.setTextSize(17);
		// Selected state lets a TextView scroll as a marquee if its layout sets that ellipsizing;
		// the same applies to the description and time range.
		mName.setSelected(true);
		mDescription = (TextView)mOnAirView.findViewById(R.id.description);
		mDescription.setTypeface(LocalModel.getArtistTypeface());
		mDescription.setTextSize(17);
		mDescription.setSelected(true);
		mTimeRange = (TextView)mOnAirView.findViewById(R.id.time_range);
		mTimeRange.setTypeface(LocalModel.getArtistTypeface());
		mTimeRange.setTextSize(17);
		mTimeRange.setSelected(true);
		// The bar and both time labels sit inside this one container, so setLayout shows or hides
		// them together.
		mOnAirProgressView = (RelativeLayout)mOnAirView.findViewById(R.id.progress);
		mOnAirProgressBar = (ProgressBar)mOnAirProgressView.findViewById(R.id.progress_bar);
		mOnAirProgressElapsed = (TextView)mOnAirProgressView.findViewById(R.id.progress_elapsed_text);
		mOnAirProgressRemaining = (TextView)mOnAirProgressView.findViewById(R.id.progress_remaining_text);
	}

	// ==============================================================================================
	// Public Methods
	// ==============================================================================================

	/**
	 * Called immediately after the cell is created to set content and style.
	 * 
	 * @param show
	 *            The show for which to set content and style.
	 */
	public void setLayout(JSONObject show) {
		try {
			General.Log.v();
		} catch (Exception e) {};
		try {
			mShow = show;
			
			if (mShowCategory) {
				mCategoryName.setText(mShow.getString(CATEGORY).toUpperCase());
			}
			
			// Clears the previous bitmap first, so an earlier image is not shown while the new
			// download runs.
			mThumbnail.setImageBitmap(null);
			LocalModel.getSharedImageManager().download(mShow.getString(IMAGE_URL), -1, -1, mThumbnail, null, null);
			mName.setText(mShow.getString(NAME).toUpperCase());
			mDescription.setText(mShow.getString(DESCRIPTION).toUpperCase());
			mTimeRange.setText(mShow.getString(TIME));
		} catch (Exception ex) {
			// Any missing key or wrong type ends the call here, before the progress section, so
			// the progress view keeps whatever visibility it had.
			return;
		}
		
		try {
			// getBoolean throws if the key is absent; the empty catch then leaves the progress
			// view and the timer unchanged.
			if (mShow.getBoolean(ON_THE_AIR)) {
				mOnAirProgressView.setVisibility(VISIBLE);
				startProgressCountDown();
			} else {
				mOnAirProgressView.setVisibility(GONE);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Starts the progress countdown.
	 */
	private void startProgressCountDown() {
		try {
			General.Log.d();
		} catch (Exception e) {};
		// Calling setLayout again while a timer runs does not start a second one.
		if (mProgressCountdown == null) {
			// Calls updateProgressBar once up front, so the labels and bar are filled before the
			// first tick, and uses the minutes it returns to size the timer.
			int millisRemaining = (int)TimeUnit.MINUTES.toMillis(updateProgressBar() + 1 * 1000);
			mProgressCountdown = new CountDownTimer(millisRemaining, 500) {
				@Override
				public void onTick(long millisUntilFinished) {
					try {
						General.Log.v();
					} catch (Exception e) {};
					// Skips the update once the timer field has been cleared by
					// cancelProgressCountDown.
					if (mProgressCountdown != null)
						updateProgressBar();
				}

				@Override
				public void onFinish() {}
			};
			mProgressCountdown.start();
		}
	}

	/**
	 * Cancels the progressCountDown.
	 */
	public void cancelProgressCountDown() {
		try {
			General.Log.d();
		} catch (Exception e) {};
		if (mProgressCountdown != null) {
			mProgressCountdown.cancel();
			mProgressCountdown = null;
		}
	}

	/**
	 * Called from the progressCountDown to update the progress bar.
	 */
	private int updateProgressBar() {
		try {
			General.Log.v();
		} catch (Exception e) {};
		// Stays 0 if parsing or any JSON lookup below throws, since the catch is empty.
		int minutesRemaining = 0;
		
		try {
			Calendar calendarNow = Calendar.getInstance();
			// The start time must match this pattern, with no fractional seconds or zone suffix,
			// and is read as UTC.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Calendar calendarShow = Calendar.getInstance();
			calendarShow.setTime(dateFormat.parse(mShow.getString(START_TIME_UTC)));
			
			int durationMinutes = mShow.getInt(DURATION);
			// Elapsed must be measured before the next line, because calendarShow is then moved in
			// place to the end time.
			int minutesElapsed = updateProgressBarElapsed(calendarNow.getTime(), calendarShow.getTime());
			calendarShow.add(Calendar.MINUTE, durationMinutes);
			updateProgressBarRemaining(calendarNow.getTime(), calendarShow.getTime());
			updateProgressBarIndicator(minutesElapsed, durationMinutes);
			// For example, a 60 minute show with 45 minutes elapsed sets the bar to 45 of 60 and
			// returns 15.
			minutesRemaining = durationMinutes - minutesElapsed;
			
			// Checking mProgressCountdown keeps the first call from startProgressCountDown, made
			// before the timer exists, from triggering a refresh.
			if (mProgressCountdown != null && minutesElapsed >= durationMinutes) {
				cancelProgressCountDown();
				// The Handler uses the current thread's looper, and the 500 ms delay lets this
				// tick return before the fragment rebuilds its view.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mFragment.refreshView();
					}
				}, 500);
			}
		} catch(Exception e) {}
		
		return minutesRemaining;
	}

	/**
	 * Uses the absolute difference, so the argument order does not matter; 3,725,000 ms gives
	 * hours "1", minutes "2", seconds "5", shown as "1:02:05".
	 */
	private int updateProgressBarElapsed(Date now, Date then) {
		try {
			General.Log.v();
		} catch (Exception e) {};
		// update elapsed text
		long timeDifference = Math.abs(now.getTime() - then.getTime());

		String hours = String.valueOf((int)(timeDifference / (60 * 60 * 1000)));
		String minutes = String.valueOf((int)((timeDifference / (60 * 1000)) % 60));
		String seconds = String.valueOf((int)(timeDifference / 1000) % 60);
		mOnAirProgressElapsed.setText(formatTime(hours, minutes, seconds));

		// Truncates toward zero, so 59 seconds counts as 0 minutes.
		long timeDifferenceInMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDifference);
		return (int)timeDifferenceInMinutes;
	}

	private void updateProgressBarRemaining(Date now, Date then) {
		try {
			General.Log.v();
		} catch (Exception e) {};
		// update remaining text
		long timeDifference = Math.abs(now.getTime() - then.getTime());

		// Same split as the elapsed text, measured from now to the show's end time.
		String hours = String.valueOf((int)(timeDifference / (60 * 60 * 1000)));
		String minutes = String.valueOf((int)((timeDifference / (60 * 1000)) % 60));
		String seconds = String.valueOf((int)(timeDifference / 1000) % 60);
		// The leading minus marks the time as remaining, for example "-12:07".
		mOnAirProgressRemaining.setText(String.format("-%s", formatTime(hours, minutes, seconds)));
	}

	/**
	 * Max is the duration in minutes, so a duration of 0 gives an empty bar scale.
	 */
	private void updateProgressBarIndicator(int elapsed, int duration) {
		try {
			General.Log.v();
		} catch (Exception e) {};
		// update progress bar
		mOnAirProgressBar.setMax(duration);
		mOnAirProgressBar.setProgress(elapsed);
	}

	/**
	 * Shows hours only when nonzero; 0 h 2 m 5 s becomes "2:05", and 1 h 2 m 5 s becomes
	 * "1:02:05".
	 */
	private String formatTime(String hours, String minutes, String seconds) {
		try {
			General.Log.v();
		} catch (Exception e) {};
		String time = "";
		if (!hours.equals("0"))
			time += String.format("%s:", hours);

		// Without hours, minutes keep no leading zero; with hours they are padded to two digits.
		if (hours.equals("0")) {
			time += String.format("%s:", minutes);
		} else {
			if (minutes.length() == 1)
				minutes = String.format("0%s", minutes);
			time += String.format("%s:", minutes);
		}

		// Seconds are always padded to two digits.
		if (seconds.length() == 1)
			seconds = String.format("0%s", seconds);
		time += String.format("%s", seconds);

		return time;
	}
}
