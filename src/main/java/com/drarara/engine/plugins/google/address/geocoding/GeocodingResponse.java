/*
 * Value model for a geocoding reply: a status string, an error message and a list of Result
 * entries. Each Result holds address components, type tags and a Geometry made of a point plus
 * optional viewport and bounds boxes. Besides plain accessors, Result finds components by type tag
 * and derives a 0 to 100 quality score from the geometry. A ROOFTOP location type scores 100;
 * otherwise the diagonal length of the bounds box, or of the viewport when bounds is absent, is
 * turned into a score. GeocodingService compares the status constants against the parsed status to
 * decide on retries.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import com.drarara.commons.util.lang.Assert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeocodingResponse {

	/**
	 * Values as they appear in the reply's status field.
	 */
	public static final String STATUS_UNKNOWN_ERROR = "UNKNOWN_ERROR";
	public static final String STATUS_OK = "OK";
	public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
	public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
	public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
	public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";

	/**
	 * Type tags usable with Result.getAddressComponent and getAddressComponents.
	 */
	public static final String COMP_ROUTE = "route";
	public static final String COMP_COUNTRY = "country";
	public static final String COMP_POSTAL_CODE = "postal_code";

	/**
	 * Shared reply that GeocodingService returns for blank addresses without any remote call. Its
	 * list is the immutable empty list from Collections.
	 */
	public static final GeocodingResponse ZERO_RESULTS_RESPONSE = new GeocodingResponse(Collections.<Result>emptyList(),
			STATUS_ZERO_RESULTS, "");

	/**
	 * Rectangle given by its north-east and south-west corners; the four side getters read
	 * latitude or longitude from those corners.
	 */
	public static final class Box {

		private final Location northEast;
		private final Location southWest;

		public Box(Location northEast, Location southWest) {
			this.northEast = northEast;
			this.southWest = southWest;
		}

		public Location getNorthEast() {
			return northEast;
		}

		public Location getSouthWest() {
			return southWest;
		}

		public double getNorth() {
			return northEast.getLat();
		}

		public double getSouth() {
			return southWest.getLat();
		}

		public double getEast() {
			return northEast.getLng();
		}

		public double getWest() {
			return southWest.getLng();
		}

		/**
		 * returns an approximate distance in meters.
		 *
		 * @return an approximate distance in meters.
		 */
		public double computeDistance() {
			// Haversine distance between the two corners, that is the diagonal of the box, using a
			// 6371 km earth radius. Example: corners (1, 0) and (0, 0) give dLat of about 0.01745
			// rad, a of about 7.6e-5 and c of about 0.01745, so about 111.2 km, returned as about
			// 111195 m.
			int earthRadius = 6371; // Radius of the earth
			double dLat = Math.toRadians(getNorth() - getSouth());
			double dLon = Math.toRadians(getEast() - getWest());
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
					+ Math.cos(Math.toRadians(getSouth())) * Math.cos(Math.toRadians(getNorth()))
							* Math.sin(dLon / 2) * Math.sin(dLon / 2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			double d = earthRadius * c; // distance in km
			return d * 1000; // distance in meters
		}

	}

	public static final class Location {

		private final double lat;
		private final double lng;

		public Location(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}

	}

	/**
	 * Point location plus optional viewport and bounds boxes; either box is null when the parser
	 * found no such key.
	 */
	public static final class Geometry {

		private final String locationType;
		private final Location location;
		private final Box viewPort;
		private final Box bounds;

		public Geometry(String locationType, Location location, Box viewPort, Box bounds) {
			this.locationType = locationType;
			this.location = location;
			this.viewPort = viewPort;
			this.bounds = bounds;
		}

		public String getLocationType() {
			return locationType;
		}

		public Location getLocation() {
			return location;
		}

		public Box getViewPort() {
			return viewPort;
		}

		public Box getBounds() {
			return bounds;
		}

		/**
		 * Prefers bounds and falls back to viewport, so it returns null only when both are null.
		 */
		public Box getBoundsOrViewPort() {
			if (bounds != null) {
				return bounds;
			} else {
				return viewPort;
			}
		}

	}

	public static final class AddressComponent {

		private final String longName;
		private final String shortName;
		private final List<String> types;

		public AddressComponent(String longName, String shortName, List<String> types) {
			this.longName = longName;
			this.shortName = shortName;
			this.types = types;
		}

		public String getLongName() {
			return longName;
		}

		public String getShortName() {
			return shortName;
		}

		public List<String> getTypes() {
			return types;
		}

	}

	/**
	 * Every field is set in the constructor except quality, which stays null until quality() first
	 * runs and then holds the cached score.
	 */
	public static final class Result {

		private final List<String> addressTypes;
		private final List<AddressComponent> addressComponents;
		private String formattedAddress;
		private Geometry geometry;
		private boolean partialMatch;
		private Integer quality;
		private String placeId;

		public Result(List<AddressComponent> addressComponents, String formattedAddress, Geometry geometry,
				List<String> resultTypes, boolean partialMatch, String placeId) {
			// Component and type lists must be non-null; the parser passes empty lists when the
			// JSON has none.
			this.addressComponents = Assert.assertArgumentNotNull(addressComponents);
			this.formattedAddress = formattedAddress;
			this.geometry = geometry;
			this.addressTypes = Assert.assertArgumentNotNull(resultTypes);
			this.partialMatch = partialMatch;
			this.placeId = placeId;
		}

		public List<String> getAddressTypes() {
			return addressTypes;
		}

		public String getFormattedAddress() {
			return formattedAddress;
		}

		public Geometry getGeometry() {
			return geometry;
		}

		public boolean isPartialMatch() {
			return partialMatch;
		}

		public String getPlaceId() {
			return placeId;
		}

		/**
		 * Linear scan that returns the first component whose types contain the tag, or null when
		 * none does.
		 */
		public AddressComponent getAddressComponent(String type) {
			for (AddressComponent comp : addressComponents) {
				if (comp.getTypes().contains(type)) {
					return comp;
				}
			}
			return null;
		}

		/** Looks up based on a single tag */
		public List<AddressComponent> getAddressComponents(String type) {
			// Unlike getAddressComponent, collects every match into a new list, which is empty
			// when nothing matches.
			List<AddressComponent> result = new ArrayList<>();
			for (AddressComponent comp : addressComponents) {
				if (comp.getTypes().contains(type)) {
					result.add(comp);
				}
			}
			return result;
		}

		public List<AddressComponent> getAddressComponents() {
			return addressComponents;
		}

		/**
		 * A quality estimation of this address, between 0 and 100 (100 best
		 * quality) Used ROOFTOP for best quality, then distance between NE and
		 * SW bounding box is used to 'derate' the quality: 0m = 100%, 100m:
		 * 90%, 200m: 80%, ..., 1000m: 0%
		 *
		 * @return an integer between 0 and 100
		 */
		public int quality() {
			// Computed on the first call and stored in the Integer field, where null marks "not
			// yet computed".
			if (this.quality == null) {
				this.quality = computeQuality();
			}
			return this.quality;
		}

		/**
		 * No geometry scores 0 and ROOFTOP scores 100 whatever the boxes. Otherwise the box from
		 * getBoundsOrViewPort is measured, and a geometry with neither box scores 0.
		 */
		private int computeQuality() {
			Geometry geom = getGeometry();
			if (geom == null) {
				return 0;
			}
			String locationType = geom.getLocationType();
			if ("ROOFTOP".equals(locationType)) {
				return 100; // Inconditionnal best
			} else {
				Box box = geom.getBoundsOrViewPort();
				if (box != null) {
					return qualityFromDistance(box.computeDistance());
				} else {
					return 0;
				}
			}
		}

		/**
		 * Linear scale of 10 m per point, rounded: 0 m gives 100, 250 m gives 75 and 1000 m gives
		 * 0. Distances above 1000 m return 0 before the formula could go negative.
		 */
		private int qualityFromDistance(double distance_meters) {
			if (distance_meters > 1000) {
				return 0;
			} else {
				return (int) Math.round((1000 - distance_meters) / 10);
			}
		}
	}

	/**
	 * Stored as given: the parser supplies an ArrayList, while ZERO_RESULTS_RESPONSE uses an
	 * immutable empty list.
	 */
	private final List<Result> results;
	private final String status;
	private final String errorMessage;

	public GeocodingResponse(List<Result> results, String status, String errorMessage) {
		this.results = results;
		this.status = status;
		this.errorMessage = errorMessage;
	}

	/**
	 * The item Results
	 *
	 * @return the list of results
	 */
	public List<Result> getResults() {
		return results;
	}

	/**
	 * GeocodingService status
	 *
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * GeocodingService error message
	 *
	 * @return the error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Convenience methods that returns the first item from {@link #getResults()
	 * results} or {@code null} if there's no results.
	 *
	 * @return the best result of the geocoding operation if any.
	 */
	public Result getBestResult() {
		// Uses the order of the reply, so the first entry counts as best; results must be
		// non-null.
		if (results.size() > 0) {
			return results.get(0);
		} else {
			return null;
		}
	}

}
