package tomtom.platform;

/**
 * The simple name matches android.location.LocationManager. This class holds only broadcast action
 * and extra names.
 */
public class LocationManager {
    /**
     * Throws RuntimeException. Only the static constants are usable.
     */
    public LocationManager() { throw new RuntimeException("stub"); }

    /**
     * Key for an intent extra indicating if the Location Provider has been
     * enabled.
     *
     * @see #EXTERNAL_ENABLED_CHANGE_ACTION
     */
    public static final String EXTRA_EXTERNAL_ENABLED = "enabled";

    /**
     * Broadcast intent action indicating that the Location Provider has been
     * enabled/disabled. One extra provides this state as a boolean, {@link
     * #EXTRA_EXTERNAL_ENABLED};
     *
     * @see #EXTRA_EXTERNAL_ENABLED
     */
    public static final String EXTERNAL_ENABLED_CHANGE_ACTION = "tomtom.location.EXTERNAL_ENABLED_CHANGE";

    /**
     * Broadcast intent action indicating that the external fix has changed.
     */
    public static final String EXTERNAL_FIX_CHANGE_ACTION = "tomtom.location.EXTERNAL_FIX_CHANGE";
}
