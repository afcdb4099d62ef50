/*
 * Holds one configured charge: id, name, type, value, host id and tax percent, all as plain public
 * fields.
 */
package mkc.drivelinq.config;

public class Charge
{
	public int ID;
	public String Name;
	public int Type;
	public int Value;
	public int HostID;
	public int TaxPercent;
}
