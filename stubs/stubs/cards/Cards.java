// Stands in for the card a passenger presents and the card host behind every payment stand-in
// (the pinpad SDKs, the card readers and the CMT host): one rule for approval, one card.
package stubs.cards;

/**
 * The card host's rule: an amount whose cents are the decline cents (13 unless
 * -Dstubs.declineCents says otherwise: 3.13, 10.13...) is declined, and so is a card of the
 * declined BIN 400000; everything else is approved. A pinpad reads the card -Dstubs.card (a test
 * Visa by default); above -Dstubs.signatureAbove minor units (50.00) its cardholder check is a
 * signature.
 */
public final class Cards {
    public static final String DECLINED_BIN = "400000";

    private Cards() {
    }

    /** The card presented to a pinpad or reader. */
    public static String card() {
        return System.getProperty("stubs.card", "4761739001010010");
    }

    /** Whether the host approves amount (minor units) on the card pan (null: the presented card). */
    public static boolean approves(long amount, String pan) {
        if (pan == null)
            pan = card();
        return amount > 0 && amount % 100 != Integer.getInteger("stubs.declineCents", 13) && !pan.startsWith(DECLINED_BIN);
    }

    /** Whether the card's holder signs for amount rather than entering a PIN. */
    public static boolean signature(long amount) {
        return amount > Integer.getInteger("stubs.signatureAbove", 5000);
    }

    /** An approval code computed from what was authorised. */
    public static String authCode(long amount, String pan, String reference) {
        return String.format("%06d", Math.abs((amount + "|" + pan + "|" + reference).hashCode()) % 1000000);
    }

    /** The pan with all but its last four digits masked. */
    public static String mask(String pan) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pan.length(); i++)
            sb.append(i < pan.length() - 4 ? '*' : pan.charAt(i));
        return sb.toString();
    }

    /** The card scheme of a pan by its first digits. */
    public static String scheme(String pan) {
        if (pan.startsWith("34") || pan.startsWith("37"))
            return "Amex";
        if (pan.startsWith("5") || pan.startsWith("2"))
            return "Mastercard";
        if (pan.startsWith("6"))
            return "Discover";
        return "Visa";
    }

    /** The pan of a track 2 (";pan=YYMM...?"), or "" without one. */
    public static String panOfTrack2(String track2) {
        if (track2 == null)
            return "";
        String t = track2.startsWith(";") ? track2.substring(1) : track2;
        int eq = t.indexOf('=');
        return eq > 0 ? t.substring(0, eq) : "";
    }
}
