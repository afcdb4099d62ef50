/*
 * Decodes a 16-byte record into a longitude followed by a latitude, each a little-endian double.
 */
package mkc.drivelinq.config.zones;

public class GeoPoint {

    public static final int CMV_RECORD = 16;
    public double Longitude;
    public double Latitude;

    /**
     * bytes needs at least 16 entries: 0-7 give the longitude and 8-15 the latitude; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public void load(byte[] bytes) {
        Longitude = getDouble(bytes, 0);
        Latitude = getDouble(bytes, 8);
    }

    // Reads a little-endian IEEE 754 double from 8 bytes at the offset.
    private double getDouble(byte[] buffer, int offset) {
        // Shifting sign-extends each byte, so the mask keeps only its 8 bits. For example, byte
        // 0xFF shifted by 8 gives 0xFFFFFF00, and & 0xFF00L leaves 0xFF00.
        long low = (buffer[offset + 0] << 0 & 0xFFL) |
                (buffer[offset + 1] << 8 & 0xFF00L) |
                (buffer[offset + 2] << 16 & 0xFF0000L) |
                (buffer[offset + 3] << 24 & 0xFF000000L);
        long high = (buffer[offset + 4] << 0 & 0xFFL) |
                (buffer[offset + 5] << 8 & 0xFF00L) |
                (buffer[offset + 6] << 16 & 0xFF0000L) |
                (buffer[offset + 7] << 24 & 0xFF000000L);
        // high fills bits 32-63 and low fills bits 0-31 of the raw IEEE 754 value.
        return Double.longBitsToDouble(high << 32 & ~0xFFFFFFFFL | low);
    }
}
