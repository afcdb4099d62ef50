/*
 * Holds a city grid: an id, X and Y values, a Default value and a list of grid items, which the
 * constructor creates empty.
 */
package mkc.drivelinq.config;

import java.util.ArrayList;

public class CityGrid
{
	public String ID;
	public int X;
	public int Y;
	public int Default;
	public ArrayList<CityGridItem> Items;
	
	public CityGrid()
	{
		Items = new	ArrayList<CityGridItem>();
	}
}
