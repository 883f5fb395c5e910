// Geocodes each command-line argument and prints what the service answered (see README.md):
//   java -Dmdm.google.geocoding.hostUrl=http://localhost:PORT -cp "target/classes:$(cat target/classpath.txt)" \
//       example/GeocodeAddresses.java ADDRESS...
// Optional system properties: clientId (an API key, or a client id with privateKey), privateKey, language.

import com.drarara.engine.plugins.google.address.RequestThrottlerSingleton;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingJacksonResponseParser;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.AddressComponent;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Location;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Result;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingService;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingUrlBuilder;
import com.fasterxml.jackson.core.JsonFactory;

public class GeocodeAddresses {

	public static void main(String[] args) {
		GeocodingUrlBuilder urlBuilder = new GeocodingUrlBuilder();
		// Both properties are null when they are not given on the command line, and they are
		// passed to the builder as they are.
		urlBuilder.setClientId(System.getProperty("clientId"));
		urlBuilder.setPrivateKey(System.getProperty("privateKey"));
		GeocodingService service = new GeocodingService(new GeocodingJacksonResponseParser(new JsonFactory()), urlBuilder);
		service.setThrottler(RequestThrottlerSingleton.instance());
		try {
			for (String address : args) {
				// The language property is read again for each address; when it is unset it is
				// null, which the service accepts, as its test calls geoCode("Paris", null).
				GeocodingResponse response = service.geoCode(address, System.getProperty("language"));
				// String concatenation prints a missing error message as the text null, so an OK
				// answer can end its status line that way.
				System.out.println(address + ": " + response.getStatus() + " " + response.getErrorMessage());
				// An error answer parses to an empty result list, so for such an answer only the
				// status line is printed.
				for (Result result : response.getResults()) {
					Location location = result.getGeometry().getLocation();
					// getAddressComponent gives null when no component carries the type, which is
					// why the country falls back to "?".
					AddressComponent country = result.getAddressComponent(GeocodingResponse.COMP_COUNTRY);
					System.out.println("  " + result.getFormattedAddress() + " (" + location.getLat() + ", "
							+ location.getLng() + ") " + result.getGeometry().getLocationType() + ", quality "
							+ result.quality() + ", country " + (country == null ? "?" : country.getShortName()));
				}
			}
		} finally {
			// The finally block closes the service even when geoCode throws, for example on the
			// HTTP 400 answer that the service test shows.
			service.close();
		}
	}

}
