/*
 * Unchecked failure raised when a geocoding JSON reply cannot be parsed, keeping the offending
 * text available through getJson.
 */
package com.drarara.engine.plugins.google.address.geocoding;

public class GeocodingResponseParsingException extends RuntimeException {

	private final String json;

	public GeocodingResponseParsingException(String json, Exception cause) {
		super("Error build Geocoding Response object from the following json:" + json, cause);
		this.json = json;
	}

	public String getJson() {
		return json;
	}

}
