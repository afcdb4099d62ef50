/*
 * Ordered softkey entries plus the enclosing List element's type attribute.
 */
package mkc.drivelinq.config.keys;

import java.util.ArrayList;

public class KeyList {
	public String Type;
	public ArrayList<Key> Items = null;

	public KeyList() {
		Items = new ArrayList<>();
	}
}
