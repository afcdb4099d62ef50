package tomtom.platform;

/** 
 * Shared intent actions.
 */
public class Intent {
    /**
     * This class has the same simple name as android.content.Intent, so code using both must
     * qualify one. The string and int constants are compile-time constants that callers inline.
     * POWEROFF_STATE_* (1, 2) and POWEROFF_REASON_* (1 to 4) reuse the same numbers. Only the
     * extra key, EXTRA_POWER_OFF_STATE or EXTRA_POWER_OFF_REASON, tells which meaning a value has.
     * Note that ACTION_REQUEST_CONFIRM_SUSPEND_SHUTDOWN uses the "android.intent.action." prefix.
     */
    public Intent() { throw new RuntimeException("stub"); }

    /** 
     * Intent action for clearing a short-cut.
     * 
     * <p>
     * Should be sent using {@link android.content.Context#sendBroadcast(android.content.Intent)}.
     * </p>
    */
    public static final String ACTION_CLEAR_QUICKLAUNCHBUTTON = "tomtom.intent.action.CLEAR_QUICKLAUNCHBUTTON";

    /** 
     * Intent action for setting a short-cut.
     * 
     * <p>
     * Should be sent using {@link android.content.Context#sendBroadcast(android.content.Intent)}.
     * </p>
     */
    public static final String ACTION_SET_QUICKLAUNCHBUTTON = "tomtom.intent.action.SET_QUICKLAUNCHBUTTON";

    /**
     * Intent action to request the receiver to confirm suspend or shutdown.
     *
     * <p>Output: {@link #EXTRA_POWER_OFF_STATE}: reflects what the next state the device will go.
     * {@link #EXTRA_POWER_OFF_REASON}: the reason of the intent.</p>
     *
     * @see #POWEROFF_STATE_SUSPEND
     * @see #POWEROFF_STATE_SHUTDOWN
     * @see #POWEROFF_REASON_USER
     * @see #POWEROFF_REASON_DEVICE_ADMIN
     */
    public static final String ACTION_REQUEST_CONFIRM_SUSPEND_SHUTDOWN =
            "android.intent.action.ACTION_REQUEST_CONFIRM_SUSPEND_SHUTDOWN";

    /**
     * The suspend (sleep) state index will be put in the intent.
     *
     * @see #POWEROFF_STATE_SHUTDOWN
     * @see #POWEROFF_STATE_SUSPEND
     */
    public static final String EXTRA_POWER_OFF_STATE = "poweroff_state";

    /**
     * The suspend (sleep) reason index will be put in the intent.
     *
     * @see #POWEROFF_REASON_USER
     * @see #POWEROFF_REASON_DEVICE_ADMIN
     */
    public static final String EXTRA_POWER_OFF_REASON = "poweroff_reason";

    /**
     * The initial suspend state meaning real shutdown.
     */
    public static final int POWEROFF_STATE_SHUTDOWN = 0x00000001;

    /**
     * The initial suspend state meaning real suspend (sleep).
     */
    public static final int POWEROFF_STATE_SUSPEND = 0x00000002;

    /**
     * The initial suspend reason meaning user issued.
     */
    public static final int POWEROFF_REASON_USER = 0x00000001;

    /**
     * The initial suspend reason meaning device administrator issued.
     */
    public static final int POWEROFF_REASON_DEVICE_ADMIN = 0x00000002;

    /**
     * The initial suspend reason meaning power off timer.
     */
    public static final int POWEROFF_REASON_TIMEOUT = 0x00000003;

    /**
     * The initial suspend reason meaning power cable has been unplugged.
     */
    public static final int POWEROFF_REASON_UNPLUGGED = 0x00000004;

    /** Action set to launch Legal content on a document browsing app */
    public static final String COM_TOMTOM_ACTION_LEGAL =
             "com.obsatro.action.LEGAL";

    /** Intent action to wake up the modem */
    public static final String ACTION_MODEM_WAKEUP = "tomtom.intent.action.MODEM_WAKEUP";
}
