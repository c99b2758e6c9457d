package com.fenvalin.vmenrollment;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/* A simple way to hold global variables using the Android SharedPreferences
methods. */

public class AppSettings extends ContextWrapper {
    // The shared preference container shared across all the application.
    static SharedPreferences prefs;

    // The following string arrays hold all the possible different environments,
    // indexed by the position selected in the environment dialog.
    public static final String[] environmentNames = {
            "QUICK CAM TEST",
            "305 DEV",
            "DEV",
            "QA",
            "UAT",
            "PRODUCTION"
    };

    /**
     * All four arrays are kept in parallel with the dialog list: index i in each of them belongs
     * to the same environment.
     */
    public static final String[] mainUrls = {
            "https://camtest.example/test/",
            "https://agency-dev.example/enrollment/",
            "https://dev.enrollment.example/Web/",
            "https://qa.enrollment.example/Web/",
            "https://uat.enrollment.example/Web/",
            "https://enrollment.example/Web/"
    };

    /**
     * The first three environments share the same API URL.
     */
    public static final String[] apiUrls = {
            "https://dev.enrollment.example/mobileappservice/v3/",
            "https://dev.enrollment.example/mobileappservice/v3/",
            "https://dev.enrollment.example/mobileappservice/v3/",
            "https://qa.enrollment.example/mobileappservice/v3/",
            "https://uat.enrollment.example/mobileappservice/v3/",
            "https://enrollment.example/mobileappservice/v3/"
    };

    public static final String[] versionCheckerUrls = {
            "https://camtest.example/ImageUploaderAppVersion.json",
            "https://agency-dev.example/app/ImageUploaderAppVersion.json",
            "https://dev.enrollment.example/NativeApp/ImageUploaderAppVersion.json",
            "https://qa.enrollment.example/NativeApp/ImageUploaderAppVersion.json",
            "https://uat.enrollment.example/NativeApp/ImageUploaderAppVersion.json",
            "https://enrollment.example/NativeApp/ImageUploaderAppVersion.json"
    };

    // No-op.
    public static void initialize(Context c) {
    }

    // No-op.
    public static void logEvent(String event) {
    }

    //Lazily load the shared preference container.
    static void initPrefs() {
        if (prefs == null) {
            // The preferences come from the application context, so prefs never holds a reference
            // to an activity. The first getter or setter call performs this load.
            prefs = DocumentScannerApplication.getAppContext().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        }
    }

    //Save a float to the preferences container
    public static void saveFloat(String key, float value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        // commit() writes synchronously, so a value saved here can be read back at once, even
        // after a restart.
        editor.putFloat(key, value).commit();
    }

    //Save an int to the preference container.
    public static void saveInt(String key, int value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    //Save a string to the preference container.
    public static void saveString(String key, String value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    //save a static boolean to the preference container
    public static void saveBoolean(String key, boolean value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    // No-op.
    public static void logDebug(String line) {
    }

    //Helper method to read a string from the settings container
    public static String getStringPref(String key) {
        initPrefs();
        // Missing keys come back as defaults: "" for strings, false, 0 and 0f. A mainURL that has
        // never been set therefore loads an empty URL.
        return prefs.getString(key, "");
    }

    //Helper method to read a bool from the settings container
    public static boolean getBooleanPref(String key) {
        initPrefs();
        return prefs.getBoolean(key, false);
    }

    public static int getIntPref(String key) {
        initPrefs();
        return prefs.getInt(key, 0);
    }

    public static float getFloatPref(String key) {
        initPrefs();
        return prefs.getFloat(key, 0f);
    }


    protected AppSettings() {
        // The base context is null, so the Context methods inherited from ContextWrapper have
        // nothing to delegate to. This class is only meant to be used through its static members.
        super(null);
    }
}
