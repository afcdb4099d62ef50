/*
 * Tries to turn on USB tethering as a side effect of construction, by reflecting over the declared
 * methods of the ConnectivityManager instance. A first pass finds getTetherableIfaces, logs each
 * interface name it returns and keeps the array. A second pass calls tether on the first of those
 * interfaces and stores its integer result. Success is logged only when that result is 0. Any
 * reflective failure prints the stack trace and ends the constructor early, without logging a
 * result.
 */
package mkc.drivelinq.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class tether {

	public final String TAG = "DriveLinQ.Tether";

	public tether(Context cntxt) {
		int error = -1;
		ConnectivityManager cmanager = (ConnectivityManager) cntxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		Log.d(TAG, "test enable usb tethering");
		String[] tetherableIfaces = null;
		Method[] methods = cmanager.getClass().getDeclaredMethods();
		for (Method method : methods) {
			Log.d(TAG, "tethering method:" + method.getName());
			if (method.getName().equals("getTetherableIfaces")) {
				try {
					tetherableIfaces = (String[]) method.invoke(cmanager);

					if (tetherableIfaces != null) {
						for (int i = 0; i < tetherableIfaces.length; i++) {
							Log.d(TAG, "tethering interface:" + tetherableIfaces[i]);
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					return;
				}
				break;
			}
		}

		for (Method method : methods) {
			if (method.getName().equals("tether")) {
				try {
					// If no tetherable interface was found, the null or empty array makes this
					// index throw, and the generic catch turns that into an early return.
					error = (Integer) method.invoke(cmanager, tetherableIfaces[0]);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				break;
			}
		}

		if (error == 0) {
			Log.d(TAG, "Enable usb tethering successfully!");
		} else {
			Log.d(TAG, "Enable usb tethering failed!");
		}

		return;
	}

}
