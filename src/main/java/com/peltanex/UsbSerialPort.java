package com.peltanex;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}. open takes over a connection the caller opened on
 * the port's device; from then on the port moves bytes over its bulk endpoints until close, which
 * also closes that connection.
 */
public interface UsbSerialPort {

    /**
     * Claims the port's interfaces on the connection and brings the line up.
     *
     * @param connection an open connection to the driver's device (null when permission is missing)
     * @throws IOException if the port is already open or the device refuses a step
     */
    public void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Drops the line, releases the interfaces and closes the connection given to open.
     *
     * @throws IOException if the port is not open
     */
    public void close() throws IOException;

    /**
     * Reads what has arrived, waiting up to timeoutMillis.
     *
     * @return the number of bytes placed at the start of dest; 0 when nothing came in time
     * @throws IOException if the port is not open
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Writes all of src, each bulk transfer waiting up to timeoutMillis.
     *
     * @return the number of bytes written (src.length)
     * @throws IOException if the port is not open or a transfer fails
     */
    public int write(byte[] src, int timeoutMillis) throws IOException;
}
