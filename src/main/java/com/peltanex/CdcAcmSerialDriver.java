package com.peltanex;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serial driver for USB CDC ACM devices (USB communications class, abstract control model). Each
 * ACM control interface paired with the data interface after it is one port; a device that
 * carries the whole function in a single interface with a bulk pair gets one port over that
 * interface.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_SUBCLASS_ACM = 0x02;

    // CDC class requests (USB CDC PSTN subclass, table 13)
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01; // host to device, interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_LINE_DTR = 0x01;
    private static final int CONTROL_LINE_RTS = 0x02;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    /**
     * Line coding set on open: 115200 baud, 8 data bits, no parity, 1 stop bit. Genuine ACM
     * devices ignore it; bridges to a UART use it.
     */
    private static final int DEFAULT_BAUD_RATE = 115200;
    private static final int DEFAULT_DATA_BITS = 8;
    private static final int STOP_BITS_1 = 0;
    private static final int PARITY_NONE = 0;

    /**
     * Upper bound for one bulk transfer; longer writes are sent in pieces.
     */
    private static final int MAX_BULK_TRANSFER = 16384;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        List<UsbSerialPort> ports = new ArrayList<>();
        int count = device.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface control = device.getInterface(i);
            if (control.getInterfaceClass() != UsbConstants.USB_CLASS_COMM
                    || control.getInterfaceSubclass() != USB_SUBCLASS_ACM)
                continue;
            // The data interface follows its control interface; alternate settings without
            // endpoints are skipped.
            for (int j = i + 1; j < count; j++) {
                UsbInterface data = device.getInterface(j);
                if (data.getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                    break;
                if (data.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && hasBulkPair(data)) {
                    ports.add(new CdcAcmPort(control, data));
                    break;
                }
            }
        }
        if (ports.isEmpty()) {
            for (int i = 0; i < count; i++) {
                UsbInterface single = device.getInterface(i);
                if (hasBulkPair(single)) {
                    ports.add(new CdcAcmPort(single, single));
                    break;
                }
            }
        }
        mPorts = Collections.unmodifiableList(ports);
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface ui, int direction) {
        for (int i = 0; i < ui.getEndpointCount(); i++) {
            UsbEndpoint ep = ui.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction)
                return ep;
        }
        return null;
    }

    private static boolean hasBulkPair(UsbInterface ui) {
        return bulkEndpoint(ui, UsbConstants.USB_DIR_IN) != null
                && bulkEndpoint(ui, UsbConstants.USB_DIR_OUT) != null;
    }

    /**
     * One ACM function: class requests go to the control interface, data moves over the bulk
     * endpoints of the data interface (the same interface on single-interface devices).
     */
    private class CdcAcmPort implements UsbSerialPort {

        private final UsbInterface mControlInterface;
        private final UsbInterface mDataInterface;
        private UsbDeviceConnection mConnection = null;
        private UsbEndpoint mReadEndpoint = null;
        private UsbEndpoint mWriteEndpoint = null;

        CdcAcmPort(UsbInterface control, UsbInterface data) {
            mControlInterface = control;
            mDataInterface = data;
        }

        /**
         * On any failure the interfaces claimed so far are released and the port stays closed; the
         * connection is left to the caller.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null)
                throw new IOException("Port already open");
            if (connection == null)
                throw new IOException("No connection to " + mDevice.getDeviceName());
            boolean controlClaimed = false;
            boolean dataClaimed = false;
            try {
                if (mControlInterface != mDataInterface) {
                    if (!connection.claimInterface(mControlInterface, true))
                        throw new IOException("Could not claim control interface " + mControlInterface.getId());
                    controlClaimed = true;
                }
                if (!connection.claimInterface(mDataInterface, true))
                    throw new IOException("Could not claim data interface " + mDataInterface.getId());
                dataClaimed = true;
                mReadEndpoint = bulkEndpoint(mDataInterface, UsbConstants.USB_DIR_IN);
                mWriteEndpoint = bulkEndpoint(mDataInterface, UsbConstants.USB_DIR_OUT);
                setLineCoding(connection, DEFAULT_BAUD_RATE, STOP_BITS_1, PARITY_NONE, DEFAULT_DATA_BITS);
                setControlLineState(connection, CONTROL_LINE_DTR | CONTROL_LINE_RTS);
                mConnection = connection;
            } catch (IOException e) {
                if (dataClaimed)
                    connection.releaseInterface(mDataInterface);
                if (controlClaimed)
                    connection.releaseInterface(mControlInterface);
                mReadEndpoint = null;
                mWriteEndpoint = null;
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null)
                throw new IOException("Port not open");
            mConnection = null;
            try {
                // Dropping DTR tells the device the host has gone; a detached device refuses it.
                setControlLineState(connection, 0);
            } catch (IOException ignored) {
            }
            connection.releaseInterface(mDataInterface);
            if (mControlInterface != mDataInterface)
                connection.releaseInterface(mControlInterface);
            connection.close();
        }

        /**
         * bulkTransfer answers -1 both on timeout and on error, so either counts as no data.
         */
        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null)
                throw new IOException("Port not open");
            int n = connection.bulkTransfer(mReadEndpoint, dest, Math.min(dest.length, MAX_BULK_TRANSFER), timeoutMillis);
            return n > 0 ? n : 0;
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null)
                throw new IOException("Port not open");
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, MAX_BULK_TRANSFER);
                int n = connection.bulkTransfer(mWriteEndpoint, src, offset, length, timeoutMillis);
                if (n <= 0)
                    throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                offset += n;
            }
            return offset;
        }

        /**
         * SET_LINE_CODING: dwDTERate (little endian), bCharFormat, bParityType, bDataBits.
         */
        private void setLineCoding(UsbDeviceConnection connection, int baudRate, int stopBits, int parity, int dataBits) throws IOException {
            byte[] coding = {
                    (byte) (baudRate & 0xff),
                    (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff),
                    (byte) ((baudRate >> 24) & 0xff),
                    (byte) stopBits,
                    (byte) parity,
                    (byte) dataBits };
            sendAcmRequest(connection, SET_LINE_CODING, 0, coding);
        }

        private void setControlLineState(UsbDeviceConnection connection, int lines) throws IOException {
            sendAcmRequest(connection, SET_CONTROL_LINE_STATE, lines, null);
        }

        private void sendAcmRequest(UsbDeviceConnection connection, int request, int value, byte[] data) throws IOException {
            int length = data != null ? data.length : 0;
            int n = connection.controlTransfer(USB_RT_ACM, request, value, mControlInterface.getId(),
                    data, length, CONTROL_TIMEOUT_MS);
            if (n < 0)
                throw new IOException(String.format("ACM request 0x%02X failed", request));
        }

        @Override
        public String toString() {
            return "CdcAcmPort[" + mDevice.getDeviceName() + " control=" + mControlInterface.getId()
                    + " data=" + mDataInterface.getId() + (mConnection != null ? " open" : "") + "]";
        }
    }
}
