package com.torletec.latify.core.dateslider.timeview;

import com.torletec.latify.core.dateslider.TimeObject;

/**
 * TimeView interface.  A TimeView is a View to be used with a list
 * of times.
 * 
 * This class encloses the actual View with minutes that is displayed on the
 * dialog.
 */
public interface TimeView {

    /**
     * Get the view's starting time in milliseconds since January 1, 1970 GMT.
     * @return Starting time in milliseconds since January 1, 1970 GMT
     */
    long getStartTime();

    /**
     * Get the view's ending time in milliseconds since January 1, 1970 GMT.
     * @return Ending time in milliseconds since January 1, 1970 GMT
     */
    long getEndTime();
    
    /**
     * Returns the name of the time represented by this TimeView.
     * @return Time name
     */
    String getTimeText();

    /**
     * Set the TimeView's values based on the provided TimeObject.
     * @param time TimeObject to set TimeView's values from
     */
    void setVals(TimeObject time);

    /**
     * Set the TimeView's values based on the provided TimeView.
     * @param time TimeView to set TimeView's values from 
     */
    void setVals(TimeView time);

    /**
     * Check if this TimeView is out of the time limits set on the list.
     * @return True if view is out of bounds, false if not
     */
    boolean isOutOfBounds();

    /**
     * Set out of bounds boolean.
     * @param outOfBounds True to set boolean to true, false to set to false
     */
    void setOutOfBounds(boolean outOfBounds);
}
