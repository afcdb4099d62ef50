/*
 * Loads a grid of zones from City.xml in the local config folder and renders it as an HTML list
 * for the parent web object. reload clears the grid and parses the file with a pull parser. The
 * parser fills City.Items and adds each new positive zone ID to List as a Request sorted by ID.
 * reload then starts a Loading thread that builds the markup into mList. Grid returns that cached
 * markup, building it on the calling thread while mList is still null, and clear empties the grid
 * and deletes the file.
 */
package mkc.drivelinq.config;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;

import mkc.drivelinq.config.requests.Request;
import mkc.drivelinq.config.requests.RequestList;
import mkc.drivelinq.web;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Zones
{
	/**
	 * Holds the cached grid markup, written by Grid or Loading and returned unchanged once set.
	 */
	private String mList = null;
	public static final String CITY_XML = "City.xml";

	private web mParent;

	public CityGrid City = null;
	public RequestList List = null;
	public int count = 0;

	public Zones(web parent) 
	{
		City = new CityGrid();
		List = new RequestList();
		mParent=parent;
		reload(mParent.ConfigLocal); 
	}

	/**
	 * Returns the number of zones read; a parser or I/O failure is printed and yields 0, and count
	 * gets the same value.
	 */
	public int reload(String local) 
	{
		if (City.Items != null && City.Items.size() > 0)
			City.Items.clear();

		int cnt = 0;
		try
		{
			cnt = parse("file://" + local + "/" + CITY_XML);
			if (cnt > 0)
			{
				// The thread starts itself in its constructor, so no reference is kept.
				new Loading();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		count = cnt;
		return cnt;
	}

	public int parse(String url) 
		throws XmlPullParserException, IOException 
	{
		URL u = new URL(url);
		InputStream is = u.openStream();
		try
		{
			return parse(is);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Only City and Zone start tags are used; City sets the grid ID and x/y position, and blank
	 * coordinates become 0.
	 */
	private int parse(InputStream is) 
		throws XmlPullParserException, IOException 
	{
		City.Items.clear();

		int cnt = 0;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parse = factory.newPullParser();
		parse.setInput(is, null);
		int event = parse.getEventType();
		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
			case XmlPullParser.START_TAG:
				String tag = parse.getName();
				if (tag.equals("City"))
				{
					City.ID = parse.getAttributeValue(null, "ID");
					City.X = parse.getAttributeValue(null, "x").trim().length() > 0 ? Integer.parseInt(parse.getAttributeValue(null, "x").trim()) : 0;
					City.Y = parse.getAttributeValue(null, "y").trim().length() > 0 ? Integer.parseInt(parse.getAttributeValue(null, "y").trim()) : 0;

					City.Default = 0;
					try
					{
						// A missing or non-numeric Default leaves the value at 0.
						City.Default = parse.getAttributeValue(null, "Default").length() > 0 ? Integer.parseInt(parse.getAttributeValue(null, "Default")) : 0;
					}
					catch (Exception e)
					{
					}

					Log.d("DriveLinQ", "Grid Center on Zone:" + City.Default);

				}
				if (tag.equals("Zone"))
				{
					// A malformed Zone element throws here before it is added, so it is skipped
					// and not counted.
					try
					{
						CityGridItem item = new CityGridItem();
						item.X		= parse.getAttributeValue(null,"x").trim().length()>0 ? Integer.parseInt(parse.getAttributeValue(null,"x").trim()) : 0;
						item.Y		= parse.getAttributeValue(null,"y").trim().length()>0 ? Integer.parseInt(parse.getAttributeValue(null,"y").trim()) : 0;
						item.ID		= parse.getAttributeValue(null,"ID").trim().length()>0 ? Integer.parseInt(parse.getAttributeValue(null,"ID").trim()) : 0;
						item.FillColor = parse.getAttributeValue(null, "color");
						item.Description = parse.getAttributeValue(null, "Desc");
						item.Alias		= parse.getAttributeValue(null,"Alias");
						if (item.Alias == null)
							item.Alias = "";
						City.Items.add(item);

						// The linear scan keeps List free of duplicate IDs when several cells
						// share a zone, and ID 0 never gets a Request.
						boolean found = false;
						for (int n = 0; n < List.Items.size(); n++)
							if (List.Items.get(n).Id == item.ID)
							{
								found = true;
								break;
							}
						if (!found && item.ID > 0)
						{
							Request r = new Request();
							r.Id = item.ID;
							r.Text = item.Description;
							List.Items.add(r);
						}
						cnt++;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
			} // switch 

			// Sorting after every parser event keeps List ordered by Id when parse returns.
			if (List.Items.size() > 1)
				Collections.sort(List.Items, new ByID());
			event = parse.next();
		}
		Log.d("DriveLinQ", "City Grid Items: " + cnt);
		return cnt;
	}

	public class ByID implements Comparator<Request> 
	{
		@Override
		public int compare(Request a, Request b) 
		{
			// Orders ascending by Id; equal Ids compare as 1.
			return a.Id < b.Id ? -1 : 1;
		}
	}

	/**
	 * Shows the alias (or else the ID) and the description only when set flag 16 is enabled and a
	 * description exists; otherwise it shows the ID and a blank description. The fareIn_ and
	 * taxiIn_ paragraph ids carry the zone ID so the page can target them.
	 */
	private String getZoneInfo(CityGridItem item)
	{
		String Desc = "<span class=\"cell\"><div class=\"zone\">" + item.ID + "</div><div class=\"Desc\">&nbsp;</div>";

		if (mParent.set.isEnabled(16L) && item.Description != null && item.Description.length()>0)
		{
			Desc = "<span class=\"cell\"><div id=\"zone\" class=\"zone\">" + (item.Alias.length() > 0 ? htmlText(item.Alias) : item.ID) + "</div>";
			Desc += "<div id=\"Desc\" class=\"Desc\">" + htmlText(item.Description) + "&nbsp;</div>";
		}

		Desc += "<div class=\"items\"><p class=\"fare\" id=\"fareIn_" + item.ID + "\"></p><p class=\"taxi\" id=\"taxiIn_" + item.ID + "\"></p></div></span>";
		return Desc;
	}

	private static String htmlText(String s)
	{
		// Null passes through instead of being encoded.
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	public String Grid() 
	{
		if (City.Items.size() == 0)
			return "";

		if (mList == null) 
		{
			String list = "";
			String color = "";
			for (int n = 0; n < City.Items.size(); n++) 
			{
				CityGridItem item = City.Items.get(n);
				// When set2 flag 524288 is enabled, color stays empty and cells get no inline
				// background.
				if (!mParent.set.isEnabled2(524288L))
					color = "style=\"background-color:" + htmlText(item.FillColor) + 
					"\"";
				String s;
				// A zone ID of 0 gives a blank, non-clickable cell; other cells call Request with
				// their ID on click.
				if (item.ID != 0) 
				{
					s = "<li id=\"z" + item.ID + "\" " + color + 
						" ><a id=\"" + item.ID + "\" href=\"#\" onclick=\"Request(this.id);\">" + 
						
						getZoneInfo(item) + 
						
						"</a></li>";
				}
				else
					s = "<li id=\"z" + item.ID + "\" " + color + 
						" >&nbsp;</li>";
				list += s;
			}
			mList = list;
		}
		if (mList == null) 
			return "";
		return mList;
	}

	public void clear()
	{
		if (City.Items != null && City.Items.size() > 0)
			City.Items.clear();

		// This is the file reload reads, so a later reload fails to open it and returns 0.
		File f = new File(mParent.ConfigLocal, "City.xml");
		if (f.exists())
			f.delete();
	}



	// builds the grid HTML in the background
	private class Loading extends Thread
	{
		public Loading() 
		{
			super("CityGrid Loading");
			start();
		}

		/**
		 * Builds the whole string locally and assigns mList once at the end, so Grid sees either
		 * null or a complete list.
		 */
		@Override
		public void run() 
		{
			String list = "";
			String color = "";
			for (int n = 0; n < City.Items.size(); n++) 
			{
				CityGridItem item = City.Items.get(n);
				if (!mParent.set.isEnabled2(524288L))
					color = "style=\"background-color:" + htmlText(item.FillColor) + 
					"\"";
				String s;
				if (item.ID != 0) 
					s = "<li id=\"z" + item.ID + "\" " + color + 
					" ><a id=\"" + item.ID + "\" href=\"#\" onclick=\"Request(this.id);\">" + getZoneInfo(item) + "</a></li>";
				else
					s = "<li id=\"z" + item.ID + "\" " + color + " >&nbsp;</li>";
				
				list += s;
			}
			mList = list;
		}
	}

}
