/*
 * Looks up which pricing zone a latitude/longitude falls in. Zone records come from pricing.cmz
 * and polygon vertices from pricing.cmv, and the vertex file is reopened on every test. The
 * constructor loads the records into Items, sorted by Val. In tries CurrentZone first and
 * otherwise scans Items, using a bounding box plus a crossing-number test (Contains) and, for a
 * newly entered zone, a minimum distance from the boundary (FarEnough). CurrentZone is shared
 * state: In and Check set it, and In clears it when nothing matches.
 */
package mkc.drivelinq.config.zones;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mkc.drivelinq.web;

public class PricingZoneGrid
{
    /**
     * Zone record file, read by load in fixed records of ZoneStructure.CMZ_RECORD bytes and
     * deleted by clear.
     */
    public static final String ZONES_CMZ = "pricing.cmz";
    /**
     * Vertex file of 16-byte GeoPoint records; a zone's polygon starts at record VertexFileOffset,
     * counted from 1, and runs VertexCount records.
     */
    public static final String ZONES_CMV = "pricing.cmv";
    /**
     * Debug switch; when true, load, In, Contains and FarEnough log each step, building strings on
     * every lookup.
     */
    public static final Boolean D = true;

    /**
     * Meters per degree, averaged between latitude and longitude near the first zone. Set by load
     * only when more than one zone is loaded; FarEnough divides by it to turn meters into degrees.
     */
    private double AverDegInMeters;
    /**
     * Distance in meters a point must lie from a zone's edge before In accepts a newly entered
     * zone; the constructor sets 100.
     */
    private float DeeperThan;

    private web mParent;
    /**
     * Directory holding both files, taken from the parent's ConfigLocal.
     */
    private String Path;
    public ArrayList<ZoneStructure> Items = null;
    /**
     * Last zone matched by In or selected by Check. In tests it first without the depth test, so
     * staying in a zone needs only containment while entering one needs the DeeperThan margin.
     */
    public ZoneStructure CurrentZone;

    /**
     * Loads immediately, so the grid is ready for In once built; a missing file just leaves Items
     * empty.
     */
    public PricingZoneGrid(web p)
    {
        mParent = p;
        DeeperThan = 100;

        Items = new ArrayList<>();
        Path = mParent.ConfigLocal;
        load();
    }

    /**
     * Empties Items but keeps the list, so In returns 0 until load or reload fills it again.
     */
    public void dispose()
    {
        if(Items!=null)
        {
            if(Items.size()>0)
            {
                Items.clear();
            }

        }
    }

