/*
 * Holds one grid item: id, alias, description, fill color, a latitude/longitude bounding box and
 * X/Y values.
 */
package mkc.drivelinq.config;

public class CityGridItem
{
	public int ID;
	public String Alias;
	public String Description;
	public String FillColor;
	public double MinLat;
	public double MaxLat;
	public double MinLon;
	public double MaxLon;
	public int X;
	public int Y;
}
