/*
 * Drives GeocodingService end to end against an in-process server bound to the loopback port taken
 * from GeocodingUrlBuilder.HOST_URL. Each test queues canned answers, calls geoCode, and then
 * checks the returned status and the query strings the server recorded. The tests cover a plain OK
 * answer, a blank address, retries on UNKNOWN_ERROR and OVER_QUERY_LIMIT, and the system property
 * that turns HTTP 400 into INVALID_REQUEST.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarara.engine.plugins.google.address.RequestThrottlerSingleton;
import com.fasterxml.jackson.core.JsonFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GeocodingService with the real HttpUtil and parser, against a server on the
 * port that surefire gives mdm.google.geocoding.hostUrl.
 */
public class GeocodingServiceTest {

	private static final String CONVERT_400 = "mdm.google.geocoding.convert400BadRequestToInvalidRequest";
	private static final String OK = "{'status':'OK','results':[{'formatted_address':'Paris, France',"
			+ "'geometry':{'location':{'lat':48.85,'lng':2.35},'location_type':'APPROXIMATE'}}]}";

	// shared with the server's thread
	private final Deque<Object[]> answers = new ConcurrentLinkedDeque<>();
	/**
	 * The handler thread appends to this list while the test thread reads it, hence a thread-safe
	 * list.
	 */
	private final List<String> queries = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private GeocodingService service;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				URI.create(GeocodingUrlBuilder.HOST_URL).getPort()), 0);
		server.createContext("/maps/api/geocode/json", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// Answers are taken in order, but the last one is never removed and repeats for every
			// later request: with UNKNOWN_ERROR then OK queued, request 1 gets UNKNOWN_ERROR and
			// requests 2 onward get OK.
			Object[] answer = answers.size() > 1 ? answers.poll() : answers.peek();
			// Bodies are written with single quotes and turned into double quotes on the way out;
			// the plain-text 400 body has none, so it is sent as it is.
			byte[] body = ((String) answer[1]).replace('\'', '"').getBytes(StandardCharsets.UTF_8);
			// The queued status is sent as is, so a 400 reaches HttpUtil as a non-2xx answer.
			exchange.sendResponseHeaders((Integer) answer[0], body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// A builder with no credentials, so the query holds only address and language, as the
		// first test asserts.
		service = new GeocodingService(new GeocodingJacksonResponseParser(new JsonFactory()), new GeocodingUrlBuilder());
		service.setThrottler(RequestThrottlerSingleton.instance());
	}

	@After
	public void stop() {
		// Only one test sets this property; clearing it here keeps it from leaking into later
		// tests, since system properties are global to the JVM.
		System.clearProperty(CONVERT_400);
		service.close();
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	private void answer(int status, String body) {
		answers.add(new Object[] { status, body });
	}

	@Test
	public void okAnswerComesBackParsed() {
		answer(200, OK);
		GeocodingResponse response = service.geoCode("Paris", "fr");
		assertEquals(GeocodingResponse.STATUS_OK, response.getStatus());
		assertEquals("Paris, France", response.getBestResult().getFormattedAddress());
		// The space-free address comes first and the language second, with nothing else added,
		// because no credentials are set.
		assertEquals("address=Paris&language=fr", queries.get(0));
	}

	@Test
	public void emptyAddressGivesZeroResultsWithoutRequest() {
		assertEquals(GeocodingResponse.STATUS_ZERO_RESULTS, service.geoCode("  ", null).getStatus());
		// A blank address gives ZERO_RESULTS without any request reaching the server.
		assertTrue(queries.isEmpty());
	}

	@Test
	public void unknownErrorIsAskedAgain() {
		answer(200, "{'status':'UNKNOWN_ERROR','results':[]}");
		answer(200, OK);
		assertEquals(GeocodingResponse.STATUS_OK, service.geoCode("Paris", null).getStatus());
		// Two requests in all: the UNKNOWN_ERROR answer is asked again, and the repeated OK answer
		// ends the loop.
		assertEquals(2, queries.size());
	}

	@Test
	public void overQueryLimitIsAskedAgainAfterDelayUpToMaxRetry() {
		answer(200, "{'status':'OVER_QUERY_LIMIT','results':[]}");
		// A maxRetry of 1 allows one retry, so two requests are made, and the status of the last
		// one is returned.
		service.setMaxRetry(1);
		service.setOnOverQuotaLimitDelay(200);
		long start = System.currentTimeMillis();
		assertEquals(GeocodingResponse.STATUS_OVER_QUERY_LIMIT, service.geoCode("Paris", null).getStatus());
		// The retry waits the 200 ms delay set above, so at least that much time passes.
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertEquals(2, queries.size());
	}

	@Test
	public void badRequestBecomesInvalidRequestOnlyWhenPropertyIsSet() {
		answer(400, "Invalid language parameter.");
		try {
			// Any RuntimeException passes, so the test does not depend on whether the service
			// wraps HttpUtil's NotSuccessHttpException.
			service.geoCode("Paris", "x_y");
			fail("HTTP 400 must throw without " + CONVERT_400);
		} catch (RuntimeException expected) {
		}
		System.setProperty(CONVERT_400, "true");
		GeocodingResponse response = service.geoCode("Paris", "x_y");
		assertEquals(GeocodingResponse.STATUS_INVALID_REQUEST, response.getStatus());
		// The 400 answer repeats for this second call, and its plain-text body ends up in the
		// error message.
		assertTrue(response.getErrorMessage(), response.getErrorMessage().contains("Invalid language parameter."));
	}

}
