/*
 * Turns a byte array into hex-dump text, sixteen bytes per output line. Each line can start with a
 * four-digit decimal line counter and can end with "; " and a column where printable ASCII shows
 * as itself and every other byte as a dot. The two shorter dump overloads forward to the full one,
 * which builds each line in two reused buffers and appends it with a newline.
 */
package mkc.drivelinq.cmi.bluebamboo;

public class Tracer {
    public static final char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static char toHexChar(int i) {
        // Masking with 0xF keeps only the low nibble, so negative or shifted inputs still index
        // inside the table.
        return hexDigit[i & 0xF];
    }

    public static String dump(byte[] data) {
        return (null != data && 0 != data.length ) ? dump(data,0,data.length,true) : "";
    }

    public static String dump(byte[] data, int offset, int length, boolean bSpaced) {
        return dump(data,offset,length,bSpaced, true, true, 0);
    }

    public static String dump(byte[] data, int offset, int length, boolean bSpaced, boolean bNonAscToDots, boolean bShowOffset, int first_line) {
        if ( (null == data) || (0 == data.length) )  return "";
        int len = length-offset;
        StringBuffer sb = new StringBuffer((bSpaced?48:32) + 6), asc = new StringBuffer();
        String sL = "";
        // A negative start becomes 0, and larger ones wrap to 0..9999, so the counter fits the
        // four digit slots of the "0000: " prefix.
        first_line = 0 > first_line ? 0 : first_line % 10000;
        for(int line=len/16,count=0; count<=line && offset < length; count++) {
            sb.delete(0,sb.length()); asc.delete(0, asc.length());
            if (bShowOffset) {
                sb.append("0000: ");
                // write the line number as decimal digits; 52429*n>>>19 is n/10
                int n = first_line;
                for (int idx = 3; idx >= 0; idx--) {
                    int q = 52429 * n >>> 19;
                    sb.setCharAt(idx, toHexChar(n - q * 10));
                    if (0 == q) break;
                    n = q;
                }
            }
            for(int i=0;i<16;i++) {
                byte b;
                if (offset < length) {
                    b = data[offset];
                    // b >> 4 sign-extends negative bytes, but toHexChar keeps only the low nibble,
                    // so 0xA5 still prints as "A5".
                    sb.append(toHexChar(b >> 4)); sb.append(toHexChar(b));
                    if(bSpaced) sb.append(' ');
                    if(bNonAscToDots) {
                        if(31 < b && 127 > b) asc.append((char)b);
                        else asc.append('.');
                    }
                } else {
                    // Past the end, blank cells pad the row so the character column lines up with
                    // full rows.
                    sb.append(' '); sb.append(' ');
                    if(bSpaced) sb.append(' ');
                }
                offset++;
            }
            sL += ((bNonAscToDots) ? (sb.toString() + "; " + asc.toString()) : sb.toString()) + "\n";
            first_line++;
        }
        return sL;
    }
}