    /**
     * Appends to Items without clearing it and returns how many records this call accepted.
     */
    public int load()
    {
        int count =0;
        // Creates the directory so a first run meets an empty location rather than a missing path.
        new File(Path).mkdirs();
        File file = new File(Path, ZONES_CMZ);
        try
        {
            FileInputStream ins = new FileInputStream(file);
            byte[] buffer = new byte[ZoneStructure.CMZ_RECORD];
            // A read shorter than a full record, including -1 at end of file, ends the loop, so a
            // truncated final record is dropped.
            while (ins.read(buffer)==ZoneStructure.CMZ_RECORD)
            {
                ZoneStructure zone = new ZoneStructure(buffer);
                int zl=0;
                String zn="";
                // Debug only: joins the record's null-terminated char fields into one log line.
                if(D)
                {
                    zl= findNull(zone.Def.Name, 0);
                    zn+=String.copyValueOf(zone.Def.Name, 0, zl).trim();

                    zl= findNull(zone.Def.Description, 0);
                    zn+=" "+String.copyValueOf(zone.Def.Description, 0, zl).trim();

                    zl= findNull(zone.Def.ZoneSetName, 0);
                    zn+=" "+String.copyValueOf(zone.Def.ZoneSetName, 0, zl).trim();

                    zl= findNull(zone.Def.ZoneTypeName, 0);
                    zn+=" "+String.copyValueOf(zone.Def.ZoneTypeName, 0, zl).trim();

                    zl= findNull(zone.Def.UserHint, 0);
                    zn+=" "+String.copyValueOf(zone.Def.UserHint, 0, zl).trim();

                    Log.d("DriveLinQ.ZoneGrid", String.format("Loading Zone %d (%d) Points:%d Offset:%d, %s", zone.Val,zone.Def.ID,zone.Def.VertexCount,zone.Def.VertexFileOffset,zn));
                }
                // Records with Val 0 or at least 10000 are skipped; 0 is also the no-match result
                // of In and Check.
                if(zone.Val!=0&&zone.Val<10000)
                {
                    Items.add(zone);
                    count++;
                }
            }
            ins.close();
        }
        catch (java.io.FileNotFoundException e)
        {
            Log.i("DriveLinQ", "Zones: Read File Not Found Exception");
        } catch (java.io.IOException e)
        {
            Log.i("DriveLinQ", "Zones: Read IO Exception");
        }
        // average length of one degree in meters near the first zone
        if(Items.size()>1)
        {
            // Sorting by Val fixes the scan order of In, so where zones overlap the lowest Val is
            // tested first.
            Collections.sort(Items, new ById());
            // first zone
            ZoneStructure z=Items.get(0);
            // Length of one degree of longitude at the first zone's MinLat, from the equator
            // circumference of 40075160 m. At 60 degrees cos is 0.5, giving 111319.89/2 ≈ 55659.9
            // m.
            double ld= Math.cos(Math.abs((float) (z.Def.MinLat * 0.01745329251994))) * 40075160 / 360 ;
            // Averages that with 111319.89 m per degree of latitude: at 60 degrees
            // (111319.89+55659.9)/2 ≈ 83489.9 m, so 100 m becomes about 0.0012 degrees in
            // FarEnough.
            AverDegInMeters=(111319.890625+ld)/2;
            Log.d("DriveLinQ.ZoneGrid", String.format("At %f,%f  Lat.Degree %f m, Lon.Degree %f m, Average:%f m.", z.Def.MinLat,z.Def.MinLon, 111319.890625,ld, AverDegInMeters) );
        }
        Log.d("DriveLinQ.ZoneGrid", "Zones: " + count);
        return count;
    }

    /**
     * Clears first so load does not add each zone a second time.
     */
    public int reload()
    {
        if(Items!=null)
        {
            if(Items.size()>0)
            {
                Items.clear();
            }

        }
        return load();
    }

    /**
     * Counts characters from start up to the first '\0' or the array end, giving the used length
     * of a fixed-width field. {'A','B','\0','C'} from 0 gives 2; with no '\0' the full remaining
     * length is returned.
     */
    public int findNull(char[] test, int start)
    {
        int i=0;
        while (i+start<test.length && test[i+start] != '\0'){i++;}
        return i;
    }

    /**
     * Returns the matched zone's Val, or 0 when no zone applies, Items is empty, or an exception
     * occurs.
     */
    public final int In(double lat, double lon)
    {
        if(Items==null) return 0;
        if(Items.size()==0) return 0;
        GeoPoint p=new GeoPoint();
        p.Latitude=lat;
        p.Longitude=lon;
        long started=SystemClock.uptimeMillis();
        int c=0;

        try
        {
            // Check the current zone
            if (CurrentZone != null)
            {
                // Fast path: the current zone is kept on a plain containment test, with no
                // FarEnough check.
                c = Contains(CurrentZone, p);
                if (c > 0)
                {
                    if (D)
                    {
                        long ended = SystemClock.uptimeMillis();
                        Log.d("DriveLinQ", String.format("Still Found In zone %d (%d) in %d ms", CurrentZone.Val, c, ended - started));
                    }
                    return CurrentZone.Val;
                }
            }

            int i=0;
            for(i=0;i<Items.size();i++)
            {
                ZoneStructure z=Items.get(i);
                if(D)
                {
                    int zl= findNull(z.Def.ZoneSetName, 0);
                    String zn=String.copyValueOf(z.Def.ZoneSetName, 0, zl).trim();
                    zl= findNull(z.Def.Name, 0);
                    zn+=" "+String.copyValueOf(z.Def.Name, 0, zl).trim();
                }
                c = Contains(z, p);
                if (c>0)
                {
                    // A point inside a zone but within DeeperThan meters of its edge stops the
                    // whole scan and yields 0, even if a later zone would also contain it.
                    if(FarEnough(z, p, DeeperThan)==0)
                    {
                        if (D)
                        {
                            long ended = SystemClock.uptimeMillis();
                            Log.d("DriveLinQ", String.format("Found In zone %d(%d) but not deep enough in %d ms", i,z.Val, c, ended - started));
                        }
                        break;
                    }
                    if (D)
                    {
                        long ended = SystemClock.uptimeMillis();
                        Log.d("DriveLinQ", String.format("Checked:%d zones, Found In zone %d (%d) in %d ms", i,z.Val, c, ended - started));
                    }
                    // Remembered so the next call takes the fast path.
                    CurrentZone=z;
                    return z.Val;
                }
            }
        }
        catch (Exception exception)
        {
            Log.e("DriveLinQ", String.format("Checked: Error: %s",exception.getMessage()));
        }
        // Reached on no match, a too-shallow match or an exception; clearing forces a full scan
        // next time.
        CurrentZone=null;
        return 0;
    }

