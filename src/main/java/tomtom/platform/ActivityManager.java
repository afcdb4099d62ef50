package tomtom.platform;

import java.util.Locale;

/**
 * Extended activitymanager with some system internals accessible.
 */
public class ActivityManager {
    /**
     * The constructor and every method of this class throw RuntimeException when called.
     * setActivityController is the only instance method; the bug report and locale calls are
     * static. Callbacks arrive through ICustomerActivityController, whose methods mirror
     * android.app.IActivityController one to one.
     */
    public ActivityManager() { throw new RuntimeException("stub"); }

    /** Interface for customers to receive callback events from the ActivityManager */
    public interface ICustomerActivityController {
        /** @see android.app.IActivityController#activityResuming */
        boolean activityResuming(String pkg);
        /** @see android.app.IActivityController#activityStarting */
        boolean activityStarting(android.content.Intent intent, String pkg);
        /** @see android.app.IActivityController#appCrashed */
        boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long time, String stackTrace);
        /** @see android.app.IActivityController#appEarlyNotResponding */
        int appEarlyNotResponding(String processName, int pid, String annotation);
        /** @see android.app.IActivityController#appNotResponding */
        int appNotResponding(String processName, int pid, String processStats);
        /** @see android.app.IActivityController#systemNotResponding */
        int systemNotResponding(String message);
    }

    /**
     * Set an ActivityController that forwards the application events to the given controller.
     *
     * @param controller the proxied implementation to send the application events
     */
    public void setActivityController(ICustomerActivityController controller) { throw new RuntimeException("stub"); }

    /**
     * Request a complete bugreport.
     */
    public static void requestBugReport() { throw new RuntimeException("stub"); }

    /**
     * To update the locale for the whole system.
     *
     * @param locale the new SDK Locale
     */
    public static void updateSystemLocale(Locale locale) { throw new RuntimeException("stub"); }
}
