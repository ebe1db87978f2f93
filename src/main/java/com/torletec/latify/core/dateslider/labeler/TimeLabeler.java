/*
 * A step of one, so DateTimeSlider keeps the picked minute unchanged.
 */
package com.torletec.latify.core.dateslider.labeler;

/**
 * Minute step of the time picked in a DateSlider.
 */
public class TimeLabeler {
	public static final int MINUTEINTERVAL = 1;
}
