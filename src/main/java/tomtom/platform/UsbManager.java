package tomtom.platform;

public class UsbManager {
    /**
     * Throws RuntimeException. disableMtpPtp is its only operation.
     */
    public UsbManager() { throw new RuntimeException("stub"); }

    /** Disable the MtpPtp USB interface. */
    public void disableMtpPtp() { throw new RuntimeException("stub"); }
}
