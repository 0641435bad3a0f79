/*
 * Shows the attendance report the server returns for one day. The day is today by default, and a
 * date picker can change it. onCreate sets up the views, toolbar and list, then loads today's
 * data. Each date picked updates selectedDate and the toolbar subtitle, then loads again.
 * getReportingData posts the user id and date, parses each returned person into a ReportingModel
 * with its attendance punches, refills reportData in place and notifies the adapter. The two
 * scratch lists are used only while parsing, to order rows before they are appended.
 */
package `in`.soldatia.attendance.activity

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import `in`.soldatia.attendance.R
import `in`.soldatia.attendance.adapters.ReportingAdapter
import `in`.soldatia.attendance.controller.AppController
import `in`.soldatia.attendance.controller.SessionManager
import `in`.soldatia.attendance.storage.dao.AttendanceModel
import `in`.soldatia.attendance.models.ReportingModel
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class ReportingActivity : AppCompatActivity() {

    private val TAG = ReportingActivity::class.java.simpleName
    private lateinit var toolbar: Toolbar
    /**
     * Handed to ReportingAdapter once in setupRecyclerView. It is cleared and refilled in place
     * rather than replaced, so the adapter always sees the current rows.
     */
    var reportData = ArrayList<ReportingModel>()
    lateinit var reportingAdapter: ReportingAdapter
    lateinit var parent: LinearLayout
    lateinit var sessionManager: SessionManager
    lateinit var date: ImageView
    /**
     * Kept so the indefinite "No Data Found" bar can be dismissed by a later load that does return
     * rows.
     */
    var snackbar: Snackbar? = null
    /**
     * Collects rows with neither an in time nor a full in/out pair during parsing. These go last.
     */
    var temData = ArrayList<ReportingModel>()
    /**
     * Collects rows that have an in time but no out time during parsing. These go after the
     * complete rows.
     */
    var inTimeTempData = ArrayList<ReportingModel>()
    /**
     * Sent as the "date" request parameter. It starts as today in yyyy-MM-dd and is replaced by
     * the picker's own string.
     */
    var selectedDate: String = ""
    var displayDate: String = ""
    private var mTracker: Tracker? = null
    /**
     * Subtitle format, for example 05-Mar-2000 style. The request format below uses numeric
     * months.
     */
    var displayFormat = SimpleDateFormat("dd-MMM-yyyy")
    var dateFormat = SimpleDateFormat("yyyy-MM-dd")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporting)
        // Obtain the shared Tracker instance.
        val application = application as AppController
        mTracker = application.defaultTracker
        sessionManager = SessionManager(this)
        parent = findViewById(R.id.parent)
        date = findViewById(R.id.date_button)
        // The layout's shared header icons are toggled here: only the date button is shown, and
        // the location icon keeps its space while hidden.
        date.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.reporting).visibility = View.GONE
        findViewById<ImageView>(R.id.location).visibility = View.INVISIBLE
        date.setOnClickListener {
            showDatePicker()
        }
        // setupToolbar must run before the subtitle is set and setupRecyclerView before the first
        // load, because toolbar and reportingAdapter are lateinit and are used by those later
        // steps.
        setupToolbar()
        setupRecyclerView()
        val c = Date()
        selectedDate = dateFormat.format(c)
        displayDate = displayFormat.format(c)
        toolbar.subtitle = displayDate
        getReportingData()
    }

    private fun setupRecyclerView() {
        val mRecyclerView = findViewById<RecyclerView>(R.id.reporting_list)
        val llm = LinearLayoutManager(this)
        mRecyclerView.layoutManager = llm
        reportingAdapter = ReportingAdapter(reportData)
        mRecyclerView.addItemDecoration(DividerItemDecoration(mRecyclerView.context, DividerItemDecoration.VERTICAL))
        mRecyclerView.adapter = reportingAdapter
    }

    private fun showDatePicker() {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this, { view, selectedYear, selectedMonth, selectedDay ->
            Log.e("Date", "Year: $selectedYear Month: ${selectedMonth + 1} Day: $selectedDay")
            // The picker's month is zero-based, so January arrives as 0 and is written as 1. Month
            // and day are not zero-padded here.
            val date = "$selectedYear-${(selectedMonth + 1)}-$selectedDay"
            selectedDate = date

            val calendar = Calendar.getInstance()
            // Calendar.set takes the zero-based month directly, so no adjustment is needed for the
            // display string.
            calendar.set(selectedYear, selectedMonth, selectedDay)

            displayDate = displayFormat.format(calendar.time)
            toolbar.subtitle = displayDate
            Log.e("selected Date : ", selectedDate)
            getReportingData()

        }, year, month, day)
        datePickerDialog.show()
    }

    private fun getReportingData() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Loading....")
        // Tapping outside hides the dialog, but the request keeps running and its listeners still
        // update the list.
        progressDialog.setCanceledOnTouchOutside(true)
        progressDialog.show()

        val params = JSONObject()
        try {
            params.put("userId", sessionManager.userId)
            params.put("date", selectedDate)
            Log.e("reporting params ", params.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Volley delivers both listeners on the main thread, so they can touch the views and the
        // adapter's list directly.
        val attendanceReq = JsonObjectRequest(Request.Method.POST, AppController.getServerUrl() + "/mobile/employeeAttendances/v1", params.toString(),
                Response.Listener { response ->
                    Log.e("Response ", response.toString())
                    // All three lists are emptied first so that repeated loads never accumulate
                    // rows from an earlier date.
                    reportData.clear()
                    inTimeTempData.clear()
                    temData.clear()
                    try {
                        // A server-reported error shows its message and leaves the list cleared.
                        // Only the else branch rebuilds and notifies the adapter.
                        if (response.has("isError") && response.getBoolean("isError")) {
                            Snackbar.make(parent, response.getString("msg"), Snackbar.LENGTH_LONG).show()
                        } else {
                            val data = response.getJSONArray("data")
                            val len = data.length()
                            for (i in 0 until len) {
                                val dt = data.getJSONObject(i)
                                val md = ReportingModel()
                                md.userId = dt.getLong("userId")
                                md.name = dt.getString("name")
                                // Optional fields are assigned only when present and non-null, so
                                // missing values keep whatever the model starts with.
                                if (dt.has("totalHours") && !dt.isNull("totalHours"))
                                    md.totalHours = dt.getString("totalHours")
                                if (dt.has("inTime") && !dt.isNull("inTime"))
                                    md.inTime = dt.getString("inTime")
                                if (dt.has("outTime") && !dt.isNull("outTime"))
                                    md.outTime = dt.getString("outTime")
                                if (dt.has("attendance") && !dt.isNull("attendance")) {
                                    val attendanceData = dt.getJSONArray("attendance")
                                    val aData = ArrayList<AttendanceModel>()
                                    val aLen = attendanceData.length()
                                    for (j in 0 until aLen) {
                                        val adt = attendanceData.getJSONObject(j)
                                        val aModel = AttendanceModel()
                                        aModel.id = adt.getLong("ATTENDANCE_ID")
                                        aModel.userId = adt.getLong("USER_ID")
                                        aModel.type = adt.getInt("TYPE")
                                        val time = adt.getString("TIME")
                                        // Keeps characters 11 to 15 of TIME, which is the HH:mm
                                        // part when the string is shaped like yyyy-MM-dd HH:mm:ss.
                                        // A shorter string throws StringIndexOutOfBoundsException,
                                        // which this catch does not handle.
                                        aModel.time = time.substring(11, 16)
                                        aModel.lat = adt.getDouble("LATITUDE")
                                        aModel.lng = adt.getDouble("LONGITUDE")
                                        aData.add(aModel)
                                    }
                                    md.list = aData
                                }
                                // Rows are bucketed by how much timing they have. For example, A
                                // with both times, B with only an in time and C with neither end
                                // up ordered A, B, C whatever order the server sent. A
                                // one-character value counts as absent.
                                if (md.inTime.length > 1 && md.outTime.length > 1)
                                    reportData.add(md)
                                else if (md.inTime.length > 1)
                                    inTimeTempData.add(md)
                                else
                                    temData.add(md)
                            }
                            // The partial and empty buckets are appended after the complete rows,
                            // then cleared.
                            if (inTimeTempData.size > 0) {
                                val len2 = inTimeTempData.size
                                for (i in 0 until len2) {
                                    reportData.add(inTimeTempData[i])
                                }
                                inTimeTempData.clear()
                            }
                            if (temData.size > 0) {
                                val len2 = temData.size
                                for (i in 0 until len2) {
                                    reportData.add(temData[i])
                                }
                                temData.clear()
                            }
                            reportingAdapter.notifyDataSetChanged()
                            // With no rows, an indefinite bar stays until a later non-empty load
                            // dismisses it.
                            if (reportData.size > 0) {
                                snackbar?.dismiss()
                            } else {
                                snackbar = Snackbar.make(parent, "No Data Found", Snackbar.LENGTH_INDEFINITE)
                                snackbar?.show()
                            }
                        }
                        // The dialog is dismissed on every path: success, server error, JSON
                        // failure and network failure.
                        progressDialog.dismiss()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        progressDialog.dismiss()
                    }
                },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    // A failed request empties the list and refreshes the adapter, so no stale
                    // rows from an earlier date remain visible.
                    progressDialog.dismiss()
                    reportData.clear()
                    reportingAdapter.notifyDataSetChanged()
                    Snackbar.make(parent, "Request failed! Please Try Again", Snackbar.LENGTH_LONG).show()
                })
        // Volley timeout of 30 seconds with zero retries and no backoff, so a failure surfaces
        // after one attempt.
        attendanceReq.retryPolicy = DefaultRetryPolicy(30000, 0, 0.0f)
        AppController.getInstance().addToRequestQueue(attendanceReq)
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Reporting"
        toolbar.setSubtitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up navigation acts as back. Every item is reported as handled because the method always
     * returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    /**
     * A screen-view hit is sent on every resume, including returns from other screens, not just on
     * first creation.
     */
    override fun onResume() {
        super.onResume()
        mTracker?.setScreenName("Screen ~" + TAG)
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())
    }

}
