package tomtom.platform;

import android.hardware.SerialPort;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * SerialPort provides access to serial ports.
 */
public class SerialPortProxy {
	/**
	 * Wraps android.hardware.SerialPort. open takes a ParcelFileDescriptor and speed, and read and
	 * write work on ByteBuffer. Every method, including close, throws RuntimeException as shown.
	 */
	public SerialPortProxy(SerialPort serialPort) { throw new RuntimeException("stub"); }
 
    /**
     * Returns the name of the serial port.
     * 
     * @return the serial port name
     */
    public String getName() { throw new RuntimeException("stub"); }
    
    /**
     * Sends a break.
     */
    public void sendBreak() { throw new RuntimeException("stub"); }
    
    /**
     * Opens the serial port.
     * 
     * @param pfd file descriptor of the port
     * @param speed port speed
     * 
     * @throws IOException
     */
    public void open(ParcelFileDescriptor pfd, int speed) throws IOException { throw new RuntimeException("stub"); }

    /**
     * Closes serial port.
     */
    public void close() throws IOException { throw new RuntimeException("stub"); }

    /**
     * Reads data from the serial port.
     *
     * @param buffer to fill with the data read.
     */
    public int read(ByteBuffer buffer) throws IOException { throw new RuntimeException("stub"); }

    /**
     * Writes data to the serial port.
     *
     * @param buffer contains the data to be written.
     * @param length amount of data to be written.
     * 
     * @throws IOException
     */
    public void write(ByteBuffer buffer, int length) throws IOException { throw new RuntimeException("stub"); }
    
    /**
     * Selects on the serial port.
     */
    public int select(int action) throws IOException { throw new RuntimeException("stub"); }
}
