/*
 * Runs one geocoding lookup end to end. It builds the request URL with GeocodingUrlBuilder,
 * fetches it over a shared Apache HTTP client, optionally through a RequestThrottler, parses the
 * body with the GeocodingResponseParser and loops while the reply status calls for a retry.
 * UNKNOWN_ERROR is retried at once and OVER_QUERY_LIMIT after a sleep, both bounded by one attempt
 * counter compared with maxRetry. Any other status, errors included, is returned to the caller.
 * Retry settings and the throttler are plain mutable fields, so set them before issuing lookups;
 * close releases the HTTP client.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import static com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.STATUS_INVALID_REQUEST;
import static com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.STATUS_OK;
import static com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.STATUS_OVER_QUERY_LIMIT;
import static com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.STATUS_UNKNOWN_ERROR;
import static com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.STATUS_ZERO_RESULTS;

import com.google.common.base.Preconditions;
import com.drarara.commons.util.http.HttpUtil;
import com.drarara.commons.util.lang.Assert;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.lang.SystemProperties;
import com.drarara.engine.plugins.google.address.geocoding.GeocodingResponse.Result;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeocodingService {

    protected Logger logger = LoggerFactory.getLogger(getClass());

	private static final int DEFAULT_MAX_RETRY = 3;

	private final static int DEFAULT_OVER_QUOTA_LIMIT_DELAY = 500;

	private final CloseableHttpClient httpClient;

	private final GeocodingResponseParser responseParser;
	private final GeocodingUrlBuilder urlBuilder;

	/**
	 * Null means requests go out unthrottled.
	 */
	private RequestThrottler throttler = null;

	/**
     * maximum number of retry to get a response
     */
    private int maxRetry = DEFAULT_MAX_RETRY;
    /**
     * when true will retry up to {@link #maxRetry} times when google returned
     * UNKNOWN_ERROR on geocoding
     */
    private boolean retryOnUnknownError = true;
    /**
     * when true will retry up to {@link #maxRetry} times when google returned
     * OVER_QUERY_LIMIT, using the {@link #onOverQuotaLimitDelay} delay
     */
    private boolean retryOnOverQuotaLimit = true;
    /**
     * delay used when retrying after an OVER_QUERY_LIMIT, not used when
     * {@link #retryOnOverQuotaLimit} is {@code false}
     */
    private int onOverQuotaLimitDelay = DEFAULT_OVER_QUOTA_LIMIT_DELAY;

	public GeocodingService(GeocodingResponseParser responseParser, GeocodingUrlBuilder urlBuilder) {
	    // The client is bound to the configured host at construction and reused for every request
	    // until close.
	    httpClient = HttpUtil.createHttpClient(GeocodingUrlBuilder.HOST_URL);
		this.urlBuilder = Preconditions.checkNotNull(urlBuilder);
		this.responseParser =  Preconditions.checkNotNull(responseParser);
	}

	public void setThrottler(RequestThrottler throttler) {
		this.throttler = throttler;
	}

	public RequestThrottler getThrottler() {
		return throttler;
	}

	public GeocodingResponse geoCode(final String address, String language) {
		// Blank or null addresses return the shared zero-results reply without any HTTP call.
		if(!StringUtils.hasText(address)) {
			logger.debug("address is empty skip remote call");
			return GeocodingResponse.ZERO_RESULTS_RESPONSE;
		}
		final String url = urlBuilder.buildUrl(address, language);
		// API key masked so it does not end up in logs or messages
		final String loggedUrl = url.replaceAll("([&?]key=)[^&]*", "$1***");
		// Counts retries, not requests: with maxRetry of 3, three retryable statuses in a row lead
		// to a fourth request, whose reply is returned whatever its status.
		int geocodeAttemptCount = 0;
		logger.debug("about to geocode, address=[{}], lang=[{}], url=[{}] ", address, language, loggedUrl);
		while (true) { // Note: just the retries, break for return.
			String jsonRes;
			try {
				jsonRes = getHttpContent(url);
			} catch (RuntimeException e) {
			    // A 400 reply becomes an INVALID_REQUEST response only when that system property
			    // is true. Every other HTTP failure is rethrown with the masked URL and the
			    // address.
			    if( e instanceof HttpUtil.NotSuccessHttpException &&
			            ((HttpUtil.NotSuccessHttpException) e).getStatusCode()==HttpStatus.SC_BAD_REQUEST
			            && SystemProperties.booleanProp("mdm.google.geocoding.convert400BadRequestToInvalidRequest", false)) {
			        // Convert 400 Bad request response to INVALID_REQUEST response.
			        return new GeocodingResponse(Collections.<Result>emptyList(),STATUS_INVALID_REQUEST, e.getMessage());
			    } else {
			        String msg = MessageFormat.format("HTTP Get failed for url [{0}], geocoded address was [{1}]", loggedUrl, address);
			        logger.debug( msg, e);
			        throw new RuntimeException(msg, e);
			    }
			}
			try {
				GeocodingResponse result = responseParser.parseJson(jsonRes);
				// Both retryable statuses share geocodeAttemptCount, so mixing them still caps the
				// total number of retries at maxRetry.
				if (STATUS_UNKNOWN_ERROR.equals(result.getStatus()) && retryOnUnknownError
						&& geocodeAttemptCount < maxRetry) {
					geocodeAttemptCount++;
					logger.debug("Geocoding returned status=[{}] for address [{}]. Retrying attempt number {}",
							result.getStatus(), address, geocodeAttemptCount);
				} else if (STATUS_OVER_QUERY_LIMIT.equals(result.getStatus()) && retryOnOverQuotaLimit
						&& geocodeAttemptCount < maxRetry) {
					geocodeAttemptCount++;
					logger.debug(
							"Geocoding returned status=[{}] for address [{}]. Will retry attempt number {} after delay {}",
							result.getStatus(), address, geocodeAttemptCount, onOverQuotaLimitDelay);
					// A delay of zero or less retries immediately. An interrupt during the sleep
					// aborts the lookup with a RuntimeException.
					if (onOverQuotaLimitDelay > 0) {
						try {
							Thread.sleep(onOverQuotaLimitDelay);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
				} else { // Good enough response
					// The status only picks the log level here; the response is returned unchanged
					// for the caller to inspect.
					if (STATUS_OK.equals(result.getStatus())) {
						logger.trace("Geocoding returned status=[{}] for address [{}]", result.getStatus(), address);
					} else if (STATUS_ZERO_RESULTS.equals(result.getStatus())) {
						logger.debug("Geocoding returned status=[{}] for address [{}]. errorMessage={}",
								result.getStatus(), address, result.getErrorMessage());
					} else {
						logger.info("Geocoding returned status=[{}] for address [{}]. errorMessage={}",
								result.getStatus(), address, result.getErrorMessage());
					}
					return result;
				}
			} catch (RuntimeException e) {
				// Every runtime exception raised inside this try is rethrown here with the address
				// and the raw reply text in the message. That covers parsing errors and the
				// interrupt wrapper above alike.
				throw new RuntimeException("Error parsing response for address= " + address + ", response was=" + jsonRes);
			}
		}
	}

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        // Checked by Assert before it is stored.
        Assert.assertArgumentPositive(maxRetry, "maxRetry");
        this.maxRetry = maxRetry;
    }

    public boolean isRetryOnUnknownError() {
        return retryOnUnknownError;
    }

    public void setRetryOnUnknownError(boolean retryOnUnknownError) {
        this.retryOnUnknownError = retryOnUnknownError;
    }

    public boolean isRetryOnOverQuotaLimit() {
        return retryOnOverQuotaLimit;
    }

    public void setRetryOnOverQuotaLimit(boolean retryOnOverQuotaLimit) {
        this.retryOnOverQuotaLimit = retryOnOverQuotaLimit;
    }

    public int getOnOverQuotaLimitDelay() {
        return onOverQuotaLimitDelay;
    }

    public void setOnOverQuotaLimitDelay(int onOverQuotaLimitDelay) {
        this.onOverQuotaLimitDelay = onOverQuotaLimitDelay;
    }

	/**
	 * Both paths call HttpUtil.get with the same arguments. With a throttler the call runs inside
	 * executeThrottledCall, which may block first.
	 */
	protected String getHttpContent(final String url) {
		if (this.throttler == null) {
			return HttpUtil.get(httpClient, url, 3);
		} else {
			try {
				return this.throttler.executeThrottledCall(new Callable<String>() {
					@Override
					public String call() throws Exception {
						return HttpUtil.get(httpClient, url, 3);
					}
				});
			} catch (Exception e) {
				throw (RuntimeException) e;
			}
		}
	}

	/**
	 * The client is final and never recreated, so the service cannot fetch after this. An
	 * IOException on close is rethrown unchecked.
	 */
	public void close() {
		try {
			httpClient.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
