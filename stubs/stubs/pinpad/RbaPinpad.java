// Stands in for the Ingenico pinpad on USB that speaks RBA frames (STX "NN." data ETX LRC) with the
// app's own driver (cmi.Ingenico), and for the passenger who uses it.
package stubs.pinpad;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.cards.Cards;

/**
 * Takes the bytes the app writes and gives the bytes the pinpad writes back: an ACK for each good
 * frame, the answers to the configuration queries (EMV and encryption off until written) and to
 * unit data, and the passenger's part on the forms the app draws: on a form with buttons the
 * passenger picks "Credit", then the first tip choice, then "Pay", "Yes" or "OK"; on the card-read
 * form the presented card (stubs.cards.Cards) is swiped, its track 2 with encryption on sent as
 * hex with the key serial number. Display-only forms, variables, files and resets are only
 * acknowledged.
 */
public final class RbaPinpad {
    static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, FS = 0x1C, GS = 0x1D;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame, wantLrc;
    /** The button texts of the next form, from its TBUTTONTEXT file update. */
    private final List<String> buttons = new ArrayList<>();
    /** Each button's key id, where the form gives one ("B" key "," text). */
    private final List<String> keys = new ArrayList<>();
    /** The configuration written ("group GS index" to value). */
    private final java.util.Map<String, String> config = new java.util.HashMap<>();
    private int transactions;
    /** What the pinpad showed and did, one line each, for the runner to print. */
    public final List<String> shown = new ArrayList<>();

    /** The bytes the pinpad answers to these bytes from the app. */
    public synchronized byte[] take(byte[] in, int off, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = off; i < off + len; i++) {
            byte b = in[i];
            if (wantLrc) {
                wantLrc = false;
                inFrame = false;
                byte[] f = frame.toByteArray();
                byte lrc = 0;
                for (int k = 1; k < f.length; k++)
                    lrc ^= f[k];
                if (lrc != b) {
                    out.write(0x15);
                    continue;
                }
                out.write(ACK);
                answer(new String(f, 1, f.length - 2, StandardCharsets.ISO_8859_1), out);
            } else if (inFrame) {
                frame.write(b);
                if (b == ETX)
                    wantLrc = true;
            } else if (b == STX) {
                inFrame = true;
                frame.reset();
                frame.write(b);
            }
        }
        return out.toByteArray();
    }

    /** The pinpad's answer to one frame "NN.data". */
    private void answer(String msg, ByteArrayOutputStream out) {
        String cmd = msg.length() >= 3 ? msg.substring(0, 3) : msg, data = msg.length() > 3 ? msg.substring(3) : "";
        switch (cmd) {
            case "60.": // configuration write: group GS index GS value
                config.put(data.substring(0, data.lastIndexOf(GS)), data.substring(data.lastIndexOf(GS) + 1));
                frame(out, "60.2");
                break;
            case "61.": // configuration read: id GS index -> "2" id GS index GS value (0: off)
                frame(out, "61.2" + data + (char) GS + config.getOrDefault(data, "0"));
                break;
            case "07.": // unit data: type, serial number, ..., OS, RBA version
                frame(out, "07.0" + (char) FS + "iPP320" + (char) FS + "80412345" + (char) FS + "" + (char) FS + ""
                        + (char) FS + "" + (char) FS + "" + (char) FS + "OS 12.0" + (char) FS + "1523");
                break;
            case "70.": // file update: the buttons of the next form
                buttons.clear();
                for (String part : data.split(String.valueOf((char) FS)))
                    if (part.startsWith("TBUTTONTEXT") && part.indexOf(',') > 0)
                        buttons.add(part.substring(part.indexOf(',') + 1));
                break;
            case "28.": // a display variable
                shown.add("shows " + (data.length() > 8 ? data.substring(8).trim() : data));
                break;
            case "24.": // a form: with buttons the passenger presses one
                for (String part : data.split(String.valueOf((char) FS)))
                    if (part.startsWith("T"))
                        shown.add("shows " + part.substring(1));
                    else if (part.startsWith("B") && part.indexOf(',') > 0) {
                        keys.add(part.substring(1, part.indexOf(',')));
                        buttons.add(part.substring(part.indexOf(',') + 1));
                    }
                if ((data.startsWith("FORM") || !keys.isEmpty()) && !buttons.isEmpty()) {
                    int pick = pick();
                    shown.add("passenger presses " + buttons.get(pick));
                    frame(out, "24.0" + (keys.isEmpty() ? String.format("%02d", 5 + pick) : keys.get(pick)));
                    buttons.clear();
                    keys.clear();
                }
                break;
            case "23.": // card read: the passenger swipes the card
                String pan = Cards.card();
                shown.add("passenger swipes ****" + pan.substring(pan.length() - 4));
                String track = ";" + pan + "=30121010000000000?";
                if (!"0".equals(config.getOrDefault("91" + (char) GS + "1", "0")))
                    track = String.format("%x", new java.math.BigInteger(1, track.getBytes(StandardCharsets.ISO_8859_1))) + (char) FS
                            + String.format("FFFF9876543210%06X", ++transactions);
                frame(out, "23.0M" + (char) FS + track);
                break;
            case "21.": // numeric entry: no tip
                frame(out, "21.0");
                break;
            default: // resets and the rest are only acknowledged
                break;
        }
    }

    /** The button the passenger presses: pay by credit, the first tip offered, go ahead. */
    private int pick() {
        for (String want : new String[] { "Credit", "Pay", "Yes", "OK" })
            if (buttons.contains(want))
                return buttons.indexOf(want);
        return 0;
    }

    private static void frame(ByteArrayOutputStream out, String msg) {
        byte[] m = (msg + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
        byte lrc = 0;
        for (byte b : m)
            lrc ^= b;
        out.write(STX);
        out.write(m, 0, m.length);
        out.write(lrc);
    }
}
