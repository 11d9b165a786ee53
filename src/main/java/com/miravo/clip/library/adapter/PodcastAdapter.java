/*
 * Implements the podcast contract in two stages. fetchCategories loads JSON category text from an
 * app asset or a URL, and parseCategories maps each entry's show_title, show_subtitle and
 * podcasts_url to this class's key constants. fetchPodcasts opens a feed URL stream, and
 * parsePodcasts walks it as RSS-style XML into one JSON object per item. The fetch and parse
 * methods catch their own failures, returning null from the fetchers and an empty or partial
 * Vector from the parsers.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import com.miravo.library.utility.General.Log;
import com.miravo.library.utility.Network;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PodcastAdapter implements IPodcastAdapter
{
	/**
	 * These constants name the fields of each category object built by parseCategories.
	 */
	public static final String CATEGORY_TITLE = "com.miravo.radio.library.view.PodcastCategoryCell.CATEGORY_TITLE";
	public static final String CATEGORY_SUBTITLE = "com.miravo.radio.library.view.PodcastCategoryCell.CATEGORY_SUBTITLE";
	public static final String PODCAST_URL = "com.miravo.radio.library.view.PodcastCategoryCell.PODCAST_URL";

	@Override
	public String fetchCategories(Context context, String CategoryURLString)
	{
		String result = null;
		try {
			Log.d();
		} catch (Exception e) {}

		// A name ending in .json, compared case-insensitively after trimming, is read from the
		// app's assets and anything else is treated as a URL; a null argument throws here, outside
		// any catch.
		if (CategoryURLString.trim().toLowerCase().endsWith(".json"))
		{
			try
			{
				InputStream in = context.getAssets().open(CategoryURLString);
				result = Network.fetch(in);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}                
		}
		else
		{
			try 
			{
				URL url = new URL(CategoryURLString);

				URLConnection connection = url.openConnection();
				// The 15000 ms limit applies only to connecting; no read timeout is set.
				connection.setConnectTimeout(15000);
				// Sends an empty User-Agent header instead of the default one.
				connection.setRequestProperty("User-Agent", "");

				result = Network.fetch(connection.getInputStream());}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public Vector<JSONObject> parseCategories(String pPodcasts)
	{
		Vector<JSONObject> podcast = new Vector<JSONObject>();
		try {
			Log.d(pPodcasts);
		} catch (Exception e) {}

		if (pPodcasts != null) 
		{
			try
			{
				// The text must be a JSON array; if it cannot be parsed, the method returns an
				// empty Vector.
				JSONArray podcasts = new JSONArray(pPodcasts);
				for (int i = 0; i < podcasts.length(); i++)
				{
					// An entry that is not an object is skipped by this catch, and a missing field
					// just leaves that key out of the category object.
					try {
						JSONObject details = podcasts.getJSONObject(i);

						JSONObject jsonDetails = new JSONObject();
						try {
							Log.v(details.getString("show_title"));
						} catch (Exception e) {}
						try {
							jsonDetails.put(PodcastAdapter.CATEGORY_TITLE, details.get("show_title"));
						} catch (Exception e) {}

						try {
							Log.v(details.getString("show_subtitle"));
						} catch (Exception e) {}
						try {
							jsonDetails.put(PodcastAdapter.CATEGORY_SUBTITLE, details.get("show_subtitle"));
						} catch (Exception e) {}

						try {
							Log.v(details.getString("podcasts_url"));
						} catch (Exception e) {}
						try {
							jsonDetails.put(PodcastAdapter.PODCAST_URL, details.get("podcasts_url"));
						} catch (Exception e) {}

						try {
							podcast.add(jsonDetails);
						} catch (Exception e) {}
					} catch (Exception e) {}
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return podcast;
	}

	@Override
	public InputStream fetchPodcasts(Context context, String podcastURL)
	{
		InputStream result = null;
		try {
			Log.d();
		} catch (Exception e) {}

		try 
		{
			URL url = new URL(podcastURL);

			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setRequestProperty("User-Agent", "");

			// The caller receives the open stream and is responsible for closing it; null means
			// the URL could not be opened.
			result = connection.getInputStream();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}        

		return result;
	}

	@Override
	public Vector<JSONObject> parsePodcasts(InputStream pPodcast)
	{
		Vector<JSONObject> podcasts = new Vector<JSONObject>();
		try {
			Log.d();
		} catch (Exception e) {}

		if (pPodcast != null)
		{
			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				// Forces UTF-8 decoding of the stream.
				xpp.setInput(pPodcast, "UTF-8");

				int eventType = xpp.getEventType();

				String dateString = null;
				String tag = null;
				String localName = null;
				String text = null;
				JSONObject podcast = null;
				// Stops at the end of the document or once 200 items have been collected, which
				// caps the result size.
				while (eventType != XmlPullParser.END_DOCUMENT
						&& podcasts.size() < 200) 
				{
					if(eventType == XmlPullParser.START_TAG) 
					{
						tag = xpp.getName();
						// An item start tag begins a new object, and other tags are read only
						// while inside an item, so channel-level title and link are ignored.
						if (tag.equalsIgnoreCase("item")) 
						{
							podcast = new JSONObject();
						} 
						else if (podcast != null) 
						{
							tag = xpp.getName();
							if (tag.equalsIgnoreCase("title")) 
							{
								text = xpp.nextText();
								try {
									Log.v(text);
								} catch (Exception e) {}
								// The item title is stored under the subtitle key, and the title
								// key is filled from pubDate below.
								podcast.put("com.miravo.radio.library.view.PodcastCell.FEED_SUBTITLE", text);
							}
							else 
							{
								tag = xpp.getName();
								if (tag.equalsIgnoreCase("pubDate")) 
								{
									dateString = xpp.nextText();
									if (dateString != null) 
									{
										podcast.put("com.miravo.radio.library.view.PodcastCell.FEED_PUB_DATE", dateString);
										// Keeps the first four space-separated parts: "Day, DD Mon
										// YYYY hh:mm:ss" becomes "Day, DD, Mon, YYYY", and fewer
										// than four parts leaves the title key unset.
										String[] splits = dateString.split(" ");
										if (splits.length > 3)
										{
											text = String.format("%s %s, %s, %s", splits[0], splits[1], splits[2], splits[3]);
											try {
												Log.v(text);
											} catch (Exception e) {}
											podcast.put("com.miravo.radio.library.view.PodcastCell.FEED_TITLE", text);
										}
									}
								}
								else 
								{
									tag = xpp.getName();
									// Only the url attribute of an enclosure is kept, and it sets
									// FEED_URL unconditionally, replacing any link or guid value
									// read earlier in the item.
									if (tag.equalsIgnoreCase("enclosure")) 
									{
										int count = xpp.getAttributeCount();
										if (count != -1) 
										{
											for (int x = 0; x < count; x++) 
											{
												localName = xpp.getAttributeName(x);
												if (localName.equals("url")) 
												{
													text = xpp.getAttributeValue(x);
													try {
														Log.v(text);
													} catch (Exception e) {}
													podcast.put("com.miravo.radio.library.view.PodcastCell.FEED_URL", text);
													break;
												}
											}
										}
									}
									else 
									{
										tag = xpp.getName();
										if (tag.equalsIgnoreCase("link"))
										{
											try {
												// get throws JSONException when the key is absent,
												// so a link fills FEED_URL only if nothing has set
												// it yet.
												podcast.get("com.miravo.radio.library.view.PodcastCell.FEED_URL");
											}
											catch (JSONException e) 
											{
												text = xpp.nextText();
												try {
													Log.v(text);
												} catch (Exception e1) {}
												podcast.put("com.miravo.radio.library.view.PodcastCell.FEED_URL", text);
											}
										}
										else 
										{
											tag = xpp.getName();
											if (tag.equalsIgnoreCase("guid")) 
											{
												try 
												{
													// A guid follows the same rule and is used only
													// while FEED_URL is still unset.
													podcast.get("com.miravo.radio.library.view.PodcastCell.FEED_URL");
												}
												catch (JSONException e) 
												{
													text = xpp.nextText();
													try {
														Log.v(text);
													} catch (Exception e1) {}
													podcast.put("com.miravo.radio.library.view.PodcastCell.FEED_URL", text);
												}
											}
										}
									}                                
								}
							}
						}
					}

					else if(eventType == XmlPullParser.END_TAG) 
					{
						tag = xpp.getName();
						if (tag.equalsIgnoreCase("item")) 
						{
							// Each completed item is added even if it gathered no fields, and the
							// current object is then cleared so tags between items are ignored.
							podcasts.add(podcast);
							podcast = null;
						}
					}

					try {
						Log.d(tag);
					} catch (Exception e) {}
					try {
						Log.d(localName);
					} catch (Exception e) {}
					eventType = xpp.next();
				}
			}

			catch (Exception e)
			{
				// A parse error keeps the items collected so far, so the result may be a partial
				// list.
				e.printStackTrace();
			}     
		}

		return podcasts;
	}
	
	/**
	 * Collects a tag's attributes into a map keyed by name; a repeated name overwrites the earlier
	 * value, and null is returned when the count is -1.
	 */
	protected Map<String, String> getAttributes(XmlPullParser parser)
	{
		Map<String, String> map = null;
		try {
			Log.d();
		} catch (Exception e) {}

		int count = parser.getAttributeCount();
		if (count != -1) 
		{
			map = new HashMap<String, String>(count);
			for(int x = 0; x < count; x++) 
			{
				map.put(parser.getAttributeName(x), parser.getAttributeValue(x));
			}
		}

		return map;
	}

}
