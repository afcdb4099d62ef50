/*
 * One menu entry filled from an Item element's id, restrict, text, action, page and image
 * attributes.
 */
package mkc.drivelinq.config.menu;

public class MenuItem {
	public int Id;
	public String Restriction;
	public String Action;
	public String Text;
	public String Page;
	public String Image;
}