    /**
     * Makes the first zone whose Val equals id current without any position test, so the next In
     * only confirms containment. Returns 0 and leaves CurrentZone unchanged when id is absent.
     */
    public final int Check(int id)
    {
        for(int i=0;i<Items.size();i++)
        {
            ZoneStructure z=Items.get(i);
            if(z.Val== id)
            {
                CurrentZone=z;
                Log.d("DriveLinQ", String.format("Zone %d is set as Current\r\n",id));
                return z.Val;
            }
        }
        Log.d("DriveLinQ", String.format("Zone %d is not in the list\r\n",id));
        return 0;
    }

    /**
     * Returns null when skipping to the zone's start falls short, and an empty or partial list
     * when the file is missing or a read fails.
     */
    public ArrayList<GeoPoint> getPoints(ZoneStructure item)
    {
        ArrayList<GeoPoint> ret=new ArrayList<GeoPoint>();

        try
        {
            new File(Path).mkdirs();
            File file = new File(Path, ZONES_CMV);
            FileInputStream ins = new FileInputStream(file);
            // VertexFileOffset counts records from 1: offset 1 starts at byte 0, offset 5 at
            // (5-1)*16 = 64.
            long offset=(item.Def.VertexFileOffset-1)*16;

            // skip may stop short at end of file; any short skip is treated as failure.
            if(ins.skip(offset)!=offset)
            {
                ins.close();
                return null;
            }
            int i=0;
            byte[] buffer = new byte[16];
            while (ins.read(buffer) == 16)
            {
                GeoPoint point = new GeoPoint();
                point.load(buffer);
                ret.add(point);
                i++;
                // With VertexCount 0 this never matches after the increment, so reading runs to
                // end of file.
                if (i == item.Def.VertexCount)
                {
                    break;
                }
            }
            ins.close();
        }
        catch (java.io.FileNotFoundException e)
        {
            Log.e("DriveLinQ.ZoneGrid", "Vertex: Read File Not Found Exception");
        }
        catch (java.io.IOException e)
        {
            Log.e("DriveLinQ.ZoneGrid", "Vertex: Read IO Exception");
        }

        return ret;
    }

