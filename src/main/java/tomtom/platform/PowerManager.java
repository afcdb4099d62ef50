package tomtom.platform;

/**
 * Power manager system class with silent mode capabilities.
 */
public class PowerManager {
    /**
     * The simple name matches android.os.PowerManager. The timeout arguments are longs.
     */
    public PowerManager() { throw new RuntimeException("stub"); }

    /**
     * Disable silent mode.
     */
    public void disableSilentMode(long timeout) { throw new RuntimeException("stub"); }

    /**
     * Enable silent mode.
     */
    public void enableSilentMode(long timeout) { throw new RuntimeException("stub"); }

    /**
     * Reboot reason for a silent reboot.
     */
    public static final String SILENT_REBOOT_REASON = "silently";
}
