/*
 * Checks spacing by comparing the start times of calls made through each RequestThrottler. The
 * cases are a rolling window of two calls per 300 ms, a window timed from the end of the call, a
 * Guava-based throttler given 2, and the refusal of a zero rate.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class RequestThrottlerTest {

	/** @return the time at which the call started */
	private static long timedCall(RequestThrottler throttler, final long callDuration) throws Exception {
		// The sleep runs inside the throttled call, so its length counts toward a window that is
		// timed from the end of the call.
		return throttler.executeThrottledCall(new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				long start = System.currentTimeMillis();
				Thread.sleep(callDuration);
				return start;
			}
		});
	}

	@Test
	public void rollingThrottlerDelaysThirdCallUntilWindowAfterFirstStart() throws Exception {
		RequestThrottler throttler = new RollingArrayBasedRequestThrottler(RequestRate.limitPerMilliseconds(2, 300));
		long first = timedCall(throttler, 0);
		timedCall(throttler, 0);
		long third = timedCall(throttler, 0);
		// Two calls fit in the 300 ms window, so the third waits until at least 300 ms after the
		// first one started.
		assertTrue("third call started " + (third - first) + " ms after the first", third - first >= 300);
	}

	@Test
	public void rollingThrottlerCanTimeWindowFromCallEnd() throws Exception {
		RequestThrottler throttler = new RollingArrayBasedRequestThrottler(RequestRate.limitPerMilliseconds(1, 200),
				false);
		long first = timedCall(throttler, 100);
		long second = timedCall(throttler, 0);
		// With false, the window starts when the first call ends: a 100 ms call plus a 200 ms
		// window gives at least 300 ms between starts.
		assertTrue("second call started " + (second - first) + " ms after the first", second - first >= 300);
	}

	@Test
	public void guavaThrottlerSpacesCalls() throws Exception {
		RequestThrottler throttler = new GuavaRequestThrottler(2);
		long first = timedCall(throttler, 0);
		long second = timedCall(throttler, 0);
		// Two calls per second would space them 500 ms apart; the test asserts only 450 ms.
		assertTrue("second call started " + (second - first) + " ms after the first", second - first >= 450);
	}

	@Test(expected = IllegalArgumentException.class)
	public void requestRateRefusesZeroCalls() {
		RequestRate.limitPerSecond(0);
	}

}
