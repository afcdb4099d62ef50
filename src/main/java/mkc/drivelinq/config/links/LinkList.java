/*
 * Parsed link list: the root element's type attribute plus its items in file order.
 */
package mkc.drivelinq.config.links;

import java.util.ArrayList;

public class LinkList {
	public String Type;
	public ArrayList<Link> Items = null;
	
	public LinkList() {
		Items = new ArrayList<Link>();
	}
}
