/*
 * Holds fee settings: two fee strings, minimum and medium amounts, a percentage and an expiry,
 * each starting at empty or zero.
 */
package mkc.drivelinq.config;

public class Fee
{
	public String 	Fee1		= "";
	public int		FeeMinimum	= 0;
	public String	Fee2		= "";
	public int		FeeMedium	= 0;
	public double	FeePercent	= 0.0;
	public long		Expiry		= 0;
}
