package com.torletec.latify.core.dateslider;

/**
 * A scrolling list of times. All times are milliseconds since the epoch; the min and max times
 * bound the list, and the minute interval sets its step.
 */
public interface ScrollLayout {

    /**
     * Sets the current time in milliseconds since January 1, 1970 GMT.
     *
     * @param time Time in milliseconds since January 1, 1970 GMT
     */
    void setTime(long time);

    /**
     * Sets the minimum time in milliseconds since January 1, 1970 GMT
     * that will appear in the list.
     *
     * @param time Minimum time that will appear in the list, in
     * milliseconds since January 1, 1970 GMT
     */
    void setMinTime(long time);

    /**
     * Sets the maximum time in milliseconds since January 1, 1970 GMT
     * that will appear in the list.
     *
     * @param time Maximum time that will appear in the list, in
     * milliseconds since January 1, 1970 GMT
     */
    void setMaxTime(long time);

    /**
     * Sets the time interval at which times will appear in the list.
     *
     * @param minuteInterval Minutes between times
     */
    void setMinuteInterval(int minuteInterval);
}
