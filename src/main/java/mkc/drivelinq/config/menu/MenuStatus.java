package mkc.drivelinq.config.menu;

import java.util.ArrayList;

/**
 * 
 * Menu status with its menu item arrays
 *
 */
public class MenuStatus {
	public int Id;
	public int Sub;
	/**
	 * Starts empty; int arrays are read back in the order they were added.
	 */
	public ArrayList<int[]> menuitems = null;
	
	public MenuStatus() {
		menuitems = new ArrayList<int[]>();
	}
}
