/*
 * Stand-in for Google Analytics' EasyTracker (stubs/): only the members the app calls.
 * Plain and local: it sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker instancia = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instancia;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context contexto) {
	}

	/**
	 * Empty here; the library records the activity's start for Analytics.
	 */
	public void activityStart(Activity actividad) {
	}

	public void activityStop(Activity actividad) {
	}
}
