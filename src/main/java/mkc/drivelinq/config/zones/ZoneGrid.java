/*
 * Loads zone records from a .cmz file and their polygon vertices from a .cmv file in the parent's
 * ConfigLocal directory, then answers which zone a latitude/longitude point lies in. Construction
 * calls load, which fills Items sorted by Val and derives AverDegInMeters from the first zone. In
 * retests CurrentZone first, then scans Items in order. It uses Contains for an even-odd polygon
 * test and FarEnough to require the point to be DeeperThan meters inside before caching the zone.
 * The vertex file is reopened and seeked on every Contains, FarEnough and getPoints call, so it
 * must match the offsets stored in the loaded records.
 */
package mkc.drivelinq.config.zones;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mkc.drivelinq.web;

public class ZoneGrid 
{
	public static final String ZONES = "zones";
	public static final String ZONES_CMV = "zones.cmv";
	public static final String ZONES_CMZ = "zones.cmz";

	/**
	 * Debug switch: when true, load and Contains log decoded record details and FarEnough logs
	 * each edge's test value.
	 */
	public static final Boolean D = true;

	public ArrayList<ZoneStructure> Items = null;

	private web mParent = null;
	/**
	 * Required depth inside a zone, in meters; FarEnough divides it by AverDegInMeters to get
	 * degrees. The single-argument constructor uses 100.
	 */
	private float DeeperThan = 0;
	/**
	 * Zone matched by the last successful In or set by Check; In tests it first and resets it to
	 * null whenever it returns 0.
	 */
	public ZoneStructure CurrentZone = null;

	/**
	 * Mean of meters per degree of latitude and of longitude at the first zone's MinLat; stays 0
	 * until load finds a zone.
	 */
	private double AverDegInMeters = 0;

	private String Path = "";
	private String fileCMV = ZONES_CMV;
	private String fileCMZ = ZONES_CMZ;

	public ZoneGrid(web parent) 
	{
		mParent = parent;

		DeeperThan = 100;

		Items = new ArrayList<ZoneStructure>();
		Path = mParent.ConfigLocal;

		load();
	}

	public ZoneGrid(web parent, String NamePrefix, float deeperThan) 
	{
		mParent = parent;
		DeeperThan = deeperThan;

		// Both files share the prefix, so prefix "roads" reads roads.cmz and roads.cmv.
		fileCMV = NamePrefix + ".cmv";
		fileCMZ = NamePrefix + ".cmz";

		Items = new ArrayList<ZoneStructure>();
		Path = mParent.ConfigLocal;

		load();
	}

	public void dispose()
	{
		if(Items != null)
			if(Items.size() > 0 )
				Items.clear();
	}