    /**
     * Returns zone.Val when the point is inside the polygon. Returns 0 otherwise, including when
     * the file is missing or the offset cannot be reached.
     */
    private int Contains(ZoneStructure zone,GeoPoint test)
    {
        boolean inside = false;
        // The bounding box rejects most zones before the vertex file is opened.
        if (test.Latitude > zone.Def.MaxLat
                || test.Latitude < zone.Def.MinLat
                || test.Longitude > zone.Def.MaxLon
                || test.Longitude < zone.Def.MinLon
                )
        {
            return 0;
        }
        if (D)
        {
            Log.i("DriveLinQ.ZoneGrid", String.format("%f,%f may be in Zone:%d Min: %f, %f Max: %f, %f",
                    test.Latitude, test.Longitude ,zone.Val,
                    zone.Def.MinLat, zone.Def.MinLon,
                    zone.Def.MaxLat, zone.Def.MaxLon
            ));
        }
        try
        {
            new File(Path).mkdirs();
            File file = new File(Path, ZONES_CMV);
            FileInputStream ins = new FileInputStream(file);
            long offset = (zone.Def.VertexFileOffset - 1) * 16;
            if (ins.skip(offset) != offset)
            {
                ins.close();
                return 0;
            }

            int i = 0;
            GeoPoint fv = new GeoPoint();
            GeoPoint p0 = new GeoPoint();
            GeoPoint p1 = new GeoPoint();

            byte[] buffer = new byte[16];
            // The first vertex is kept in fv so the closing edge back to it needs no reread.
            if (ins.read(buffer) == 16)
            {
                p0.load(buffer);
                fv.Latitude = p0.Latitude;
                fv.Longitude = p0.Longitude;
                i++;
            }

            // Short-circuit: once i equals VertexCount no read happens and one more pass tests the
            // closing edge.
            while (i == zone.Def.VertexCount || ins.read(buffer) == 16)
            {
                boolean last = false;
                // Once i reaches VertexCount no record is read; the edge is
                // closed back to the first vertex stored in fv.
                if (i == zone.Def.VertexCount)
                {
                    p1.Latitude = fv.Latitude;
                    p1.Longitude = fv.Longitude;
                    last = true;
                } else p1.load(buffer);

                // An edge toggles inside when it straddles the test latitude and crosses it at or
                // east of the point (a ray toward increasing longitude). The <= on one end and >
                // on the other count a vertex at exactly the test latitude for only one of its
                // edges. Example: square (lat,lon) (0,0),(1,0),(1,1),(0,1) and point (0.5,0.5):
                // only the downward edge (1,1)->(0,1) has sideOfLine -0.5 < 0, so inside ends
                // true.
                if (((p0.Latitude <= test.Latitude) && (p1.Latitude > test.Latitude)
                        && sideOfLine(p0, p1, test) >= 0)
                        || ((p1.Latitude <= test.Latitude) && (p0.Latitude > test.Latitude)
                        && sideOfLine(p0, p1, test) < 0))
                    inside = !inside;

                p0.Latitude = p1.Latitude;
                p0.Longitude = p1.Longitude;
                i++;
                if (last) {
                    Log.i("DriveLinQ.ZoneGrid", "Vertex: Checked:" + (i-1) +" points");
                    break;
                }
            }
            ins.close();
        }
        catch (java.io.FileNotFoundException e)
        {
            Log.e("DriveLinQ.ZoneGrid", "Vertex: Read File Not Found Exception");
        }
        catch (java.io.IOException e)
        {
            Log.e("DriveLinQ.ZoneGrid", "Vertex: Read IO Exception");
        }
        if (inside) return zone.Val;
        else return 0;
    }

