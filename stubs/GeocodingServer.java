// Stand-in for Google's Geocoding web service, which no machine here reaches: it serves
// GET /maps/api/geocode/json on localhost from the small gazetteer stubs/places.json,
// answering in the API's JSON form. It does not check key, client, signature or channel.
// Run it from the project root (see README.md):
//   java -cp "$(cat target/classpath.txt)" stubs/GeocodingServer.java PORT [MAX_REQUESTS_PER_SECOND]

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class GeocodingServer {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern LANGUAGE = Pattern.compile("[A-Za-z]{2,3}(-[A-Za-z0-9]+)*");
	private static final Pattern WORD_SEPARATOR = Pattern.compile("[^\\p{L}\\p{N}]+");

	private final JsonNode places;
	/** 0: no limit */
	private final int maxRequestsPerSecond;
	private final Deque<Long> requestTimes = new ArrayDeque<>();

	GeocodingServer(JsonNode places, int maxRequestsPerSecond) {
		this.places = places;
		this.maxRequestsPerSecond = maxRequestsPerSecond;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		int maxRequestsPerSecond = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		GeocodingServer geocoder = new GeocodingServer(MAPPER.readTree(new File("stubs/places.json")),
				maxRequestsPerSecond);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/maps/api/geocode/json", geocoder::handle);
		server.start();
		System.out.println("Geocoding stand-in listening on http://localhost:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
		String language = params.get("language");
		String address = params.get("address");
		ObjectNode answer = MAPPER.createObjectNode();
		ArrayNode results = answer.putArray("results");
		if (overLimit()) {
			answer.put("status", "OVER_QUERY_LIMIT").put("error_message", "You have exceeded your rate-limit for this API.");
		} else if (language != null && !LANGUAGE.matcher(language).matches()) {
			send(exchange, 400, "text/plain", "Invalid request. Invalid 'language' parameter.");
			return;
		} else if (address == null || address.trim().isEmpty()) {
			answer.put("status", "INVALID_REQUEST").put("error_message", "Invalid request. Missing the 'address' parameter.");
		} else {
			// A place matches only when it holds every word of the query, lower-cased and split on
			// anything but letters and digits, so an unknown word gives ZERO_RESULTS. Google's
			// geocoder instead interprets the address and can return a near result flagged
			// partial_match.
			Set<String> wanted = words(address);
			for (JsonNode place : places) {
				if (wordsOf(place).containsAll(wanted)) {
					results.add(place);
				}
			}
			answer.put("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		}
		send(exchange, 200, "application/json; charset=UTF-8", MAPPER.writeValueAsString(answer));
	}

	/** Counts this request; true when more than the limit came in the last second. */
	private synchronized boolean overLimit() {
		long now = System.currentTimeMillis();
		requestTimes.addLast(now);
		while (requestTimes.peekFirst() <= now - 1000) {
			requestTimes.removeFirst();
		}
		return maxRequestsPerSecond > 0 && requestTimes.size() > maxRequestsPerSecond;
	}

	private static Set<String> wordsOf(JsonNode place) {
		Set<String> words = words(place.path("formatted_address").asText());
		for (JsonNode component : place.path("address_components")) {
			words.addAll(words(component.path("long_name").asText()));
			words.addAll(words(component.path("short_name").asText()));
		}
		return words;
	}

	private static Set<String> words(String text) {
		Set<String> words = new HashSet<>(Arrays.asList(WORD_SEPARATOR.split(text.toLowerCase(Locale.ROOT))));
		words.remove("");
		return words;
	}

	private static Map<String, String> queryParams(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
