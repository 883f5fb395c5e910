/*
 * Holds one throttler, built when the class is initialized, so every caller of instance() shares a
 * single request rate limit.
 */
package com.drarara.engine.plugins.google.address;

import com.drarara.engine.plugins.google.address.geocoding.RequestRate;
import com.drarara.engine.plugins.google.address.geocoding.RequestThrottler;
import com.drarara.engine.plugins.google.address.geocoding.RollingArrayBasedRequestThrottler;

public class RequestThrottlerSingleton {

    // At most one request every 150 milliseconds.
    private static final RequestThrottler instance = new RollingArrayBasedRequestThrottler(
            RequestRate.limitPerMilliseconds(1, 150)
    );

    /**
     * Returns the same object on each call, so all callers count against one limit.
     */
    public static RequestThrottler instance() {
        return instance;
    }
    
}
