/*
 * A second ServiceConnection with the same two callbacks, taking a class name and binder on
 * connect; both throw a RuntimeException when called.
 */
package tomtom.platform;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class TelephonyExtManager$2 implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) { throw new RuntimeException("stub"); }

        @Override
        public void onServiceDisconnected(ComponentName name) { throw new RuntimeException("stub"); }
    }
