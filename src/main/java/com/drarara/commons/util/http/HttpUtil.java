package com.drarara.commons.util.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpUtil {

	private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

	private static final int MAX_CONNECTIONS = 20;

	/**
	 * Thrown when the server answers with a status other than 2xx. The message
	 * holds the status and the response body, never the url (it may carry a key).
	 */
	public static class NotSuccessHttpException extends RuntimeException {

		private final int statusCode;

		public NotSuccessHttpException(int statusCode, String body) {
			// Only status and body go into the message, so logging it never prints the url.
			super("HTTP status " + statusCode + ": " + body);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}

	}

	private HttpUtil() {
	}

	/**
	 * @return a pooled client, all of whose connections go to the given host
	 */
	public static CloseableHttpClient createHttpClient(String hostUrl) {
		logger.debug("creating pooled HTTP client for {}", hostUrl);
		// The per-route limit is raised to the total because every connection goes to one host;
		// HttpClient's default allows only 2 per route.
		return HttpClients.custom().setMaxConnTotal(MAX_CONNECTIONS).setMaxConnPerRoute(MAX_CONNECTIONS).build();
	}

	/**
	 * GET the url and return the body as UTF-8 text. An IOException is tried
	 * again, maxAttempts attempts in all, then thrown wrapped in a RuntimeException.
	 *
	 * @throws NotSuccessHttpException when the status is not 2xx
	 */
	public static String get(CloseableHttpClient client, String url, int maxAttempts) {
		// No exit test here: the loop ends only by return or throw. A maxAttempts of 0 or 1 both
		// mean a single attempt.
		for (int attempt = 1;; attempt++) {
			try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
				int statusCode = response.getStatusLine().getStatusCode();
				// The body is read before the status check so a failure can carry it, and closing
				// the response then returns the connection to the pool.
				String body = response.getEntity() == null ? ""
						: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				if (statusCode < 200 || statusCode >= 300) {
					// A RuntimeException, not an IOException, so a non-2xx answer is never tried
					// again.
					throw new NotSuccessHttpException(statusCode, body);
				}
				return body;
			} catch (IOException e) {
				// Retries follow at once, with no delay between attempts.
				if (attempt >= maxAttempts) {
					throw new RuntimeException("HTTP GET failed after " + attempt + " attempts", e);
				}
				logger.debug("HTTP GET attempt {} failed, trying again", attempt, e);
			}
		}
	}

}
