package com.mk.activities;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Renders data as a square barcode bitmap, black on white, dimension pixels a side.
 * type says what the data is: "TEXT_TYPE" is encoded as given, "EMAIL_TYPE", "PHONE_TYPE" and
 * "SMS_TYPE" get the mailto:, tel: and sms: scheme in front. format is a BarcodeFormat name such
 * as "QR_CODE".
 */
public class QRCodeEncoder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    /**
     * bundle carries the fields of structured types (contact, location); the types handled here
     * need none, so it may be null.
     */
    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.dimension = dimension;
        this.format = (format != null) ? BarcodeFormat.valueOf(format) : BarcodeFormat.QR_CODE;
        if (data == null) {
            contents = null;
        } else if ("EMAIL_TYPE".equals(type)) {
            contents = "mailto:" + data.trim();
        } else if ("PHONE_TYPE".equals(type)) {
            contents = "tel:" + data.trim();
        } else if ("SMS_TYPE".equals(type)) {
            contents = "sms:" + data.trim();
        } else {
            contents = data;
        }
    }

    /**
     * Empty or missing data throws WriterException, as the writer does for data too long for the
     * format.
     */
    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null || contents.length() == 0) {
            throw new WriterException("No contents to encode");
        }
        Map<EncodeHintType, Object> hints = null;
        if (!isLatin1(contents)) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            throw new WriterException(e);
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * The writers' default character set is ISO-8859-1; anything outside it needs UTF-8.
     */
    private static boolean isLatin1(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                return false;
            }
        }
        return true;
    }
}
