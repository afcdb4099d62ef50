/*
 * Describes one card BIN entry: the BIN string, a block flag, the card type, and a Direction drawn
 * from the PKT_DIRECTION constants, whose display names are held in DirectionName.
 */
package mkc.drivelinq.config;

public class BINRange
{
	public String	BIN;
	public boolean	Block;
	public String	CardType;
	public int		Direction;
	
	public BINRange()
	{
		BIN  	= "";
		Block	= false;
		CardType = "";
		Direction = PKT_DIRECTION_ANY;
	}
	
	public static final int PKT_DIRECTION_ANY		= 0;
	public static final int PKT_DIRECTION_HOST		= 1;
	public static final int PKT_DIRECTION_ADELANTE 	= 2;
	public static final int PKT_DIRECTION_FIRST_DATA= 3;
	public static final int PKT_DIRECTION_CMT 		= 4;
	/**
	 * PKT_DIRECTION_MAX equals the five entries of DirectionName, so DirectionName[Direction] is
	 * valid for Direction 0 to 4; index 0, PKT_DIRECTION_ANY, displays as None.
	 */
	public static final int PKT_DIRECTION_MAX 		= 5;		//Number of types
	
	public static final String[] DirectionName = {
        "None",
        "Host",
        "Adelante",
        "First Data",
        "CMT"
    };
}
