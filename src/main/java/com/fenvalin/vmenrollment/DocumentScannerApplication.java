package com.fenvalin.vmenrollment;

import android.app.Application;
import android.content.Context;

import com.a.a.a.m;
import com.a.a.n;

/**
 * Keeps a static reference to the application and one shared request queue.
 */
public class DocumentScannerApplication extends Application {

	private static DocumentScannerApplication instance;
	private static Context appContext;
	private n requestQueue;

	public static synchronized Context getAppContext() {
		return appContext;
	}

	public static synchronized DocumentScannerApplication getInstance() {
		return instance;
	}

	/**
	 * Created on first use and reused after that; not synchronized, so it is meant to be called
	 * from the main thread.
	 */
	public n getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = m.a(getApplicationContext());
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
