// Stands in for the cards a passenger swipes through the ZCS01 card reader (the readers of the com.symevan SDK stand-in).
package stubs.cards;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The readers with an open link hear each card swiped, as its magnetic head reads it: track 1,
 * track 2, both (magAll), the number (magPan) and the expiry (magExp).
 */
public final class Swipes {
    private static final List<Consumer<Map<String, String>>> readers = new CopyOnWriteArrayList<>();

    private Swipes() {
    }

    public static void link(Consumer<Map<String, String>> reader) {
        readers.add(reader);
    }

    public static void unlink(Consumer<Map<String, String>> reader) {
        readers.remove(reader);
    }

    /**
     * A card swiped through every linked reader: pan, expiry YYMM and holder name make its tracks.
     */
    public static void swipe(String pan, String expiry, String name) {
        Map<String, String> card = new HashMap<>();
        card.put("track1", "%B" + pan + "^" + name + "^" + expiry + "1010000000000000?");
        card.put("track2", ";" + pan + "=" + expiry + "1010000000000?");
        card.put("magAll", card.get("track1") + card.get("track2"));
        card.put("magPan", pan);
        card.put("magExp", expiry);
        for (Consumer<Map<String, String>> r : readers) r.accept(card);
    }
}