	//-----------------------
	public int load() 
	{
		// Appends every record with 0 < Val < 10000 to Items without clearing it first, and
		// returns how many were added; a caller that loads again must clear Items first, as reload
		// does.
		int rVal = 0;

		// Ensures the config directory exists; a missing .cmz is caught below and yields 0 zones.
		new File(Path).mkdirs();
		File file = new File(Path, fileCMZ);

		try 
		{
			FileInputStream input = new FileInputStream(file);

			byte[] buffer = new byte[ZoneStructure.CMZ_RECORD];

			// Reads fixed 512-byte records; a short final read ends the loop and its partial bytes
			// are dropped.
			while( input.read(buffer) == ZoneStructure.CMZ_RECORD )
			{
				ZoneStructure zone = new ZoneStructure(buffer);

				if(D)
				{
					int nullIndex = findNull(zone.Def.Name, 0);
					String runName = String.copyValueOf(zone.Def.Name, 0, nullIndex).trim();
					nullIndex = findNull(zone.Def.Description, 0);
					runName = runName + " " + String.copyValueOf(zone.Def.Description, 0, nullIndex).trim();
					nullIndex = findNull(zone.Def.ZoneSetName, 0);
					runName = runName + " " + String.copyValueOf(zone.Def.ZoneSetName, 0, nullIndex).trim();
					nullIndex = findNull(zone.Def.ZoneTypeName, 0);
					runName = runName + " " + String.copyValueOf(zone.Def.ZoneTypeName, 0, nullIndex).trim();
					nullIndex = findNull(zone.Def.UserHint, 0);
					runName = runName + " " + String.copyValueOf(zone.Def.UserHint, 0, nullIndex).trim();
					Log.d("DriveLinQ.ZoneGrid", String.format("Loading Zone %d (%d) Points:%d Offset:%d, %s", 
							zone.Val, zone.Def.ID, zone.Def.VertexCount, zone.Def.VertexFileOffset, runName));
				}
				// Val is the number parsed from Name, or else the record ID, and only 1 to 9999 is
				// kept.
				if(zone.Val != 0 && zone.Val < 10000)
				{
					Items.add(zone);
					rVal = rVal + 1;
				}
			}
			input.close();
		}
		catch (FileNotFoundException f) 
		{
			Log.i("DriveLinQ", "Zones: Read File Not Found Exception");
		}
		catch (IOException x) 
		{
			Log.i("DriveLinQ", "Zones: Read IO Exception");
		}

		// Items are sorted by Val, and the first zone's MinLat sets the meter scale. With no
		// zones, AverDegInMeters stays 0.
		if(Items.size() > 0)
		{
			Collections.sort(Items, new ById());
			ZoneStructure zZ = Items.get(0);

			// 0.01745329251994 converts degrees to radians; with MinLat 60 the cosine is 0.5.
			double metrLatZ = Math.cos( Math.abs( (float)(zZ.Def.MinLat * 0.01745329251994) ) );
			// The equator length over 360 gives meters per degree of longitude at that latitude;
			// at 60 degrees this is about 55659.9.
			metrLatZ = metrLatZ * 40075160.0f / 360.0f;			

			// 111319.889264 is 40075160/360, meters per degree of latitude; with the example the
			// average is about 83489.9.
			AverDegInMeters = ( 111319.889264f + metrLatZ) / 2;

			Log.d("DriveLinQ.ZoneGrid", String.format("At %f,%f  Lat.Degree %f m, Lon.Degree %f m, Average:%f m.", 
					zZ.Def.MinLat, zZ.Def.MinLon, 111319.889264f, metrLatZ, AverDegInMeters) );
		}
		Log.d("DriveLinQ.ZoneGrid", "Zones: " + rVal);

		return rVal;
	}

	//---------------------
	public int reload()
	{
		// Empties Items first because load only appends.
		if(Items != null)
			if(Items.size() > 0 )
				Items.clear();

		return load();
	}

	//------------------------------------
	public int findNull(char[] Source, int start)
	{
		// Counts characters from start up to the first zero char or the array end, so 4,2,0 gives
		// 2; callers use it as a length for copyValueOf.
		int rVal=0;

		while( (start + rVal) < Source.length && Source[start + rVal] != 0)
		{
			rVal = rVal + 1;
		}
		return rVal;
	}

	//----------------------------------------------------
	public final int In(double latitude, double longitude)
	{
		// Returns 0 when nothing is loaded, without touching CurrentZone.
		if(Items == null) return 0;
		if(Items.size() == 0) return 0;

		GeoPoint point = new GeoPoint();
		point.Latitude = latitude;
		point.Longitude = longitude;

		long StartTime = SystemClock.uptimeMillis();

		try
		{
			// The cached zone is tested first, which skips the scan and the depth check while the
			// point stays in it.
			if(CurrentZone != null)
			{
				int currentVal = Contains(CurrentZone, point);
				if(currentVal > 0)
				{
					Log.d("DriveLinQ", String.format("Still Found In zone %d (%d) in %d ms", 
							CurrentZone.Val, currentVal, SystemClock.uptimeMillis() - StartTime) );

					return CurrentZone.Val;
				}
			}

			// Items is in Val order, so the scan stops at the lowest-Val zone whose polygon
			// contains the point.
			for(int counter = 0; counter < Items.size(); counter++)
			{
				ZoneStructure z = Items.get(counter);
				if(D)
				{
					int nullIndex = findNull(z.Def.ZoneSetName, 0);
					String Name = String.copyValueOf(z.Def.ZoneSetName, 0, nullIndex).trim();
					nullIndex = findNull(z.Def.Name, 0);
					Name = String.copyValueOf(z.Def.Name, 0, nullIndex).trim();
				}
				int rVal = Contains(z, point);
				if(rVal > 0)
				{
					if(FarEnough(z, point, DeeperThan) != 0)
					{
						Log.d("DriveLinQ", String.format("Checked:%d zones, Found In zone %d (%d) in %d ms", 
							counter, z.Val, rVal, SystemClock.uptimeMillis() - StartTime) );

						CurrentZone = z;

						return z.Val;
					}
					else
					{
						Log.d("DriveLinQ", String.format("Found In zone %d(%d) but not deep enough in %d ms", 
								counter, z.Val, rVal, SystemClock.uptimeMillis() - StartTime) );
						// A containing zone that is not deep enough stops the scan, so later zones
						// are not tested and 0 is returned.
						break;
					}
				}
			}
		}
		catch(Exception x)
		{
			Log.e("DriveLinQ", String.format("Checked: Error: %s", x.getMessage()));
		}
		// Reached on no match, a shallow match or an exception, and each of these clears the
		// cache.
		CurrentZone = null;
		return 0;
	}
	
