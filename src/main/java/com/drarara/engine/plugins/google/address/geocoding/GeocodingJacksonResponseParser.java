/*
 * Turns a geocoding JSON reply into a GeocodingResponse tree through Jackson. parseJson reads the
 * whole text into an ObjectNode, then buildResponse walks it top-down: each element of results
 * goes through buildResult, which builds its geometry, boxes, locations, address components and
 * type lists. Optional fields are read with path, so a missing key gives Jackson's missing node,
 * which reads as an empty string or false rather than null. Geometry, viewport and bounds are read
 * with get and become null when absent. Only JSON syntax and IO errors are wrapped in
 * GeocodingResponseParsingException; other failures while building propagate unchanged.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.AddressComponent;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Box;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Geometry;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Location;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeocodingJacksonResponseParser implements GeocodingResponseParser {

    protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Built once in the constructor from the supplied factory and reused for every parse.
	 */
	private final ObjectMapper objectMapper;

	public GeocodingJacksonResponseParser(JsonFactory jsonFactory) {
		objectMapper = new ObjectMapper(jsonFactory);
	}

	@Override
	public GeocodingResponse parseJson(String json) {
		// A null input fails fast with a NullPointerException rather than a parsing exception.
		if (json == null) {
			throw new NullPointerException("null json");
		}
		try {
			ObjectNode responseObjectNode = objectMapper.readValue(json, ObjectNode.class);
			return buildResponse(responseObjectNode);
		} catch (JsonParseException e) {
			throw new GeocodingResponseParsingException(json, e);
		} catch (IOException e) {
			throw new GeocodingResponseParsingException(json, e);
		}
	}

	private GeocodingResponse buildResponse(ObjectNode responseObjectNode) {
		// status and error_message become empty strings when their keys are absent.
		String status = responseObjectNode.path("status").asText();
		String errorMessage = responseObjectNode.path("error_message").asText();
		List<Result> results = new ArrayList<GeocodingResponse.Result>();
		JsonNode resultsArrayNode = responseObjectNode.path("results");
		// A missing or non-array results node leaves the list empty. Each element is cast to
		// ObjectNode, so the array must hold objects.
		if (resultsArrayNode != null && resultsArrayNode.isArray()) {
			for (JsonNode resultJsonNode : resultsArrayNode) {
				Result result = buildResult((ObjectNode) resultJsonNode);
				results.add(result);
			}
		}
		return new GeocodingResponse(results, status, errorMessage);
	}

	private Result buildResult(ObjectNode resultJsonNode) {
		String formattedAddress = resultJsonNode.path("formatted_address").asText();
		// get rather than path, so a result with no geometry key gets a null Geometry, which
		// Result.quality later scores as 0.
		Geometry geometry = buildGeometry(resultJsonNode.get("geometry"));
		// path hands buildStringArray a missing node when types is absent, which becomes an empty
		// list; Result rejects a null list.
		List<String> resultTypes = buildStringArray(resultJsonNode.path("types"));
		boolean partialMatch = resultJsonNode.path("partial_match").asBoolean(false);
		String placeId = resultJsonNode.path("place_id").asText();

		List<AddressComponent> addressComponents = new ArrayList<GeocodingResponse.AddressComponent>();
		JsonNode addressComponentsNode = resultJsonNode.get("address_components");
		if (addressComponentsNode != null && addressComponentsNode.isArray()) {
			for (JsonNode addressComponentJsonNode : addressComponentsNode) {
				addressComponents.add(buildAddressComponent((ObjectNode) addressComponentJsonNode));
			}
		}

		return new Result(addressComponents, formattedAddress, geometry, resultTypes, partialMatch, placeId);
	}

	private AddressComponent buildAddressComponent(ObjectNode jsonNode) {
		return new AddressComponent(jsonNode.path("long_name").asText(), jsonNode.path("short_name").asText(),
				buildStringArray(jsonNode.get("types")));
	}

	private Geometry buildGeometry(JsonNode jsonNode) {
		if (jsonNode == null) {
			return null;
		}

		// Only location is mandatory: buildLocation throws when it is absent, while a missing
		// viewport or bounds leaves that box null.
		return new Geometry(jsonNode.path("location_type").asText(), buildLocation(jsonNode.get("location")),
				buildBox(jsonNode.get("viewport")), buildBox(jsonNode.get("bounds")));
	}

	private Location buildLocation(JsonNode jsonNode) {
		if (jsonNode == null) {
			// This RuntimeException is not wrapped by parseJson and reaches the caller as it is.
			throw new RuntimeException("Missing Location Value");
		}
		return new Location(jsonNode.get("lat").asDouble(), jsonNode.get("lng").asDouble());
	}

	private Box buildBox(JsonNode jsonNode) {
		if (jsonNode == null) {
			return null;
		}
		// Both corners are required, so a box without northeast or southwest fails in
		// buildLocation.
		return new Box(buildLocation(jsonNode.get("northeast")), buildLocation(jsonNode.get("southwest")));
	}

	/**
	 * A missing node gives an empty list silently, and a non-array node gives an empty list with a
	 * warning. Inside an array only textual entries are kept: ["route", 5] yields ["route"] and
	 * logs one warning.
	 */
	private List<String> buildStringArray(JsonNode node) {
		if (node.isMissingNode()) {
			return Collections.<String>emptyList();
		} else if (!node.isArray()) {
			logger.warn("Invalid array node {} using empty list", node);
			return Collections.<String>emptyList();
		} else {
			ArrayNode arrayNode = (ArrayNode) node;
			List<String> stringList = new ArrayList<String>(arrayNode.size());
			for (JsonNode value : arrayNode) {
				if (value.isTextual()) {
					stringList.add(value.asText());
				} else {
					logger.warn("Skipping non textual node {} in {} ", value, node);
				}
			}
			return stringList;
		}
	}

}
