/*
 * Stand-in for Google Analytics' Tracker (stubs/): only the member the app calls.
 * Plain and local: it sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	/**
	 * Empty: the library sends this event to Google Analytics.
	 */
	public void sendEvent(String categoria, String accion, String etiqueta, Long valor) {
	}
}
