/*
 * Shows the punch times recorded for one day, which the caller picks through the "date" intent
 * extra. onCreate binds a RecyclerView adapter to the timeData list. fetchTimeData then posts the
 * user id and that date to the server. It appends each returned time to that same list and
 * notifies the adapter, so the list is never swapped. The date is also the toolbar title, so it
 * must be read from the intent before either step runs.
 */
package `in`.soldatia.attendance.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import `in`.soldatia.attendance.R
import `in`.soldatia.attendance.adapters.HistoryTimeAdapter
import `in`.soldatia.attendance.controller.AppController
import `in`.soldatia.attendance.controller.SessionManager
import `in`.soldatia.attendance.models.HistoryModel
import org.json.JSONException
import org.json.JSONObject

class AttendanceDetailActivity: AppCompatActivity(){

    lateinit var sessionManager: SessionManager
    lateinit var toolbar: Toolbar
    lateinit var timeList: RecyclerView
    lateinit var timeAdapter: HistoryTimeAdapter
    lateinit var date: String
    private var mTracker: Tracker? = null
    private val TAG = AttendanceDetailActivity::class.java.simpleName
    /**
     * Shared by reference with timeAdapter. Rows are only ever appended here, and the adapter
     * shows them after notifyDataSetChanged.
     */
    var timeData = ArrayList<HistoryModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_details)
        mTracker = (application as AppController).defaultTracker
        sessionManager = SessionManager(this)

        if (intent != null) {
            // Both fetchTimeData and setupToolbar read date, so it has to be assigned here before
            // they are called.
            date = intent.getStringExtra("date")
        }

        timeList = findViewById(R.id.time_list)
        timeList.layoutManager = LinearLayoutManager(this)
        timeAdapter = HistoryTimeAdapter(this, timeData)
        timeList.adapter = timeAdapter

        fetchTimeData()
        setupToolbar()
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = date
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun fetchTimeData() {
        val jsonRequest = JSONObject()
        jsonRequest.put("userId", sessionManager.userId.toLong())
        jsonRequest.put("date", date)

        val attendanceDetailRequest = JsonObjectRequest(Request.Method.POST, AppController.getServerUrl() + "/mobile/attendanceDetail/v1",
                jsonRequest, Response.Listener<JSONObject> { response ->
            Log.e("Response ", response.toString())
            try {
                // A missing isError flag counts as success. Only an explicit true skips parsing,
                // and no message is shown in that case.
                if (!response.has("isError") || !response.getBoolean("isError")) {
                    val dates = response.getJSONArray("data")
                    val count = dates.length()
                    for(i in 0 until count){
                        val times = dates.getJSONObject(i)
                        val model = HistoryModel()
                        // Only each entry's "TIME" field is read, into inTime; no other
                        // HistoryModel field is set on this screen.
                        model.inTime = times.getString("TIME")
                        timeData.add(model)
                    }
                    timeAdapter.notifyDataSetChanged()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            error.printStackTrace()
            Toast.makeText(this, "Request failed! Please Try Again", Toast.LENGTH_SHORT).show()
        })

        // 30 second timeout, no retries
        attendanceDetailRequest.retryPolicy = DefaultRetryPolicy(
                30000, 0,
                0f)
        // Volley runs the listener callbacks on the main thread, so the adapter and the Toast are
        // used directly inside them.
        AppController.getInstance().addToRequestQueue(attendanceDetailRequest)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        // Every item is reported as handled. Only the Up arrow has an action, which returns to the
        // previous screen.
        return true
    }

    override fun onResume() {
        super.onResume()
        mTracker?.setScreenName("Screen ~" + "Attendance Details Activity")
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())
    }
}
