/*
 * Keeps the last N call timestamps in a circular array, where N is the rate's count. Before a
 * call, it waits until the slot about to be reused is at least one window old. The method is
 * synchronized, so a caller that is sleeping holds the lock and later callers queue behind it.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import com.drarara.commons.util.lang.Assert;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RollingArrayBasedRequestThrottler implements RequestThrottler {

    private final RequestRate requestRate;
    /**
     * When true, the slot records the call's start time. When false, it records the time after the
     * call returns or throws.
     */
    private final boolean useReferenceCallStartTimeForDelay;
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    private long[] callsTime;
    private int currentIndex;

    public RollingArrayBasedRequestThrottler(RequestRate requestRate) {
        this(requestRate, true);
    }

    public RollingArrayBasedRequestThrottler(RequestRate requestRate, boolean useReferenceCallStartTimeForDelay) {

        this.requestRate = Assert.assertArgumentNotNull(requestRate);
        this.useReferenceCallStartTimeForDelay = useReferenceCallStartTimeForDelay;
        callsTime = new long[requestRate.getRequestCountLimit()];
        // -1 marks an unused slot, so the first N calls run without waiting.
        Arrays.fill(callsTime, -1);
        currentIndex = 0;
    }

    private long delayToWait(long referenceCallTime) {
        if (referenceCallTime == -1) {
            return 0;
        } else {
            // Returns the time left in the window. For a 1000 ms window and a reference from 400
            // ms ago, this gives 600. A result of zero or less means no wait.
            return requestRate.getMilliseconds() - (System.currentTimeMillis() - referenceCallTime);
        }
    }

    @Override
    public synchronized <T> T executeThrottledCall(Callable<T> callable) throws Exception {
        long referenceCallTime = callsTime[currentIndex];
        logger.debug("currentIndex:{}, referenceCallTime:{}", currentIndex, referenceCallTime);
        long delay = delayToWait(referenceCallTime);
        try {
            // Rechecks after each sleep and keeps sleeping while time remains.
            while (delay > 0) {
                logger.debug("throttler delaying next call for " + delay + " ms");
                Thread.sleep(delay);
                delay = delayToWait(referenceCallTime);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while throttling");
        }

        if (useReferenceCallStartTimeForDelay) {
            callsTime[currentIndex] = System.currentTimeMillis();
        }
        try {
            return callable.call();
        } finally {
            if (!useReferenceCallStartTimeForDelay) {
                callsTime[currentIndex] = System.currentTimeMillis();
            }
            // Advances even if the call threw, so that slot still counts. With a limit of 3, the
            // index cycles 0, 1, 2, 0.
            currentIndex = (currentIndex + 1) % requestRate.getRequestCountLimit();
        }
    }

}
