package com.miravo.clip.library.adapter;

import android.content.Context;
import android.text.Html;

import com.miravo.clip.library.view.RSSFeedCell;
import com.miravo.library.utility.General.Log;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches an RSS 2.0 feed and turns its items into the entries RSSFeedCell shows:
 * the item's title, its description as plain text, and its link.
 * RSS loads this class by the name in R.string.rssAdapterName.
 */
public class RSSAdapter implements IRSSAdapter
{
	/**
	 * Returns the stream that PodcastAdapter opens for the URL; parseRSS closes it.
	 */
	@Override
	public InputStream fetchRSS(Context context, String rssURL)
	{
		try {
			Log.d();
		} catch (Exception e) {}

		// the same HTTP fetch as a podcast feed
		return new PodcastAdapter().fetchPodcasts(context, rssURL);
	}

	/**
	 * Only tags inside an item element are read. Returns null when nothing was fetched or parsing
	 * failed, and an empty vector when the feed has no items.
	 */
	@Override
	public Vector<JSONObject> parseRSS(InputStream pRSS)
	{
		// null (nothing fetched, or the feed broke off) lets RSS retry
		Vector<JSONObject> items = null;
		try {
			Log.d();
		} catch (Exception e) {}

		if (pRSS != null)
		{
			items = new Vector<JSONObject>();
			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				// A null encoding lets the parser take the encoding from the XML declaration.
				xpp.setInput(pRSS, null);

				String tag = null;
				String text = null;
				JSONObject item = null;
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) 
				{
					if (eventType == XmlPullParser.START_TAG) 
					{
						tag = xpp.getName();
						if (tag.equalsIgnoreCase("item")) 
						{
							item = new JSONObject();
						} 
						else if (item != null) 
						{
							if (tag.equalsIgnoreCase("title")) 
							{
								text = xpp.nextText().trim();
								try {
									Log.v(text);
								} catch (Exception e) {}
								item.put(RSSFeedCell.FEED_TITLE, text);
							}
							else if (tag.equalsIgnoreCase("description")) 
							{
								// descriptions are HTML: keep their text on one line
								text = Html.fromHtml(xpp.nextText()).toString().replaceAll("\\s+", " ").trim();
								try {
									Log.v(text);
								} catch (Exception e) {}
								item.put(RSSFeedCell.FEED_SUBTITLE, text);
							}
							else if (tag.equalsIgnoreCase("link")) 
							{
								text = xpp.nextText().trim();
								try {
									Log.v(text);
								} catch (Exception e) {}
								item.put(RSSFeedCell.FEED_URL, text);
							}
						}
					}
					else if (eventType == XmlPullParser.END_TAG) 
					{
						tag = xpp.getName();
						// An item is kept only once its closing tag is reached.
						if (tag.equalsIgnoreCase("item") && item != null) 
						{
							items.add(item);
							item = null;
						}
					}
					eventType = xpp.next();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A feed that fails part way gives null, not the items read so far.
				items = null;
			}
			finally
			{
				try {
					// The stream is closed whether parsing succeeded or not.
					pRSS.close();
				} catch (Exception e) {}
			}
		}

		return items;
	}
}
