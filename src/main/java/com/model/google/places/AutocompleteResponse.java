package com.model.google.places;

/**
 * The Places autocomplete answer of Google's web service, as GoogleApiService returns it. gson fills it from the
 * JSON reply; the app reads none of its fields.
 */
public class AutocompleteResponse {
}
