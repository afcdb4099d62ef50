// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPIDeviceListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Device and general error events of the terminal.
 */
public interface CoreAPIDeviceListener {
    void onError(CoreError error, String message);

    void onDeviceError(CoreDeviceError error, String message);

    void onDeviceConnected(DeviceEnum device, HashMap<String, String> deviceInfo);

    void onDeviceDisconnected(DeviceEnum device);

    void onDeviceConnectionError();

    void onButtonPressed(Button button);

    void onSelectApplication(ArrayList<String> applications);

    void onSelectBTDevice(ArrayList<Object> devices);

    void onSelectSerialPort(ArrayList<String> ports);

    void onDeviceInfoReturned(HashMap<String, String> deviceInfo);

    void onAutoConfigProgressUpdate(String progress);
}
