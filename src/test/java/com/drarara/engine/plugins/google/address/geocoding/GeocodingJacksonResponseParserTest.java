/*
 * Checks the Jackson-backed parser on JSON written with single quotes, which parse() turns into
 * double quotes first. The cases cover a full OK answer with components, geometry, viewport and
 * bounds, an error answer with its message, malformed input, and the quality score that a result
 * derives from its location type and its boxes.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Box;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Result;
import com.fasterxml.jackson.core.JsonFactory;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GeocodingJacksonResponseParserTest {

	/**
	 * JUnit 4 makes a new test instance for each test method, so each test gets its own parser.
	 */
	private final GeocodingResponseParser parser = new GeocodingJacksonResponseParser(new JsonFactory());

	private GeocodingResponse parse(String singleQuotedJson) {
		// Every single quote is swapped, so no test text may hold an apostrophe; the addresses
		// used here have none.
		return parser.parseJson(singleQuotedJson.replace('\'', '"'));
	}

	private static String box(double north, double east, double south, double west) {
		// Builds the northeast/southwest object used for both viewport and bounds; for example,
		// box(51.6, -0.1, 51.4, -0.2) reads back as north 51.6, east -0.1, south 51.4 and west
		// -0.2.
		return "{'northeast':{'lat':" + north + ",'lng':" + east + "},'southwest':{'lat':" + south + ",'lng':" + west + "}}";
	}

	@Test
	public void okAnswerWithTwoResults() {
		GeocodingResponse response = parse("{'status':'OK','results':["
				+ "{'formatted_address':'10 Downing St, London SW1A 2AA, UK','place_id':'p1','types':['street_address'],"
				+ "'address_components':[{'long_name':'10','short_name':'10','types':['street_number']},"
				+ "{'long_name':'London','short_name':'London','types':['postal_town','political']},"
				+ "{'long_name':'England','short_name':'England','types':['administrative_area_level_1','political']},"
				+ "{'long_name':'United Kingdom','short_name':'GB','types':['country','political']}],"
				+ "'geometry':{'location':{'lat':51.5,'lng':-0.12},'location_type':'ROOFTOP',"
				+ "'viewport':" + box(51.6, -0.1, 51.4, -0.2) + ",'bounds':" + box(51.55, -0.11, 51.45, -0.13) + "}},"
				+ "{'formatted_address':'Downing St, London, UK','partial_match':true,'types':['route'],"
				+ "'geometry':{'location':{'lat':51.49,'lng':-0.13},'location_type':'GEOMETRIC_CENTER'}}]}");

		assertEquals(GeocodingResponse.STATUS_OK, response.getStatus());
		assertEquals(2, response.getResults().size());
		Result first = response.getResults().get(0);
		// assertSame checks identity, so here the best result is the first list element itself and
		// not a copy.
		assertSame(first, response.getBestResult());
		assertEquals("10 Downing St, London SW1A 2AA, UK", first.getFormattedAddress());
		assertEquals("p1", first.getPlaceId());
		assertEquals(Arrays.asList("street_address"), first.getAddressTypes());
		assertFalse(first.isPartialMatch());
		assertEquals("GB", first.getAddressComponent(GeocodingResponse.COMP_COUNTRY).getShortName());
		// Three components carry the political type, kept in answer order (London, England, United
		// Kingdom), which is why index 1 is England.
		List<GeocodingResponse.AddressComponent> political = first.getAddressComponents("political");
		assertEquals(3, political.size());
		assertEquals("England", political.get(1).getLongName());
		// A type that no component carries gives null rather than an exception.
		assertEquals(null, first.getAddressComponent(GeocodingResponse.COMP_POSTAL_CODE));
		// A delta of 0 works because the parsed doubles come from the same decimal literals as the
		// expected values.
		assertEquals(51.5, first.getGeometry().getLocation().getLat(), 0);
		assertEquals(-0.12, first.getGeometry().getLocation().getLng(), 0);
		Box viewPort = first.getGeometry().getViewPort();
		assertEquals(51.6, viewPort.getNorth(), 0);
		assertEquals(-0.2, viewPort.getWest(), 0);
		// Bounds are read apart from the viewport: south 51.45 and east -0.11 come from the second
		// box, not from the first.
		assertEquals(51.45, first.getGeometry().getBounds().getSouth(), 0);
		assertEquals(-0.11, first.getGeometry().getBounds().getEast(), 0);

		Result second = response.getResults().get(1);
		assertTrue(second.isPartialMatch());
		assertEquals("GEOMETRIC_CENTER", second.getGeometry().getLocationType());
		// The second result has neither bounds nor viewport, so the fallback gives null.
		assertEquals(null, second.getGeometry().getBoundsOrViewPort());
	}

	@Test
	public void errorAnswerGivesItsMessage() {
		GeocodingResponse response = parse(
				"{'status':'REQUEST_DENIED','results':[],'error_message':'The provided API key is invalid.'}");
		assertEquals(GeocodingResponse.STATUS_REQUEST_DENIED, response.getStatus());
		assertEquals("The provided API key is invalid.", response.getErrorMessage());
		assertTrue(response.getResults().isEmpty());
		// With no results, getBestResult gives null instead of throwing.
		assertEquals(null, response.getBestResult());
	}

	@Test
	public void malformedJsonThrowsWithTheJson() {
		String json = "{\"status\":";
		try {
			parser.parseJson(json);
			fail("malformed json must throw");
		} catch (GeocodingResponseParsingException e) {
			// The exception keeps the exact input text, so a caller can report what failed to
			// parse.
			assertEquals(json, e.getJson());
		}
	}

	@Test
	public void qualityFromLocationTypeThenBoundsThenViewport() {
		// 0.0027 degrees of latitude is about 300 m, 0.01 about 1100 m
		List<Result> results = parse("{'status':'OK','results':["
				+ "{'geometry':{'location':{'lat':48,'lng':2},'location_type':'ROOFTOP','viewport':" + box(48.01, 2, 48, 2) + "}},"
				+ "{'geometry':{'location':{'lat':48,'lng':2},'location_type':'APPROXIMATE',"
				+ "'viewport':" + box(48.01, 2, 48, 2) + ",'bounds':" + box(48.0027, 2, 48, 2) + "}},"
				+ "{'geometry':{'location':{'lat':48,'lng':2},'location_type':'APPROXIMATE','viewport':" + box(48.01, 2, 48, 2) + "}},"
				+ "{'formatted_address':'no geometry'}]}").getResults();
		// ROOFTOP scores 100 even though this result has only a viewport about 1100 m tall.
		assertEquals(100, results.get(0).quality());
		// This APPROXIMATE result has both boxes and scores 70, which comes from its bounds of
		// about 300 m and not from its larger viewport.
		assertEquals(70, results.get(1).quality());
		// APPROXIMATE with only the 1100 m viewport scores 0.
		assertEquals(0, results.get(2).quality());
		// A result with no geometry at all also scores 0.
		assertEquals(0, results.get(3).quality());
	}

}
