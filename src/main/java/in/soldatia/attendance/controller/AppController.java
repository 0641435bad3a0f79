/*
 * Holds the pieces the whole process shares. On start it records itself as the singleton and
 * starts WorkManager by hand; the no-argument WorkManager.getInstance() calls in Utils need that
 * to have run. It builds one Volley request queue and one analytics tracker, each on first use.
 * The server address is read from a system property on every call, so a changed property takes
 * effect with the next request.
 */
package in.soldatia.attendance.controller;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import androidx.work.Configuration;
import androidx.work.WorkManager;

public class AppController extends Application {
    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // WorkManager starts from a manifest provider only when the manifests are merged; here the app starts it
        WorkManager.initialize(this, new Configuration.Builder().build());
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /* The attendance server; the system property attendance.server points a run or a test at another one. */
    public static String getServerUrl() {
        return System.getProperty("attendance.server", "http://203.0.113.10");
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (mRequestQueue == null) {
            // Created on the first request and bound to the application context, so the queue
            // outlives any activity that sent requests through it.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(request);
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
