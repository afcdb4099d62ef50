// Stand-in for com.ingenico.rba_sdk.Comm_Settings (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * How RBA_API.Connect reaches the pinpad: interface (1 serial, 2 Bluetooth, 6 USB CDC), port
 * and serial line settings.
 */
public class Comm_Settings {
    public int Interface_id;
    public int AutoDetect;
    public int BaudRate;
    public int DataBits;
    public int FlowControl;
    public int StopBits;
    public int Parity;
    public String Com_Port;
}
