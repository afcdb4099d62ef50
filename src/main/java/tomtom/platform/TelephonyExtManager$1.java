/*
 * Android ServiceConnection for the telephony extension service, getting the bound IBinder on
 * connect and a notice on disconnect; both handlers throw a RuntimeException.
 */
package tomtom.platform;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Connection callback for the TelephonyExt Server. */
class TelephonyExtManager$1 implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) { throw new RuntimeException("stub"); }
    @Override
    public void onServiceDisconnected(ComponentName name) { throw new RuntimeException("stub"); }
}
