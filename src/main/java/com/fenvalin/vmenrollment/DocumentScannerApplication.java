/*
 * An Application subclass that stores static references to itself and to its application context
 * in onCreate, and builds one shared Volley RequestQueue on demand, which PreviewActivity uses for
 * uploads. Both static getters return null until onCreate has run.
 */
package com.fenvalin.vmenrollment;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class DocumentScannerApplication extends Application {

	private static DocumentScannerApplication instance;
	private static Context appContext;
	private RequestQueue requestQueue;

	public static synchronized Context getAppContext() {
		return appContext;
	}

	public static synchronized DocumentScannerApplication getInstance() {
		return instance;
	}

	public RequestQueue getRequestQueue() {
		// Created on the first call and returned unchanged on every later call.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		instance = this;
	}
}