	//-------------------------------
	public final int Check(int zoneID)
	{
		// Linear search by Val; a match becomes CurrentZone, so the next In call tests it first.
		// Returns 0 if absent and leaves CurrentZone unchanged.
		for(int counter = 0; counter < Items.size(); counter++)
		{
			ZoneStructure z = Items.get(counter);
			if(z.Val == zoneID)
			{
				CurrentZone = z;
				Log.d("DriveLinQ", String.format("Zone %d is set as Current\r\n", zoneID));
				return z.Val;
			}
		}
		Log.d("DriveLinQ", String.format("Zone %d is not in the list\r\n", zoneID));
		return 0;
	}

	//---------------------------------------------------------------
	private int Contains(ZoneStructure Z, GeoPoint point)
	{
		int counter = 0;
		int T = 0;
		boolean rVal = false;

		// Bounding-box rejection avoids opening the vertex file for distant zones.
		if(point.Latitude > Z.Def.MaxLat || point.Latitude < Z.Def.MinLat 
				|| point.Longitude > Z.Def.MaxLon || point.Longitude < Z.Def.MinLon) return 0;

		if(D)
			Log.i("DriveLinQ.ZoneGrid", String.format("%f,%f may be in Zone:%d Min: %f, %f Max: %f, %f", 
					point.Latitude, point.Longitude, Z.Val, Z.Def.MinLat, Z.Def.MinLon, Z.Def.MaxLat, Z.Def.MaxLon));		

		try 
		{   
			new File(Path).mkdirs();
			File file = new File(Path, fileCMV);

			FileInputStream input = new FileInputStream(file);

			// VertexFileOffset is a 1-based index of 16-byte vertex records, so offset 3 skips 32
			// bytes. A short skip means the file is too short, and the point counts as outside.
			if(input.skip( (Z.Def.VertexFileOffset - 1) * 16) != (Z.Def.VertexFileOffset - 1) * 16)
			{
				input.close();
				return 0;
			}

			GeoPoint p0 = new GeoPoint();
			GeoPoint p1 = new GeoPoint();
			GeoPoint Current = new GeoPoint();

			byte[] buffer = new byte[16];

			// The first vertex is kept in p0 to close the polygon and starts the first edge at p1.
			if( input.read(buffer) == 16 )
			{
				p1.load(buffer);
				p0.Latitude = p1.Latitude;
				p0.Longitude = p1.Longitude;
                counter = counter + 1;
			}

			// When counter equals VertexCount, short-circuiting skips the read so the closing edge
			// back to p0 is tested; T then ends the loop after that edge.
			while( counter == Z.Def.VertexCount || input.read(buffer) == 16 )
			{
				if(counter == Z.Def.VertexCount)
				{
					// Close the polygon with its first vertex
					Current.Latitude = p0.Latitude;
					Current.Longitude = p0.Longitude;
					T = 1;
				}
				else
				{
					Current.load(buffer);
				}

                // Upward edge crossing the point's latitude; the half-open bounds count a vertex
                // lying exactly on that latitude once. Each crossing on one side of the point
                // flips rVal, so an odd count means inside.
                if(p1.Latitude <= point.Latitude && Current.Latitude > point.Latitude)
				{
        			if( 0 <= sideOfLine(p1, Current, point) )
					{
						rVal = !rVal;
					}
				}
                else if(Current.Latitude <= point.Latitude && p1.Latitude > point.Latitude)
				{
        			if( 0 > sideOfLine(p1, Current, point) )
					{
						rVal = !rVal;
					}
				}

				p1.Latitude = Current.Latitude;
				p1.Longitude = Current.Longitude;	

				counter = counter + 1;
                if(T != 0)
				{
					Log.i("DriveLinQ.ZoneGrid", "Vertex: Checked:" + (counter-1)  + " points");
					break;
				}
			}
			input.close();
		}
		catch (FileNotFoundException f) 
		{
			Log.e("DriveLinQ.ZoneGrid", "Vertex: Read File Not Found Exception");
		}
		catch (IOException x) 
		{
			Log.e("DriveLinQ.ZoneGrid", "Vertex: Read IO Exception");
		}

		if(rVal) return Z.Val;

		return 0;
	}

