package com.map.gmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a geocoding JSON response into a list of maps with keys formatted_address, lat and lng.
 * All values are strings.
 */
public class GeocodeJSONParser {

    /** Receives a JSONObject and returns a list */
    public List<HashMap<String,String>> parse(JSONObject jObject) {

        // The response must contain a "results" array; if it does not, getPlaces receives an empty array.
        JSONArray jPlaces = new JSONArray();
        try {
            /** Retrieves all the elements in the 'results' array */
            jPlaces = jObject.getJSONArray("results");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        /** Invoking getPlaces with the array of json object
         * where each json object represent a place
         */
        return getPlaces(jPlaces);
    }

    private List<HashMap<String, String>> getPlaces(JSONArray jPlaces){
        int placesCount = jPlaces.length();
        List<HashMap<String, String>> placesList = new ArrayList<HashMap<String,String>>();
        HashMap<String, String> place = null;

        /** Taking each place, parses and adds to list object */
        for (int i = 0; i < placesCount; i++) {
            // An element that fails to parse is skipped, and the remaining elements are still
            // collected.
            try {
                /** Call getPlace with place JSON object to parse the place */
                place = getPlace((JSONObject) jPlaces.get(i));
                placesList.add(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return placesList;
    }

    /** Parsing the Place JSON object */
    private HashMap<String, String> getPlace(JSONObject jPlace) {
        // The map is filled only after all three values are read. If geometry or location is
        // missing, an empty map is returned and still added to the list.
        HashMap<String, String> place = new HashMap<String, String>();
        String  address_name = "-NA-";
        String latitude = "0";
        String longitude = "0";

        try {
            // Extracting formatted address of place
            if(!jPlace.isNull("formatted_address"))
                address_name = jPlace.getString("formatted_address");

            // Extracting Latitude
            latitude = jPlace.getJSONObject("geometry").getJSONObject("location")
                    .getString("lat");

            // Extracting Longitude
            longitude = jPlace.getJSONObject("geometry").getJSONObject("location")
                    .getString("lng");


            place.put("formatted_address", address_name);
            place.put("lat", latitude);
            place.put("lng", longitude);



        } catch (JSONException e) {
            e.printStackTrace();
        }
        return place;
    }
}
