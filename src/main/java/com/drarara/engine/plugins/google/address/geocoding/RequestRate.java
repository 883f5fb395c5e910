/*
 * Holds a fixed limit: a number of requests allowed per window of milliseconds. Instances come
 * only from the two factory methods, whose private constructor passes both values through Assert
 * checks. Throttlers read the count as a buffer size and the window as the span to wait. Equality
 * and hashing compare both fields.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import com.drarara.commons.util.lang.Assert;

public class RequestRate {

    private final int requestCountLimit;
    private final long milliseconds;

    public int getRequestCountLimit() {
        return requestCountLimit;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    /**
     * Integer division truncates: 10 per 1000 ms gives 100, but 3 per 1000 ms gives 333.
     */
    public long averageInterval() {
        return milliseconds / requestCountLimit;
    }

    private RequestRate(int requestCountLimit, long milliseconds) {
        Assert.assertArgumentStrictlyPositive(requestCountLimit, "requestCountLimit");
        this.requestCountLimit = requestCountLimit;
        Assert.assertArgumentStrictlyPositive(milliseconds, "milliseconds");
        this.milliseconds = milliseconds;
    }

    public static RequestRate limitPerSecond(int requestCountLimit) {
        // Uses a one-second window, so limitPerSecond(5) equals limitPerMilliseconds(5, 1000).
        return new RequestRate(requestCountLimit, 1000);
    }

    public static RequestRate limitPerMilliseconds(int nbCalls, long milliseconds) {
        return new RequestRate(nbCalls, milliseconds);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the long into an int by XORing its high and low 32 bits.
        result = prime * result + (int) (milliseconds ^ (milliseconds >>> 32));
        result = prime * result + requestCountLimit;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RequestRate other = (RequestRate) obj;
        if (milliseconds != other.milliseconds)
            return false;
        if (requestCountLimit != other.requestCountLimit)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Shows the window in seconds, e.g. 5 per 1500 ms prints "Rate: 5/1.5s".
        return "Rate: " + requestCountLimit + "/" + (milliseconds * 1.0/ 1000) + "s";
    }
}
