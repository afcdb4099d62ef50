/*
 * Serializable fare line item holding two integers, Type and Fill, and two strings, Description
 * and Value.
 */
package mkc.drivelinq.fares;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Item implements Serializable
{
	private static final long serialVersionUID = 3L;

	public int Type;
	public int Fill;
	public String Description;
	public String Value;	
}
