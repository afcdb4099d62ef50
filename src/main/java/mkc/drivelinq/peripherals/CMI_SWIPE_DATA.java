/*
 * Raw card swipe record that CMIHandler.setSwipe copies into SwipeData.
 */
package mkc.drivelinq.peripherals;

public class CMI_SWIPE_DATA {

	public int Source;
	public int Type;
	public int Track1Status;
	public int Track2Status;
	public String Track1;
	public String Track2;
	public int EncryptKey;
	
}
