package mkc.drivelinq.config.menu;

import java.util.ArrayList;

/**
 * 
 * List of menu status entries
 *
 */
public class MenuList {
	public String Type;
	/**
	 * Starts empty, never null after construction; entries keep insertion order.
	 */
	public ArrayList<MenuStatus> Items = null;
	
	public MenuList() {
		Items = new ArrayList<MenuStatus>();
	}

}
