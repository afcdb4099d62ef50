/*
 * Message with a Type taken from the TYPE_ constants below, plus an integer Value and Text.
 */
package mkc.drivelinq.comm;

public class AppNotify {

	//Sock fail types
	public static final int TYPE_SF_COUNT = 1;
    public static final int TYPE_SF_CLEAR = 2;
    public static final int TYPE_FAILED_DNS = 3;
    public static final int TYPE_FAILED_CONNECT = 4;


    public static final int TYPE_MOCK_ON = 5;
    public static final int TYPE_MOCK_OFF = 6;
	
	public int Type;
	public int Value;
	public String Text;

}
