/*
 * Static helpers shared across the app: builders for dial, email, SMS and tweet intents, JSON
 * readers that fall back to a default instead of throwing, text and file utilities, and view
 * animations. The fade and slide helpers each build one Android animation, start it on the view,
 * and report its end through the IFadeViewCallback or ISlideViewCallback interface declared here.
 * A null view does nothing, and a null listener just skips the report. Every method first calls
 * into the nested Log class, whose calls are wrapped so logging never throws into the caller.
 */
package com.miravo.library.utility;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.miravo.library.LocalModel;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class General {
    //
    //  (non-Javadoc)
    //  General Utilities Methods
    //

    public static Intent getDialIntent(String numberLink) {
		try { Log.v(); } catch (Exception error) { }
		
		// ACTION_DIAL opens the dialer pre-filled from the link's data; it does not place the
		// call.
		return new Intent(Intent.ACTION_DIAL).setData(Uri.parse(numberLink));
    }
    
	public static Intent getMailToEmailIntent(String mailToLink) {
		try { Log.v(); } catch (Exception error) { }

		// Subject and body come from the parsed mailto link, and its To field becomes the single
		// recipient.
		MailTo     mailTo     = MailTo.parse(mailToLink);
		Intent     Intent     = General.getEmailIntent(mailTo.getSubject(), mailTo.getBody());
		String[]   Recipients = { mailTo.getTo() };

		if ((Recipients != null) && (Recipients.length > 0))
			Intent.putExtra(Intent.EXTRA_EMAIL, Recipients);

		return Intent;
    }
	
	public static Intent getEmailIntent(String subject) {
		try { Log.v(); } catch (Exception error) { }

		return General.getEmailIntent(subject, null, null);
	}

	public static Intent getEmailIntent(String subject, String message) {
		try { Log.v(); } catch (Exception error) { }

		return General.getEmailIntent(subject, message, null);
	}

	public static Intent getEmailIntent(String subject, String message, String toEmail) {
		try { Log.v(); } catch (Exception error) { }

		// The message/rfc822 type set below targets email apps; a null or empty subject, message
		// or address is left out of the extras.
		Intent EmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		if ((subject != null) && (subject.length() > 0)) {
			EmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if ((message != null) && (message.length() > 0)) {
			// The message is read as HTML, so markup becomes styled text in the body.
			EmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		}
		if ((toEmail != null) && (toEmail.length() > 0)) {
			EmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail });
		}
		EmailIntent.setType("message/rfc822");

		return EmailIntent;
	}

	public static Intent getSMSIntent(String body) {
		try { Log.v(); } catch (Exception error) { }

		// The two-argument overload skips an empty number, so the SMS app opens with only the body
		// filled in.
		return General.getSMSIntent("", body);
	}

	public static Intent getSMSIntent(String number, String body) {
		try { Log.v(); } catch (Exception error) { }
		
		Intent SMSIntent = new Intent(Intent.ACTION_VIEW);
		
		SMSIntent.setType("vnd.android-dir/mms-sms");
		
		if ((number != null) && (number.length() > 0)) {
			SMSIntent.putExtra("address", number);
		}
		if ((body != null) && (body.length() > 0)) {
			SMSIntent.putExtra("sms_body", body);
		}
		 
		return SMSIntent;
	}
	
	public static Intent getTwitterIntent(String tweet) {
		try { Log.v(); } catch (Exception error) { }
		
		// With no text the tweet composer opens empty; otherwise the text goes into the text
		// parameter as given.
		Intent TwitterIntent = ((tweet != null) && (tweet.length() > 0))
				? new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/intent/tweet?source=webclient&text=%s", tweet)))
				: new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?source=webclient&text="));
		
		return TwitterIntent;
	}
    
	public static String getText(JSONObject jsonObject, String jsonName) {
		try { Log.v(); } catch (Exception error) { }
		
    	// Missing or null values come back as an empty string.
    	return General.getText(jsonObject, jsonName, "");
    }
    
	public static String getText(JSONObject jsonObject, String jsonName, String defaultValue) {
		try { Log.v(jsonName); } catch (Exception error) { }
		
    	String Text = null;
    	
    	try {
    		// getString fails for a missing key, and a JSON null reads back as the text null. That
    		// text is turned into a failure so both cases return defaultValue; a real string
    		// "null" is replaced too.
    		Text = jsonObject.getString(jsonName);
    	
    		if (Text.equals("null"))
    			throw new Exception();
		} 
		catch (Exception error) {
			try { Log.v(defaultValue); } catch (Exception exception) { }
			
    		Text = defaultValue;

    		return Text;
    	}
    	
		try { Log.v(Text); } catch (Exception error) { }

    	return Text;
    }
    
	public static String getTitleCaseText(String text) {
		try { Log.v(); } catch (Exception error) { }
	    	
		String TitleCaseText = text;
		
		// null is returned as is, and blank text comes back as an empty string.
		if (text != null) {
			text = text.trim();
			TitleCaseText = text;
			
			if (!text.isEmpty()) {
				StringBuffer TitleCaseBuffer = new StringBuffer();
				// Splitting on single spaces leaves empty pieces between runs of spaces; these are
				// skipped, so "  hELLO   wORLD " becomes "Hello World".
				String[]     Values          = text.split(" ");
				
				for(String value : Values) {
					String Text = value.trim().toLowerCase();
					
					if (!Text.isEmpty()) {
						if (TitleCaseBuffer.length() > 0) {
							TitleCaseBuffer.append(" ");
						}
						TitleCaseBuffer.append(Text.substring(0,1).toUpperCase());
						
						if (Text.length() > 1) {
							TitleCaseBuffer.append(Text.substring(1, Text.length()));
						}
					}
				}
				TitleCaseText = TitleCaseBuffer.toString();
			}
		}

		return TitleCaseText;
	}
	
	public static JSONArray getJSONArray(String jsonArrayName, JSONObject jsonObject) {
		try { Log.v(); } catch (Exception error) { }

		JSONArray JSONArray = null;
		
		try {
			// Returns null instead of throwing when the key is missing or its value is not an
			// array.
			JSONArray = jsonObject.getJSONArray(jsonArrayName); 
		}
		catch (JSONException error) {
			try { Log.v(error.getMessage()); } catch (Exception exception) { }
		}	
		
		return JSONArray;
	}
	
	public static ArrayList<String> getInstalledClipStreamingApps() {
		try { Log.v(); } catch (Exception error) { }
		
		ArrayList<String>   packageList = new ArrayList<String>();
		// Collects the names of installed packages that start with a fixed prefix; an empty list
		// means none matched.
		final PackageManager pm = LocalModel.getContext().getPackageManager();
		//get a list of installed apps.
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		for (int i=0; i < packages.size(); i++) {
		    PackageInfo packageInfo = packages.get(i);
		    if (packageInfo.packageName.startsWith("com.calteto.station."))
		        packageList.add(packageInfo.packageName);
		}
		return packageList;
	}
	
	public static boolean deleteDirectory(File filePath) {
		try { Log.v(); } catch (Exception error) { }
		
		// Children are removed depth first, so each directory is empty when delete is called on
		// it. The first failure stops the walk and returns false, possibly after part of the tree
		// is gone. A plain file skips the loop and is deleted directly, and null gives false.
		if ((filePath != null) && filePath.isDirectory()) {
			String[] Files = filePath.list();
			
			for (int i = 0; i < Files.length; i+=1) {
				boolean Success = General.deleteDirectory(new File(filePath, Files[i]));
				
				if (!Success) {
					return false;
				}
			}
		}
		
		return (filePath != null) && filePath.delete();
	}
	
	public static String md5(String text) {
		try { Log.v(text); } catch (Exception error) { }
		
		String digest = null;
		
		if (text != null) {
			try {
				// Hashes the text's bytes in the platform default charset and writes the digest as
				// unsigned lowercase hex; null input or a hashing failure returns null.
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				
				messageDigest.update(text.getBytes());
				
				digest = new BigInteger(1, messageDigest.digest()).toString(16);
			}
			catch (Exception error) { }
		}
		return digest;
	}
	
	public static int random(int min, int max) {
		try { Log.v(); } catch (Exception error) { }
		
		// Both ends are inclusive: for min 1 and max 6, nextInt(6) yields 0 to 5, and adding 1
		// gives 1 to 6. A max below min makes the bound non-positive, and nextInt throws.
		return new Random().nextInt((max - min) + 1) + min;
	}
	
	public static boolean isOdd(int value) {
		try { Log.v(); } catch (Exception error) { }
		
		// Tests the lowest bit, which also works for negatives: -3 & 1 is 1, so -3 is odd, whereas
		// -3 % 2 would give -1.
		return (value & 1) != 0;
	}

	//
	//  (non-Javadoc)
	//  Fade Methods
	//
	
	public static void fadeViewIn(IFadeViewCallback listener, View view, long durationInMilliSeconds, boolean holdAfter) {
		try { Log.v(); } catch (Exception error) { }
		
		if (view != null) {
			// Alpha runs from transparent to opaque; holdAfter keeps that final state once the
			// animation ends.
			AlphaAnimation FadeIn = new AlphaAnimation(0.0f, 1.0f);
		    FadeIn.setDuration(durationInMilliSeconds);
		    FadeIn.setFillAfter(holdAfter);
		    FadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) {
					if (listener != null)
						listener.onFadeViewInEnd(view);
				}
			});
		    view.startAnimation(FadeIn);
		}
	}
	
	public static void DimView(View view, long durationInMilliSeconds, boolean holdAfter) {
		try { Log.v(); } catch (Exception error) { }
		
		// Dims instead of hiding: the view fades to 20% opacity with no end callback.
		General.fadeViewOut(null, view, 0.2f, durationInMilliSeconds, holdAfter);
	}
	
	public static void fadeViewOut(View view, long durationInMilliSeconds, boolean holdAfter) {
		try { Log.v(); } catch (Exception error) { }
		
		// Fades fully out, with no end callback.
		General.fadeViewOut(null, view, 0.0f, durationInMilliSeconds, holdAfter);
	}
	
	public static void fadeViewOut(final IFadeViewCallback listener, final View view, final float alpha, long durationInMilliSeconds, boolean holdAfter) {
		try { Log.v(); } catch (Exception error) { }
		
		if (view != null) {
			// Starts at full opacity and ends at the given alpha.
			AlphaAnimation FadeOut = new AlphaAnimation(1.0f, alpha);
		    FadeOut.setDuration(durationInMilliSeconds);
		    FadeOut.setFillAfter(holdAfter);
		    FadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { 
					try { Log.v(); } catch (Exception error) { }
				}
				@Override public void onAnimationRepeat(Animation animation) {
					try { Log.v(); } catch (Exception error) { }
				}
				@Override public void onAnimationEnd(Animation animation) {
					if (listener != null)
						listener.onFadeViewOutEnd(view);
				}
			});
		    view.startAnimation(FadeOut);
		}
	}

	//
	//  (non-Javadoc)
	//  Slide Methods
	//

	public static void slideViewUp(final ISlideViewCallback listener, final View view, long durationInMilliSeconds, float yOffsetEnd, boolean holdAfter) {
		try { Log.v(); } catch (Exception error) { }
		
		// Starts from the view's current position, offset 0.
		General.slideViewUp(listener, view, durationInMilliSeconds, 0, yOffsetEnd, holdAfter);
	}
	
	public static void slideViewUp(final ISlideViewCallback listener, final View view, long durationInMilliSeconds, float yOffsetStart, float yOffsetEnd, boolean holdAfter) {
		try { Log.v(); } catch (Exception error) { }
		
		if (view != null) {
			// yOffsetEnd is negated so that a positive value moves the view up: start 0 and end 50
			// animate from 0 to -50 pixels.
			TranslateAnimation UpperAnimation = new TranslateAnimation(0, 0, yOffsetStart, -yOffsetEnd);
			UpperAnimation.setDuration(durationInMilliSeconds);
			UpperAnimation.setFillAfter(holdAfter);
			UpperAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) {
					if (listener != null)
						listener.onSlideViewUpEnd(view);
				}
			});
			view.startAnimation(UpperAnimation);
		}
	}
	
	public static void slideViewDown(final ISlideViewCallback listener, final View view, long durationInMilliSeconds, float yOffset, boolean holdAfter) {
		try { Log.v(); } catch (Exception error) { }
		
		if (view != null) {
			// A positive yOffset moves the view down from its current position.
			TranslateAnimation LowerAnimation = new TranslateAnimation(0, 0, 0, yOffset);
			LowerAnimation.setDuration(durationInMilliSeconds);
			LowerAnimation.setFillAfter(holdAfter);
			LowerAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) {
					if (listener != null)
						listener.onSlideViewDownEnd(view);
				}
			});
			view.startAnimation(LowerAnimation);
		}
	}
	
	//
	//  (non-Javadoc)
	//  View Callback Listeners
	//

	public interface ISlideViewCallback {
		//
		//  (non-Javadoc)
		// 	Events-Handlers
		//

		public void onSlideViewUpEnd(View view);
		
		//
		//  (non-Javadoc)
		// 	Events-Handlers
		//

		public void onSlideViewDownEnd(View view);
	}
	
	/**
	 * Receives the animated view once a fade-in or fade-out started by the helpers above finishes.
	 */
	public interface IFadeViewCallback {
		//
		//  (non-Javadoc)
		// 	Events-Handlers
		//

		public void onFadeViewInEnd(View view);
		
		//
		//  (non-Javadoc)
		// 	Events-Handlers
		//

		public void onFadeViewOutEnd(View view);
	}

	//
	//  (non-Javadoc)
	//  Miscellaneous
	//

	public static class Log {
		//
		//  (non-Javadoc)
		// 	Debug Level
		//

		public static void v() {
			// Each level method forwards to LogPri or LogMsg, and every layer catches its own
			// exceptions, so a logging call cannot throw into its caller.
			try { LogPri(android.util.Log.VERBOSE); } catch (Exception error) { }
		}
		public static void v(String message) {
			try { LogMsg(android.util.Log.VERBOSE, message); } catch (Exception error) { }
		}
		public static void d() {
			try { LogPri(android.util.Log.DEBUG); } catch (Exception error) { }
		}
		public static void d(String message) {
			try { LogMsg(android.util.Log.DEBUG, message); } catch (Exception error) { }
		}

		//
		//  (non-Javadoc)
		// 	Info Level
		//

		public static void i() {
			try { LogPri(android.util.Log.INFO); } catch (Exception error) { }
		}
		public static void i(String message) {
			try { LogMsg(android.util.Log.INFO, message); } catch (Exception error) { }
		}
		public static void w() {
			try { LogPri(android.util.Log.WARN); } catch (Exception error) { }
		}
		public static void w(String message) {
			try { LogMsg(android.util.Log.WARN, message); } catch (Exception error) { }
		}

		//
		//  (non-Javadoc)
		// 	Error Level
		//

		public static void e() {
			try { LogPri(android.util.Log.ERROR); } catch (Exception error) { }
		}
		public static void e(String message) {
			try { LogMsg(android.util.Log.ERROR, message); } catch (Exception error) { }
		}

		//
		//  (non-Javadoc)
		// 	Private Method(s)
		//

		private static void LogPri(int priority) {
			try { LogMethod(priority, null); } catch (Exception error) { }
		}
		private static void LogMsg(int priority, String message) {
			try { LogMethod(priority, message); } catch (Exception error) { }
		}
		// Logging is disabled in this build.
		private static void LogMethod(int priority, String message) { }
	}
}