    /**
     * Cross product of p0->p1 with p0->testPT in longitude/latitude terms; for a northward edge,
     * >= 0 means the edge passes at or east of the point. A zero-length edge returns 0, harmless
     * in Contains since its ends share a latitude and never straddle.
     */
    private double sideOfLine(GeoPoint p0, GeoPoint p1, GeoPoint testPT)
    {
        if (p0.Latitude == p1.Latitude && p0.Longitude == p1.Longitude)
        {
            Log.d("DriveLinQ", "Vector <p0,p1> must be a line and not a point.");
            return 0;
        }
        else return ((p1.Longitude - p0.Longitude) * (testPT.Latitude - p0.Latitude) -
                (testPT.Longitude - p0.Longitude) * (p1.Latitude - p0.Latitude));
    }
    /**
     * Returns 0 when some edge lies within distance_meters by the test below, otherwise 1. Also 1
     * when the point is outside the zone's box or a read fails, and 0 when the offset cannot be
     * reached.
     */
    private int FarEnough(ZoneStructure zone, GeoPoint point, float distance_meters)
    {
        // distance converted from meters to degrees
        double d=distance_meters/ AverDegInMeters;
        double ld1=0;
        double ld2=0;
        double a=0;
        double b=0;
        double c=0;

        if ( point.Latitude>=zone.Def.MaxLat
                || point.Latitude<zone.Def.MinLat
                || point.Longitude>zone.Def.MaxLon
                || point.Longitude<zone.Def.MinLon)
        {
            return 1;
        }

        try
        {
            new File(Path).mkdirs();
            File file = new File(Path, ZONES_CMV);
            // Read points from vertexes file
            FileInputStream ins = new FileInputStream(file);
            long offset=(zone.Def.VertexFileOffset-1)*16;
            if(ins.skip(offset)!=offset)
            {
                ins.close();
                return 0;
            }

            int i=0;
            GeoPoint s=new GeoPoint();
            GeoPoint e=new GeoPoint();
            byte[] buffer = new byte[16];
            if (ins.read(buffer) == 16)
            {
                s.load(buffer);
                i++;
            }

            while (i == zone.Def.VertexCount || ins.read(buffer) == 16)
            {
                boolean last = false;
                i++;
                if(i > zone.Def.VertexCount) last = true;
                if(last)
                {
                    // On the closing pass the stream returns to the zone's first record so the
                    // last edge ends at the first vertex.
                    ins.getChannel().position(offset);
                    if (ins.read(buffer) == 16) e.load(buffer);
                }
                else e.load(buffer);

                // ld1/ld2 are s relative to the point; a/b form the edge e-s and len its length in
                // degrees. c is the cross product of (s-P) and (e-P), equal to len times the
                // point's distance from the edge's line.
                ld1=(s.Longitude-point.Longitude);
                ld2=(s.Latitude-point.Latitude);
                a = (e.Longitude - point.Longitude)-ld1;
                b = (e.Latitude - point.Latitude)-ld2;
                double len = Math.sqrt(a*a+b*b);
                c = ld1*(e.Latitude - point.Latitude) - (e.Longitude - point.Longitude)*ld2;
                // Non-negative exactly when that distance is at most d, comparing squares to avoid
                // a division and square root.
                c = d*d*(len*len) - c*c;
                if(D)
                {
                    Log.d("DriveLinQ.ZoneGrid", String.format("FarEnough: %f", c) );
                }
                // Example, d=0.0012, point (0,0), s=(0.001,0.001), e=(0.001,0.003): len 0.002,
                // cross -0.000002, distance 0.001, c=5.76e-12-4e-12 ≥ 0. Both ends lie strictly
                // north-east of the point, so 0 is returned; a near edge only counts when both
                // ends share one quadrant.
                if (c >= 0)
                    if
                            (
                            (s.Longitude > point.Longitude &&
                                    e.Longitude > point.Longitude &&
                                    s.Latitude > point.Latitude &&
                                    e.Latitude > point.Latitude)
                                    ||
                                    (s.Longitude < point.Longitude &&
                                            e.Longitude < point.Longitude &&
                                            s.Latitude > point.Latitude &&
                                            e.Latitude > point.Latitude)
                                    ||
                                    (s.Longitude > point.Longitude &&
                                            e.Longitude > point.Longitude &&
                                            s.Latitude < point.Latitude &&
                                            e.Latitude < point.Latitude)
                                    ||
                                    (s.Longitude < point.Longitude &&
                                            e.Longitude < point.Longitude &&
                                            s.Latitude < point.Latitude &&
                                            e.Latitude < point.Latitude)
                            )

                    {ins.close(); return 0;}
                s.Latitude=e.Latitude;
                s.Longitude=e.Longitude;
                if(last) break;
            }
            ins.close();
        }
        catch (java.io.FileNotFoundException x)
        {
            Log.i("DriveLinQ", "Vertex: Read File Not Found Exception");
        }
        catch (java.io.IOException x)
        {
            Log.i("DriveLinQ", "Vertex: Read IO Exception");
        }
        return 1;
    }

    /**
     * Orders zones by ascending Val; load uses it to set In's scan order.
     */
    public class ById implements Comparator<ZoneStructure>
    {
        @Override
        public int compare(ZoneStructure one, ZoneStructure other) {
            return one.Val < other.Val ? -1 : (one.Val == other.Val ? 0 : 1);
        }
    }

    /**
     * Orders zones by the midpoint of their longitude range, west to east.
     */
    public class ByLocation implements Comparator<ZoneStructure>
    {
        @Override
        public int compare(ZoneStructure one, ZoneStructure other)
        {
            return Double.compare((one.Def.MaxLon + one.Def.MinLon)/2,(other.Def.MaxLon + other.Def.MinLon)/2) < 0 ? -1 : 1;
        }
    }

    /**
     * Deletes both files and empties Items; a later load finds nothing until new files are
     * written.
     */
    public void clear()
    {
        File file = new File(Path, ZONES_CMZ);
        if (file.exists())
        {
            file.delete();
        }
        file = new File(Path, ZONES_CMV);
        if (file.exists())
        {
            file.delete();
        }
        dispose();
    }
}
