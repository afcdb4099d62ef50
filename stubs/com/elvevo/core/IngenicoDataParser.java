// Stand-in for the Core payment SDK class com.elvevo.core.IngenicoDataParser (SDK not served by any registry).
package com.elvevo.core;

import com.elvevo.core.common.contracts.TerminalConnector;

import java.util.HashMap;

/**
 * Turns pinpad card-read and EMV replies into sale data. Card reads are FS (0x1C) separated:
 * DUKPT "encrypted track 2 FS KSN", OnGuard "track 2 [FS track 1]".
 */
class IngenicoDataParser {
    private static final String FS = "\u001C";

    private final TerminalConnector terminal;
    private final IngenicoHelper helper;
    private final Ingenico plugin;

    IngenicoDataParser(TerminalConnector terminal, IngenicoHelper helper, Ingenico plugin) {
        this.terminal = terminal;
        this.helper = helper;
        this.plugin = plugin;
    }

    HashMap<String, String> parseDUKPTData(String data) {
        String[] f = data.split(FS, -1);
        HashMap<String, String> r = new HashMap<>();
        r.put("track2", f[0]);
        r.put("KSN", f.length > 1 ? f[1] : "");
        return r;
    }

    /**
     * Track 2 "PAN=YYMM..." gives firstSix and expiryDate; track 1 "%B PAN^NAME^..." the name.
     */
    HashMap<String, String> parseOnGuardData(String data, String cardSource) {
        String[] f = data.split(FS, -1);
        HashMap<String, String> r = new HashMap<>();
        String track2 = f[0].replace(";", "").replace("?", "");
        r.put("track2", track2);
        r.put("track2Plain", track2);
        r.put("KSN", "");
        int sep = Math.max(track2.indexOf('='), track2.indexOf('D'));
        r.put("firstSix", track2.length() >= 6 ? track2.substring(0, 6) : track2);
        r.put("expiryDate", sep >= 0 && track2.length() >= sep + 5 ? track2.substring(sep + 1, sep + 5) : "");
        String[] t1 = f.length > 1 ? f[1].split("\\^") : new String[0];
        r.put("name", t1.length > 1 ? t1[1].trim() : "");
        return r;
    }

    /**
     * Contactless when the card's form-factor tag (9F6E) came with the preparation response.
     */
    void parseEmvTagsPreparationResponse(HashMap<String, String> tags, boolean[] contactless) {
        contactless[0] = tags.containsKey("9F6E");
    }

    /**
     * tlv with the amount authorised (9F02, 12 digits in minor units) added; doSignature tells
     * whether the sale asks for a signature.
     */
    String parseEmvTagsAuthRequest(boolean[] doSignature, String tlv, CoreSale sale, CoreUnreferencedRefund refund) {
        CoreSale s = sale != null ? sale : refund;
        doSignature[0] = s != null && s.isSignatureRequired();
        if (s == null || s.getAmount() == null) return tlv;
        long minor = s.getAmount().movePointRight(2).longValue();
        return CoreUtil.appendTLV(tlv, "9F02", String.format("%012d", minor));
    }

    void parseEmvTagsAuthConfirmation(CoreSaleResponse response, Ingenico.TransactionFlow flow, boolean[] cardRemoved,
                                      boolean[] fallback, CoreSale sale, CoreRefundResponse refundResponse) {
        cardRemoved[0] = helper.iSCardRemoved();
        fallback[0] = false;
    }
}
