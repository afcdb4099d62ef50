/*
 * Holds one web request's settings as public fields: type, target URL, extra headers, optional
 * authentication and body content.
 */
package mkc.drivelinq.peripherals;

// Description:
// 	web request object

public class webRequest {

	public static int AUTH_TYPE_NONE				= 0;
	public static int AUTH_TYPE_BASIC				= 1;
	
	public static int DRLQ_WEB_REQUEST_TYPE_POST	= 1;
	public static int DRLQ_WEB_REQUEST_TYPE_GET		= 2;
	
	public int Id			= 0;
	public int Type			= 0;
	public String HostUrl	= "";
	public String ExtraHeaders	= "";
	
	/**
	 * Takes an AUTH_TYPE_ value; the starting 0 equals AUTH_TYPE_NONE.
	 */
	public int AuthType		= 0;
	public String	AuthUser	= "";
	public String	AuthPass	= "";
	
	public int ContentLength = 0;
	public String Content	= "";
}
