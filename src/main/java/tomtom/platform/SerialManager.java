package tomtom.platform;

import android.content.Context;

import java.io.IOException;

/**
 * Lists and opens serial ports by name.
 */
public class SerialManager {
    /**
     * Needs a Context. Throws RuntimeException as shown.
     */
    public SerialManager(Context context) { throw new RuntimeException("stub"); }

    /**
     * Returns the names of the serial ports available on the system.
     *
     * @return an array of Strings containing the names of all serial ports available.
     */
    public String[] getSerialPorts() { throw new RuntimeException("stub"); }

    /**
     * Opens and returns a SerialPort object for the given port name.
     *
     * @param name port name.
     *
     * @param speed port speed
     *
     * @return SerialPortProxy object
     *
     * @throws IOException
     */
    public SerialPortProxy openSerialPort(String name, int speed) throws IOException { throw new RuntimeException("stub"); }
}
