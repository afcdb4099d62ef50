/*
 * Parsed menu: the root List element's type attribute and its items in file order.
 */
package mkc.drivelinq.config.menu;

import java.util.ArrayList;

public class Menu {
	public String Type;
	public ArrayList<MenuItem> Items = null;
	
	public Menu() {
		Items = new ArrayList<MenuItem>();
	}

}
