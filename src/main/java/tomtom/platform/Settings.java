package tomtom.platform;

/**
 * General android settings API extensions
 */
public class Settings {
    /**
     * Key names only.
     */
    public Settings() { throw new RuntimeException("stub"); }

    /**
     * System settings keys.
     */
    public static final class System {
        /**
         * The nested class is named System, so inside Settings an unqualified System means this
         * class, not java.lang.System. SUSPEND_ON_UNPLUG uses 1 for sleep and 0 for shutdown.
         */
        public System() { throw new RuntimeException("stub"); }

        /**
         * Indicate if the device should go to sleep on unplug
         * 1 = will sleep on unplug
         * 0 = will shutdown on unplug
         */
        public static final String SUSPEND_ON_UNPLUG = "suspend_on_unplug";

        /**
         * Indicate if the device should stay awake while docked
         */
        public static final String STAY_ON_WHILE_DOCKED = "stay_on_docked";
    }

    /**
     * Secure settings keys.
     */
    public static final class Secure {
        /**
         * ALLOW_UNKNOWN_ADB_CLIENTS uses 1 for allow and 0 for deny.
         */
        public Secure() { throw new RuntimeException("stub"); }

        /**
         * Indicate if the Android USB server is allowed to accept unknown hosts
         * 1 = allow
         * 0 = deny
         */
        public static final String ALLOW_UNKNOWN_ADB_CLIENTS = "allow_unknown_adb_clients";
    }

}
