package com.torletec.latify.core.dateslider;

/**
 * Object representing a time.  This object is used to create
 * a TimeView for the scrolling list.
 */
public class TimeObject {
    /**
     * Human-friendly version of time.
     */
    public final CharSequence text;

    /**
     * Start time, in milliseconds since January 1, 1970 GMT.
     */
    public final long startTime;

    /**
     * End time, in milliseconds since January 1, 1970 GMT.
     */
    public final long endTime;  
  
    /**
     * Creates a new TimeObject.
     * @param text Human-friendly text describing time
     * @param start Start time of time range represented
     * @param end End time of time range represented
     */
    public TimeObject(CharSequence text, long start, long end) {
        // Fields are final, so a TimeObject cannot change after construction. Start and end are
        // stored as given, with no check that start precedes end.
        this.text = text;
        this.startTime = start;
        this.endTime = end;
    }
}
