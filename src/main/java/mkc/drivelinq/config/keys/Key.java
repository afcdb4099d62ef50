/*
 * Holds one softkey entry read from an Item element's attributes.
 */
package mkc.drivelinq.config.keys;

public class Key {
	public int Id;
	public String Text;
	public String Action;
	public String Condition;
}
