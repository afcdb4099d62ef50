/*
 * Message codes for client registration and trip messages, plus trip command codes for start,
 * pause, unpause and end; both sets start at one.
 */
package mkc.drivelinq.peripherals;

public class MeterApiDefines {
	
    public static final int MSG_REGISTER_CLIENT   = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_TRIP              = 3;
    
    public static final int CMD_START             = 1;
    public static final int CMD_PAUSE             = 2;
    public static final int CMD_UNPAUSE           = 3;
    public static final int CMD_END               = 4;

}
