/*
 * Builds a per-device UUID from the telephony device id, the SIM serial number and the Android
 * secure ID, all read once in the constructor. The other public fields are not set here.
 */
package mkc.drivelinq.config;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Identity
{
    public UUID deviceUUID;
    public String PhoneNumber;
    public String Fleet;
    public String Company;
    public String Tag;

    public Identity(Context context, ContentResolver pContentResolver)
    {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        // Prefixing "" turns a null result into the text "null", so hashCode is never called on
        // null.
        final String androidId = "" + Settings.Secure.getString(pContentResolver, Settings.Secure.ANDROID_ID);
        final long   mostSignificantBits  = androidId.hashCode();
        final long   leastSignificantBits = (((long) tmDevice.hashCode() << 32)) | tmSerial.hashCode();

        deviceUUID = new UUID(mostSignificantBits, leastSignificantBits);
    }
}
