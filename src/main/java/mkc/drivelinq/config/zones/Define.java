/*
 * Package-private constants for the zones code: string buffer sizes, Earth's equatorial
 * circumference in metres, degree and radian factors, config flag bits, and contrast and
 * brightness limits with their step sizes.
 */
package mkc.drivelinq.config.zones;

final class Define {
    public static final int MAX_LOADSTRING = 100;
    public static final int MED_LOADSTRING = 50;
    public static final int MIN_LOADSTRING = 25;
    public static final int ID_TRAY = 5000;
    public static final int SPLITTER = 97;
    public static final float EQU_MTR = 4.00751600e7f;

    /**
     * GRD_D2R is pi/180, so 90 degrees times it is about 1.5708 radians; GRD_R2D is approximately
     * 180/pi.
     */
    public static final double GRD_D2R = 0.01745329251994;
    public static final double GRD_R2D = 57.295781;
    public static final int CMD_BAR = 35;


    /**
     * The flags are distinct powers of two, so they combine with | and test with &. For example,
     * 1|4 = 5 means a manual update request plus every-zone update.
     */
    public static final int CONFIG_MANUAL_UPDATE_REQUEST = 1;
    public static final int CONFIG_UPDATE_NOTIFICATION = 2;
    public static final int CONFIG_EVERY_ZONE_UPDATE = 4;

    public static final int CONTRAST_MIN = 50;
    public static final int CONTRAST_MAX = 200;
    public static final int CONTRAST_STEP = 20;

    public static final int BRIGHT_MIN = 1;
    public static final int BRIGHT_MAX = 15;
    public static final int BRIGHT_STEP = 1;

    public static final int MAX_RESETS = 4;

    public static final int NOTUSED = 0;
}
