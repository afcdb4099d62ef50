// Stand-in for org.json's XML helper (org.json.XML), which Android's org.json does not include;
// the Maven org.json:json artifact would clash with the platform's org.json classes.
package org.json;

import java.util.Iterator;

/**
 * Writes Android org.json values as XML text, element by element: each key of a JSONObject
 * becomes an element, a JSONArray value repeats its key once per entry, the key "content" is
 * written as text, and an empty string gives an empty element. Text is XML-escaped.
 */
public class XML {

    private XML() {
    }

    /**
     * Converts a JSONObject, JSONArray or plain value to XML with no enclosing element. A top-level
     * array repeats &lt;array&gt; per entry; a bare value is written as a quoted string.
     */
    public static String toString(Object object) throws JSONException {
        return toString(object, null);
    }

    private static String toString(Object object, String tagName) throws JSONException {
        StringBuilder sb = new StringBuilder();
        if (object instanceof JSONObject) {
            JSONObject jo = (JSONObject) object;
            if (tagName != null)
                sb.append('<').append(tagName).append('>');
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jo.opt(key);
                if (value == null)
                    value = "";
                if ("content".equals(key)) {
                    if (value instanceof JSONArray) {
                        JSONArray ja = (JSONArray) value;
                        for (int i = 0; i < ja.length(); i++) {
                            if (i > 0)
                                sb.append('\n');
                            sb.append(escape(valueText(ja.opt(i))));
                        }
                    } else {
                        sb.append(escape(valueText(value)));
                    }
                } else if (value instanceof JSONArray) {
                    JSONArray ja = (JSONArray) value;
                    for (int i = 0; i < ja.length(); i++) {
                        Object item = ja.opt(i);
                        if (item instanceof JSONArray) {
                            // A nested array keeps its own level under one element of the key.
                            sb.append('<').append(key).append('>')
                              .append(toString(item, null))
                              .append("</").append(key).append('>');
                        } else {
                            sb.append(toString(item, key));
                        }
                    }
                } else if ("".equals(value)) {
                    sb.append('<').append(key).append("/>");
                } else {
                    sb.append(toString(value, key));
                }
            }
            if (tagName != null)
                sb.append("</").append(tagName).append('>');
            return sb.toString();
        }
        if (object instanceof JSONArray) {
            JSONArray ja = (JSONArray) object;
            for (int i = 0; i < ja.length(); i++)
                sb.append(toString(ja.opt(i), tagName == null ? "array" : tagName));
            return sb.toString();
        }
        String text = escape(valueText(object));
        if (tagName == null)
            return "\"" + text + "\"";
        if (text.length() == 0)
            return "<" + tagName + "/>";
        return "<" + tagName + ">" + text + "</" + tagName + ">";
    }

    /**
     * Text of a plain value as JSON would print it, without quotes; a missing value or
     * JSONObject.NULL is "null".
     */
    private static String valueText(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL)
            return "null";
        if (value instanceof Number)
            return JSONObject.numberToString((Number) value);
        return value.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
