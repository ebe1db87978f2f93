/*
 * Wraps one LocationResource as a serializable holder; the no-argument constructor leaves it null,
 * so getLocation can return null.
 */
package com.torletec.latify.core.data;

import java.io.Serializable;

public class Location implements Serializable {

	private static final long serialVersionUID = -7679948105875281269L;
	private LocationResource data;

	public Location() {

	}
	
	public Location(LocationResource data){
		this();
		this.data = data;
	}
	public LocationResource getLocation() {
		return data;
	}

}
