// Stand-in for the Core payment SDK class com.elvevo.core.CoreUtil (SDK not served by any registry).
package com.elvevo.core;

import com.elvevo.core.common.enums.Currency;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the device plugins: hex and TLV handling, card scheme by BIN, tips, and turning a
 * plain sale into the sale kind the card read produced.
 */
public class CoreUtil {

    /**
     * BER-TLV parser for hex strings.
     */
    public static class TLVParser {
        public static class TLV {
            public String tag;
            public String value;
        }

        public static List<TLV> parse(String hex) {
            List<TLV> list = new ArrayList<>();
            int i = 0;
            while (hex != null && i + 4 <= hex.length()) {
                int start = i;
                int b = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if ((b & 0x1F) == 0x1F) {
                    do {
                        b = Integer.parseInt(hex.substring(i, i + 2), 16);
                        i += 2;
                    } while ((b & 0x80) != 0);
                }
                TLV tlv = new TLV();
                tlv.tag = hex.substring(start, i).toUpperCase();
                int len = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if ((len & 0x80) != 0) {
                    int n = len & 0x7F;
                    len = Integer.parseInt(hex.substring(i, i + 2 * n), 16);
                    i += 2 * n;
                }
                tlv.value = hex.substring(i, Math.min(hex.length(), i + 2 * len));
                i += 2 * len;
                list.add(tlv);
            }
            return list;
        }
    }

    /**
     * tlv followed by tag, the value's length in bytes and value; an empty value adds nothing.
     */
    public static String appendTLV(String tlv, String tag, String value) {
        if (value == null || value.isEmpty()) return tlv;
        int len = value.length() / 2;
        String l = len < 0x80 ? String.format("%02X", len) : len < 0x100 ? String.format("81%02X", len) : String.format("82%04X", len);
        return tlv + tag + l + value;
    }

    public static String convertAsciiToHex(String ascii) {
        StringBuilder sb = new StringBuilder();
        for (byte b : ascii.getBytes(StandardCharsets.ISO_8859_1)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public static String fromHexString(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(out, StandardCharsets.ISO_8859_1);
    }

    /**
     * Card scheme from the leading digits of the card number (IIN ranges).
     */
    public static String cardTypeBasedOnBin(String bin) {
        if (bin == null || bin.length() < 4 || !bin.matches("[0-9]+")) return "Unknown";
        int two = Integer.parseInt(bin.substring(0, 2));
        int three = Integer.parseInt(bin.substring(0, 3));
        int four = Integer.parseInt(bin.substring(0, 4));
        if (bin.startsWith("4")) return "Visa";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MasterCard";
        if (two == 34 || two == 37) return "American Express";
        if (four == 6011 || two == 65 || (three >= 644 && three <= 649)) return "Discover";
        if (two == 36 || two == 38 || (three >= 300 && three <= 305)) return "Diners Club";
        if (four >= 3528 && four <= 3589) return "JCB";
        return "Unknown";
    }

    /**
     * The tip amount: a PERCENTAGE tip is that share of amount rounded to the currency's minor
     * unit; any other tip type already is an amount.
     */
    public static double calcTip(BigDecimal amount, BigDecimal value, String tipType, Currency currency) {
        if (!"PERCENTAGE".equals(tipType)) return value.doubleValue();
        int scale = currency != null ? currency.getExponent() : 2;
        return value.multiply(amount).divide(new BigDecimal(100), scale, RoundingMode.HALF_EVEN).doubleValue();
    }

    public static CoreSale retrieveEmvFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleEmv ? sale : copy(sale, new CoreSaleEmv());
    }

    public static CoreSale retrieveKeyedFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleKeyed ? sale : copy(sale, new CoreSaleKeyed());
    }

    public static CoreSale retrieveTrackFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleTrack ? sale : copy(sale, new CoreSaleTrack());
    }

    public static CoreSale retrieveTrackContactlessFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleTrackContactless ? sale : copy(sale, new CoreSaleTrackContactless());
    }

    /**
     * Copies every CoreSale field of from into to.
     */
    private static CoreSale copy(CoreSale from, CoreSale to) {
        for (Field f : CoreSale.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                f.set(to, f.get(from));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return to;
    }
}