	//-----------------------------------------------------------------------------
	private double sideOfLine(GeoPoint p0, GeoPoint p1, GeoPoint p)
	{
		if (p0.Latitude == p1.Latitude && p0.Longitude == p1.Longitude) 
		{
			Log.d("DriveLinQ", "Vector <p0,p1> must be a line and not a point." );
			return 0;
		}

		// Cross product of p0->p1 and p0->p with longitude as x and latitude as y: positive when p
		// is left of the edge, negative when right, 0 on its line. For p0=(0,0), p1=(lat 1, lon 0)
		// and p=(lat 0.5, lon -1) it gives 0*0.5 - (-1)*1 = 1.
		return (p1.Longitude - p0.Longitude) * (p.Latitude - p0.Latitude) - (p.Longitude - p0.Longitude) * (p1.Latitude - p0.Latitude);
	}

	//--------------------------------------------------------------------------
	private int FarEnough(ZoneStructure Z, GeoPoint point, float DeeperThanParm)
	{
		// Converts the required depth to degrees, so 100 m at about 83489.9 m per degree gives
		// about 0.0012. The result stays 1 (deep enough) unless an edge check below sets it to 0.
		double DeltaVertex = DeeperThanParm / AverDegInMeters;
		int rVal = 1;

		// A point outside the bounding box counts as deep enough; unlike in Contains, a point
		// exactly on MaxLat is also treated as outside.
		if(point.Latitude >= Z.Def.MaxLat || point.Latitude < Z.Def.MinLat 
				|| point.Longitude > Z.Def.MaxLon || point.Longitude < Z.Def.MinLon) return rVal;

		try 
		{   
			new File(Path).mkdirs();
			File file = new File(Path, fileCMV);
			FileInputStream input = new FileInputStream(file);

			int counter=0;
			boolean FoundCompressed = false;
			long vertexSeek = (Z.Def.VertexFileOffset - 1) * 16;

			// A short skip returns 0, which In treats as not deep enough.
			if(input.skip(vertexSeek) != vertexSeek)
			{
				input.close();
				return 0;
			}

			GeoPoint a = new GeoPoint();
			GeoPoint b = new GeoPoint();
			byte[] buffer = new byte[16];

			if( input.read(buffer) == 16 )
			{
				a.load(buffer);
                counter = counter + 1;
			}
			// Each pass tests edge a->b. After the last stored vertex, the stream is moved back to
			// the first vertex to test the closing edge, and FoundCompressed then ends the loop.
			while( counter == Z.Def.VertexCount || input.read(buffer) == 16 )
			{
				counter = counter + 1;
                if(counter > Z.Def.VertexCount)
				{
					FoundCompressed = true;
				}
				if( counter <= Z.Def.VertexCount )
				{
					b.load(buffer);
				}
				else
				{
					input.getChannel().position(vertexSeek);
                    if( input.read(buffer) == 16 )
					{
						b.load(buffer);
					}
				}
				double dx = b.Longitude - point.Longitude;
				double dy = b.Latitude - point.Latitude;

				double ax = a.Longitude - point.Longitude;
				double ay = a.Latitude - point.Latitude;

				double abx = dx - ax;
				double aby = dy - ay;
					
				double abLen=Math.sqrt((abx * abx) + (aby * aby));
						
				// determinant is twice the area of the triangle point, a, b, so determinant/abLen
				// is the point's distance to the edge's line.
				double determinant =  (ax * dy) - (dx * ay);
						
				// Non-negative when the edge's line passes within DeltaVertex of the point
				double qa = (DeltaVertex * DeltaVertex * (abLen * abLen)) - (determinant * determinant);
				if(D)
					Log.d("DriveLinQ.ZoneGrid", String.format("FarEnough: %f", qa) );	
						

				if(qa >= 0)
				{
					 // The edge counts as too close only if both endpoints lie strictly in the
					 // same quadrant around the point; then 0 is returned at once.
					 if( (b.Longitude > point.Longitude && a.Longitude > point.Longitude && b.Latitude > point.Latitude && a.Latitude > point.Latitude)
								|| (b.Longitude < point.Longitude && a.Longitude < point.Longitude && b.Latitude > point.Latitude && a.Latitude > point.Latitude)
								|| (b.Longitude > point.Longitude && a.Longitude > point.Longitude && b.Latitude < point.Latitude && a.Latitude < point.Latitude)
								|| (b.Longitude < point.Longitude && a.Longitude < point.Longitude && b.Latitude < point.Latitude && a.Latitude < point.Latitude) )
					{
						rVal = 0;
						break;
					}
				}
				a.Latitude = b.Latitude;
				a.Longitude = b.Longitude;	
				if(FoundCompressed) 
					break;
			}
			input.close();
		}
		catch (FileNotFoundException f) 
		{
			Log.i("DriveLinQ", "Vertex: Read File Not Found Exception");
		}
		catch (IOException x) 
		{
			Log.i("DriveLinQ", "Vertex: Read IO Exception");
		}
		return rVal;
	}

