package com.model.google.places;

/**
 * The Place details answer of Google's web service, as GoogleApiService returns it. gson fills it from the
 * JSON reply; the app reads none of its fields.
 */
public class DetailsResponse {
}
