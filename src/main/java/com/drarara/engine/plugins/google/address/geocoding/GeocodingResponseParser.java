/*
 * Contract for turning the raw geocoding JSON reply text into a GeocodingResponse.
 */
package com.drarara.engine.plugins.google.address.geocoding;

public interface GeocodingResponseParser {
    GeocodingResponse parseJson(String json);
}
