/*
 * Runs a Callable under a pacing rule and returns its result.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import java.util.concurrent.Callable;

public interface RequestThrottler {
    <T> T executeThrottledCall(Callable<T> callable) throws Exception;
}
