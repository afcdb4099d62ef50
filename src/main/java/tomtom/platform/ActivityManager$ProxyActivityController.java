/*
 * Adapts the customer-facing ICustomerActivityController to Android's IActivityController binder
 * stub, so system callbacks about activities starting or resuming, crashes and unresponsive apps
 * or system can reach a customer controller. It is built from an owning ActivityManager and that
 * controller. Every method body throws a RuntimeException, and the overrides declare
 * RemoteException as binder callbacks do.
 */
package tomtom.platform;

import android.app.IActivityController;
import android.os.RemoteException;

/**
 * Proxies the ICustomerActivityController to the android.app.IActivityController interface
 */
class ActivityManager$ProxyActivityController extends IActivityController.Stub {
    public ActivityManager$ProxyActivityController(ActivityManager manager, ActivityManager.ICustomerActivityController customerController) { throw new RuntimeException("stub"); }
    @Override public boolean activityResuming(String pkg) throws RemoteException { throw new RuntimeException("stub"); }
    @Override public boolean activityStarting(android.content.Intent intent, String pkg) throws RemoteException { throw new RuntimeException("stub"); }
    @Override public boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace) throws RemoteException { throw new RuntimeException("stub"); }
    @Override public int appEarlyNotResponding(String processName, int pid, String annotation) throws RemoteException { throw new RuntimeException("stub"); }
    @Override public int appNotResponding(String processName, int pid, String processStats) throws RemoteException { throw new RuntimeException("stub"); }
    @Override public int systemNotResponding(String message) throws RemoteException { throw new RuntimeException("stub"); }
}
