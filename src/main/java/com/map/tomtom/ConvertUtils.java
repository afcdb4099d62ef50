/*
 * Builds display strings from string resources: a "0" fallback for empty text, a
 * latitude/longitude label, and an address assembled from the JSON object that an Address holds.
 * The address path reads a fixed sequence of keys through appendAttribute. It writes each
 * non-empty value plus a separator into the caller's StringBuilder, then trims the trailing
 * separator before the closing text. All fixed wording comes from R.string resources, so the
 * Resources passed in must provide every string used here.
 */
package com.map.tomtom;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.obsatro.navapp.Address;

import mkc.drivelinq.R;

import org.json.JSONObject;

public class ConvertUtils
{
    /**
     * Log tag for the verbose trace written at the start of appendAddressToStringBuilder.
     */
    private static final String TAG = "ConvertUtils";

    // Attribute names of Address members in JSON object
    private static final String ATTR_ADR_APARTMENT_NAME = "apartment_name";
    private static final String ATTR_ADR_BUILDING_NAME = "building_name";
    private static final String ATTR_ADR_HOUSE_NUMBER = "house_number";
    private static final String ATTR_ADR_STREET = "street";
    private static final String ATTR_ADR_CITY = "city";
    private static final String ATTR_ADR_PROVINCE = "province";
    private static final String ATTR_ADR_STATE = "state";
    private static final String ATTR_ADR_STATE_CODE ="state_code";
    private static final String ATTR_ADR_COUNTY = "county";
    private static final String ATTR_ADR_DISTRICT = "district";
    private static final String ATTR_ADR_LOCALITY = "locality";
    private static final String ATTR_ADR_COUNTRY = "country";
    private static final String ATTR_ADR_COUNTRY_CODE = "country_code";
    private static final String ATTR_ADR_POSTAL_CODE = "postal_code";

    /**
     * Returns "0" only for null or zero-length input; any other value, including whitespace such
     * as " ", comes back as the same reference because only the length is tested.
     */
    public static String convertEmptyStringToZero(final String org)
    {
        return org == null || org.length() == 0 ? "0" : org;
    }

    /**
     * Each coordinate is wrapped by its own start resource and the shared format_adr_end resource.
     * The doubles go through StringBuilder.append(double), so they print as Double.toString does:
     * 52.373084 prints in full, while magnitudes below 0.001 print in exponent form such as
     * 1.0E-4.
     */
    public static String createLatLonString (final Resources resources, double lat, double lon)
    {
        StringBuilder latLangString = new StringBuilder();

        latLangString.append(resources.getString(R.string.format_lat_start));
        latLangString.append(lat);
        latLangString.append(resources.getString(R.string.format_adr_end));

        latLangString.append(resources.getString(R.string.format_lon_start));
        latLangString.append(lon);
        latLangString.append(resources.getString(R.string.format_adr_end));

        return latLangString.toString();
    }

    /**
     * Appends address data held in a given Address object to a given StringBuilder
     * for later display to the user.
     * Each non-empty attribute is appended followed by a comma separator, in this order:
     * - Apartment_name
     * - Building_name
     * - House_number
     * - Street
     * - City
     * - Province
     * - State
     * - State_code
     * - County
     * - District
     * - Locality
     * - Postal_code
     * - Country
     * - Country_code
     *
     * @param resources Android resources used for the formatting strings.
     * @param buffer StringBuilder object where data shall be appended.
     * @param address Address object containing data to be appended.
     */
    public static void appendAddressToStringBuilder(final Resources resources, final StringBuilder buffer, final Address address)
    {
        // A null address logs as "null" and then takes the error branch below.
        Log.v(TAG, "appendAddressToStringBuilder[" + address + "]");
        // The opening text is written before the address is checked, so the output always starts
        // and ends with resource text, even when no address is found.
        buffer.append(resources.getString(R.string.format_address_start));

        // A null Address and an Address whose getAddress() yields null both lead to the same error
        // text.
        JSONObject addressObject = (address != null ? address.getAddress() : null);
        if (addressObject != null)
        {
            // The order of these calls fixes the display order, so reordering them changes what
            // the user reads.
            appendAttribute(resources, ATTR_ADR_APARTMENT_NAME, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_BUILDING_NAME, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_HOUSE_NUMBER, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_STREET, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_CITY, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_PROVINCE, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_STATE, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_STATE_CODE, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_COUNTY, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_DISTRICT, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_LOCALITY, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_POSTAL_CODE, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_COUNTRY, addressObject, buffer);
            appendAttribute(resources, ATTR_ADR_COUNTRY_CODE, addressObject, buffer);

            // Remove last comma from the string.
            int bufferLength = buffer.length();
            // Assumes the separator is exactly two characters long. For example, if the resource
            // were ", ", then "12, Main St, " becomes "12, Main St". If no attribute was appended,
            // the last two characters belong to the opening text and are removed only if they
            // equal the separator.
            int separatorStart = bufferLength - 2;
            if (buffer.substring(separatorStart, bufferLength).equals(resources.getString(R.string.format_comma_separator)))
            {
                buffer.delete(separatorStart, bufferLength);
            }
        }
        else
        {
            // The error text takes the place of the attribute list but is still followed by the
            // same closing text.
            buffer.append(resources.getString(R.string.format_no_adress_found_error));
        }
        buffer.append(resources.getString(R.string.format_adr_end));
    }

    /**
     * optString yields an empty string for a missing key, which TextUtils.isEmpty then skips, so
     * absent attributes add neither text nor a separator.
     */
    private static void appendAttribute(final Resources resources, final String attributeName, final JSONObject addressObject, final StringBuilder buffer)
    {
        String attributeValue = addressObject.optString(attributeName);
        if (!TextUtils.isEmpty(attributeValue))
        {
            buffer.append(attributeValue);
            buffer.append(resources.getString(R.string.format_comma_separator));
        }
    }
}
