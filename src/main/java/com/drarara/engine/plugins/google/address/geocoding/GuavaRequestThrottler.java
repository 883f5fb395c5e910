/*
 * RequestThrottler backed by a Guava RateLimiter: each call blocks until a permit is free at the
 * configured rate, then runs the callable on the caller's thread.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.Callable;

public class GuavaRequestThrottler implements RequestThrottler {

    private final RateLimiter rateLimiter;

    public GuavaRequestThrottler(double requestPerSeconds) {
        this.rateLimiter = RateLimiter.create(requestPerSeconds);
    }

    @Override
    public <T> T executeThrottledCall(Callable<T> callable) throws Exception {
        rateLimiter.acquire();
        return callable.call();
    }

}
