/*
 * Runs the attendance screen, where the user punches in or out with the device's last known
 * location, sends that location to the server from the location icon, and opens the reporting and
 * history screens. The fields lat and lng are shared state: getUserLocation fills them, and the
 * punch handler and makeSosRequest then read them. sessionManager.attendanceType chooses both the
 * next punch type and the button image, and the "reset" broadcast and setButton keep the image in
 * step with it. When GPS is off, mEnableGps, mLocationSetting and mResult run in that order to ask
 * for the system settings dialog, whose outcome arrives in onActivityResult. Request code 999 is
 * used for both the permission request and the settings dialog.
 */
package `in`.soldatia.attendance.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextClock
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.LocationSettingsStatusCodes

import com.google.gson.Gson

import `in`.soldatia.attendance.R
import `in`.soldatia.attendance.controller.AppController
import `in`.soldatia.attendance.controller.SessionManager
import `in`.soldatia.attendance.controller.Utils
import `in`.soldatia.attendance.storage.dao.AttendanceModel
import `in`.soldatia.logslibrary.LogsCreation

import org.json.JSONException
import org.json.JSONObject

class AttendanceActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private val TAG = AttendanceActivity::class.java.simpleName

    /**
     * Reacts only to the local "reset" action and redraws the punch image from the stored
     * attendance type, so a change made elsewhere shows here. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {

            when (intent?.action) {
                "reset" -> {
                    setButton()
                }
            }
        }
    }
    // Getter renamed so it does not clash with Activity.getParent()
    @get:JvmName("getParentLayout")
    lateinit var parent: RelativeLayout
    private lateinit var progressBar: ProgressBar

    lateinit var reporting: ImageView
    lateinit var history: Button
    lateinit var location: ImageView
    lateinit var date: TextView
    lateinit var time: TextClock
    private lateinit var punchButton: ImageView
    private lateinit var locationManager: LocationManager
    private lateinit var pendingResult: PendingResult<LocationSettingsResult>
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationSettingsRequest: LocationSettingsRequest.Builder
    private lateinit var googleApiClient: GoogleApiClient
    private var context: Context? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Both coordinates start at 0.0, and the punch handler reads 0.0 as "no location yet". They
     * keep their last values, so a later failed lookup leaves the earlier fix in place.
     */
    var lat = 0.0
    var lng = 0.0
    private var mTracker: Tracker? = null
    lateinit var sessionManager: SessionManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val application = application as AppController
        mTracker = application.defaultTracker
        val intentFilter = IntentFilter("reset")
        val context = this
        // Registration happens before the views are bound, but delivery goes through the main
        // looper, so onReceive cannot run in the middle of onCreate.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadCastReceiver, intentFilter)
        sessionManager = SessionManager(context)
        parent = findViewById(R.id.parent)
        progressBar = findViewById(R.id.progress_bar)
        // Checks GPS as soon as the screen opens, so the settings dialog can appear before the
        // user taps anything.
        checkForGps()
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        Log.e("File Read", LogsCreation().readFile())

        date = findViewById(R.id.date)
        date.text = Utils.getDate()
        time = findViewById(R.id.time)
        time.format24Hour = "HH:mm:ss"
        // load the animation
        val animFadein: Animation = AnimationUtils.loadAnimation(context,
                R.anim.fade_in)
        location = findViewById(R.id.location)
        reporting = findViewById(R.id.reporting)
        // The location icon fetches a fix and posts it with isSos set to true. When GPS is off it
        // only starts the settings flow, and the user has to tap again.
        location.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    getUserLocation(true)
                } else {
                    mEnableGps()
                }
            }
        })
        reporting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@AttendanceActivity, ReportingActivity::class.java)
                startActivity(intent)
            }
        })

        history = findViewById(R.id.history)
        history.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@AttendanceActivity, AttendanceHistoryActivity::class.java)
                startActivity(intent)
            }
        })
        punchButton = findViewById(R.id.punch)
        // Sets the first image from the stored type before any click can toggle it.
        setButton()

        punchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Punching needs the GPS provider on, then the fine location permission, and only
                // then a location lookup. Each missing step stops the punch, and the user must tap
                // again.
                if (isGpsOn()) {


                    if (ActivityCompat.checkSelfPermission(this@AttendanceActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@AttendanceActivity, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 999)

                    } else {

                        getUserLocation(false) {
                            // Either coordinate being exactly 0.0 counts as no fix yet. This
                            // happens when lastLocation has never returned a location since the
                            // activity started.
                            if (lat != 0.0 && lng != 0.0) {
                                // Blocks repeat taps and shows progress for 5000 ms. The delay is
                                // a fixed time and is not tied to when storing finishes.
                                punchButton.isEnabled = false
                                progressBar.visibility = View.VISIBLE
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        punchButton.isEnabled = true
                                        progressBar.visibility = View.GONE
                                    }
                                }, 5000)

                                val attendanceModel = AttendanceModel()
                                attendanceModel.lat = lat
                                attendanceModel.lng = lng
                                attendanceModel.time = Utils.getTimestamp()
                                // Toggles the state. For example, stored type 0 records a type 0
                                // punch, saves 1 and shows the punch_out image. The next tap then
                                // records type 1, saves 0 and shows punch_in again.
                                if (sessionManager.attendanceType == 0) {
                                    attendanceModel.type = 0
                                    sessionManager.attendanceType = 1
                                    punchButton.setImageResource(R.drawable.punch_out)
                                    punchButton.startAnimation(animFadein)
                                } else {
                                    attendanceModel.type = 1
                                    sessionManager.attendanceType = 0
                                    punchButton.setImageResource(R.drawable.punch_in)
                                    punchButton.startAnimation(animFadein)
                                }
                                attendanceModel.ipAddress = Utils.getLocalIpAddress()
                                attendanceModel.userId = sessionManager.userId

                                Log.e("Attendance data ", Gson().toJson(attendanceModel))
                                // The reset date is written on every successful punch, before the
                                // record is handed to storeAttendanceData.
                                sessionManager.lastResetDate = Utils.getDateInDisplayFormat()
                                Utils.storeAttendanceData(this@AttendanceActivity, attendanceModel)
                            } else {
                                // Shown when no coordinates are stored yet. No record is created
                                // and the attendance type is left unchanged.
                                Toast.makeText(this@AttendanceActivity, "Wait a moment! Please Try Again ", Toast.LENGTH_SHORT).show()
                            }
                        }

                    }
                } else {
                    mEnableGps()
                }

            }
        })


    }

    /**
     * Refreshes locationManager on each call, so the lateinit field is always assigned before
     * anything reads it.
     */
    internal fun isGpsOn(): Boolean {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Posts userId, lat and lng as JSON to the server's addLocation endpoint and reports the
     * outcome in a Snackbar on the parent layout.
     */
    private fun makeSosRequest() {

        val obj = JSONObject()
        val userId = sessionManager.userId
        obj.put("userId", userId)
        obj.put("lat", lat)
        obj.put("lng", lng)
        Log.e("SOS Request ", obj.toString())
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, AppController.getServerUrl() + "/mobile/addLocation/v1", obj,
                Response.Listener { response ->

                    Log.e("SOS response ", response.toString())
                    try {
                        // Only an explicit isError of true shows the server's msg. A response
                        // without isError counts as success. If msg is missing, the JSONException
                        // is logged and no Snackbar appears.
                        if (response.has("isError") && response.getBoolean("isError")) {

                            Snackbar.make(parent, response.getString("msg"), Snackbar.LENGTH_LONG).show()
                        } else {
                            Snackbar.make(parent, "Success", Snackbar.LENGTH_LONG).show()
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()

                    }
                }, Response.ErrorListener { error ->
            error.printStackTrace()
            Snackbar.make(parent, "Request failed! Please Try Again", Snackbar.LENGTH_LONG).show()
        })
        // Waits up to 30000 ms with zero retries and a 0 backoff multiplier, so a single timeout
        // or error goes straight to the failure Snackbar.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                0,
                0f)

        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Type 0 means the next action is a punch in, so the punch_in image shows. Any other value
     * shows punch_out.
     */
    private fun setButton() {
        if (sessionManager.attendanceType == 0) {
            punchButton.setImageResource(R.drawable.punch_in)
        } else {
            punchButton.setImageResource(R.drawable.punch_out)
        }
    }

    private fun checkForGps() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "Gps is Enabled", Toast.LENGTH_SHORT).show()

        } else {
            mEnableGps()
        }

    }

    /**
     * Disconnects an earlier client before building a new one, so repeated calls leave only one
     * client connected. The settings check starts right after connect() and does not wait for
     * onConnected.
     */
    internal fun mEnableGps() {
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build()
        googleApiClient.connect()
        mLocationSetting()
    }

    /**
     * Describes a high-accuracy request at 1000 ms intervals. The settings check asks whether the
     * device's current settings can satisfy such a request.
     */
    private fun mLocationSetting() {
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 1000

        locationSettingsRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        mResult()
    }

    private fun mResult() {
        pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                locationSettingsRequest.build())
        pendingResult.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(locationSettingsResult: LocationSettingsResult) {
                val status = locationSettingsResult.status
                val statusCode = status.statusCode
                // Only RESOLUTION_REQUIRED opens the system dialog. Other failure codes end
                // silently, and a dialog that fails to launch is ignored.
                if (statusCode != LocationSettingsStatusCodes.SUCCESS) {
                    if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // The dialog's outcome comes back through onActivityResult under
                            // request code 999.
                            status.startResolutionForResult(this@AttendanceActivity,
                                    999)
                        } catch (e: IntentSender.SendIntentException) {
                        }

                    }
                }
            }
        })
    }

    /**
     * The connection callbacks do nothing. The settings check in mResult runs whether or not the
     * connection succeeds.
     */
    override fun onConnected(connectionHint: Bundle?) {

    }

    override fun onConnectionFailed(result: ConnectionResult) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After a grant, the location is only fetched and stored, and no punch or server post
        // follows. An empty results array, as with a cancelled request, counts as a denial.
        if (requestCode == 999) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocation(false)
            } else {
                Toast.makeText(this, "Please grant app permissions", Toast.LENGTH_SHORT).show()
            }

        }
    }

    // Stores the last known location, then runs onLocation; sends an SOS request with it when isSos is true
    internal fun getUserLocation(isSos:Boolean, onLocation: (() -> Unit)? = null) {

        // Requesting the permission here ends the call. The callback is not invoked, and the flow
        // resumes only through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this@AttendanceActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@AttendanceActivity, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),  999)

        } else {

            if (mFusedLocationClient != null) {
                val locationTask = mFusedLocationClient!!.lastLocation
                // lastLocation returns a cached fix. Its result is null when the device has no
                // recent location, and that case is handled inside the listener.
                if (locationTask != null) {
                    // The activity-scoped listener is removed automatically when the activity
                    // stops, so no callback reaches a stopped screen.
                    locationTask.addOnSuccessListener(this) { location: Location? ->

                        if (location != null) {
                            lat = location.latitude
                            lng = location.longitude
                            Log.e("Location", " location Lat: " + location.latitude + " Lng: " + location.longitude)
                            if(isSos)
                            {
                                makeSosRequest()
                            }
                        }
                        // Runs even when no location was found. The caller then sees whatever lat
                        // and lng already held, which is 0.0 until a first fix.
                        onLocation?.invoke()
                    }
                }
            }


        }


    }

    override fun onResume() {
        super.onResume()
        // Sends a screen-view hit each time the screen returns to the foreground, not only on
        // first creation.
        mTracker?.setScreenName("Screen ~$TAG")
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onDestroy() {
        // Undoes the registration from onCreate, and disconnects the settings client if mEnableGps
        // ever created one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null intent leaves states null, and the cancel branch then treats GPS as not usable.
        val states = data?.let { LocationSettingsStates.fromIntent(it) }
        // requestCode is not checked, so any result that reaches this activity goes through this
        // branch. RESULT_OK needs no action because the next GPS-dependent tap checks the provider
        // again.
        if (resultCode == Activity.RESULT_OK) {

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // The reminder is skipped only when the returned states confirm GPS is usable, for
            // example when the user cancelled but GPS was already on.
            if (states?.isGpsUsable != true)
                Toast.makeText(this, "Please Enable GPS ", Toast.LENGTH_SHORT).show()
        }

    }

}