	//---------------------
    public void clear()
	{
		// Deletes both data files and empties Items; CurrentZone and AverDegInMeters keep their
		// values.
		File fileCompressed = new File(Path, fileCMZ);
		if(fileCompressed.exists()) fileCompressed.delete();

		fileCompressed = new File(Path, fileCMV);
		if(fileCompressed.exists()) fileCompressed.delete();

		dispose();
	}

	/**
	 * Returns the zone's vertices in file order, at most VertexCount of them. Returns null if the
	 * skip falls short, and an empty or partial list if the file is missing or ends early.
	 */
	public ArrayList<GeoPoint> getPoints(ZoneStructure Z)
	{
		ArrayList<GeoPoint> pp = new ArrayList<GeoPoint>();

		try {
			new File(Path).mkdirs();
			File file = new File(Path, fileCMV);
			FileInputStream input = new FileInputStream(file);

			int counter=0;
			long vertexSeek = (Z.Def.VertexFileOffset - 1) * 16;

			if(input.skip(vertexSeek) != vertexSeek)
			{
				input.close();
				return null;
			}

			byte[] buffer = new byte[16];

			while( input.read(buffer) == 16 )
			{
				GeoPoint p = new GeoPoint();
				p.load(buffer);
				pp.add(p);		
				counter = counter + 1;

				if( counter == Z.Def.VertexCount )
					break;
			}
			input.close();
		}
		catch (FileNotFoundException f) 
		{
			Log.e("DriveLinQ.ZoneGrid", "Vertex: Read File Not Found Exception");
		}
		catch (IOException x) 
		{
			Log.e("DriveLinQ.ZoneGrid", "Vertex: Read IO Exception");
		}

		return pp;		
	}

	public class ByLocation implements Comparator<ZoneStructure>
	{
		@Override
		public int compare(ZoneStructure ZoneA, ZoneStructure ZoneB) 
		{
			// Orders zones by the longitude midpoint of their bounding boxes; equal midpoints
			// return 1, never 0.
			double lonA = (ZoneA.Def.MaxLon + ZoneA.Def.MinLon) / 2.0;
			double lonB = (ZoneB.Def.MaxLon + ZoneB.Def.MinLon) / 2.0;
			return Double.compare(lonA, lonB) < 0 ? -1 : 1;
		}
	}

	/**
	 * Orders zones by Val. Equal Val compare as 0.
	 */
	public class ById implements Comparator<ZoneStructure>
	{
		@Override
		public int compare(ZoneStructure ZoneA, ZoneStructure ZoneB) 
		{
			return ZoneA.Val < ZoneB.Val ? -1 : (ZoneA.Val == ZoneB.Val ? 0 : 1);
		}
	}
}
