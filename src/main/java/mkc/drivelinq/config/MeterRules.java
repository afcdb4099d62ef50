/*
 * Maps a position to a fare rule. A zone grid gives a zone id for the coordinates, and the rule
 * with that id is taken from the rules array in meter_rules.json, in the parent's local config
 * folder. Load, run by the constructor, replaces both, so Path must be set first.
 */
package mkc.drivelinq.config;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import mkc.drivelinq.config.zones.ZoneGrid;
import mkc.drivelinq.web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterRules
{
	private ZoneGrid	zones = null;
	private JSONArray   rules = null;

	private String	Path = "";

	private web	mParent = null;

	public MeterRules(web parent)
	{
		mParent = parent;
		Path = mParent.ConfigLocal;

		Load();
	}

	private JSONArray loadRules()
	{
		File dir = new File(Path);
		dir.mkdirs();
		File file = new File(Path, "meter_rules.json");

		BufferedReader br;
		JSONArray ja = null;

		try
		{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
			String line;
			// Lines are joined with no separator; JSON ignores the dropped line breaks between
			// tokens.
			String text = "";
			while ((line = br.readLine()) != null)
			{
				text += line;
			}

			Log.i("MeterRules", text);

			br.close();

			JSONObject j = new JSONObject(text);
			ja = j.getJSONArray("rules");

		}
		catch (FileNotFoundException e)
		{
			Log.i("MeterRules", "Read File Not Found Exception");
		}
		catch (IOException e)
		{
			Log.i("MeterRules", "Read IO Exception");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Null when the file is missing or unreadable, is not valid JSON, or has no rules array.
		return ja;
	}

	public JSONObject getRule(double latitude, double longitude)
	{
		JSONObject rule = null;

		try
		{
			int zid = 0;
			// Without rules or zones, zid stays 0, and any zid of 0 or less returns null.
			if (rules != null && rules.length() > 0 && zones != null && zones.Items.size() > 0)
				zid = zones.In(latitude, longitude);

			if (zid > 0)
			{
				JSONObject j;
				for (int i = 0; i < rules.length(); i++)
				{
					j = rules.getJSONObject(i);

					// The loop does not stop at a match, so when ids repeat the last matching rule
					// is returned.
					if (j.getInt("id") == zid)
					{
						rule = j;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return rule;
	}

	/**
	 * Only the zones are cleared; the rules array is kept.
	 */
	public void clear()
	{
		if (zones != null) zones.clear();
	}

	public int zoneSize()
	{
		return (zones != null) ? zones.Items.size() : 0;
	}

	public int ruleSize()
	{
		return (rules != null) ? rules.length() : 0;
	}

	public void Load()
	{
		// The old grid is cleared before it is dropped, and a new one is always built.
		if (zones != null)
		{
			zones.clear();
			zones = null;
		}
		if (rules != null)
		{
			rules = null;
		}

		zones = new ZoneGrid(mParent, "meter_rules", 10.0f);

		rules = loadRules();
	}
}
