/*
 * Lists the user's attendance records (day, in and out time, total hours) for a date range.
 * onCreate wires the toolbar, the list and the range button, then loads once with both dates
 * empty. Picking a range calls back onDateSet, which formats the two dates and reloads through
 * getHistory. Each response replaces the contents of historyData, the list the adapter was built
 * on. A blocking progress dialog covers each request from send until a response or error arrives.
 */
package `in`.soldatia.attendance.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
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
import com.borax12.materialdaterangepicker.date.DatePickerDialog
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import `in`.soldatia.attendance.R
import `in`.soldatia.attendance.adapters.HistoryAdapter
import `in`.soldatia.attendance.controller.AppController
import `in`.soldatia.attendance.controller.SessionManager
import `in`.soldatia.attendance.models.HistoryModel
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

class AttendanceHistoryActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {


    lateinit var historyAdapter: HistoryAdapter
    lateinit var historyList: RecyclerView
    lateinit var sessionManager: SessionManager
    lateinit var parent: LinearLayout
    lateinit var toolbar: Toolbar
    lateinit var date: ImageView
    private var mTracker: Tracker? = null
    private val TAG = AttendanceHistoryActivity::class.java.simpleName
    /**
     * Passed by reference to HistoryAdapter in setupRecyclerView. getHistory clears and refills it
     * rather than replacing it, so the adapter keeps seeing the same list.
     */
    var historyData = ArrayList<HistoryModel>()

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int, yearEnd: Int,
                           monthOfYearEnd: Int, dayOfMonthEnd: Int) {
        val date = "You picked the following date: From- $dayOfMonth/${monthOfYear + 1}/$year To $dayOfMonthEnd/${monthOfYearEnd + 1}/$yearEnd"
        // The picker's months are zero-based, hence the +1. Fields are not zero-padded, so month
        // index 2 and day 5 end the string in "-3-5".
        val startDate = "$year" + "-" + (monthOfYear + 1) + "-" + dayOfMonth
        val endDate = "$yearEnd" + "-" + (monthOfYearEnd + 1) + "-" + dayOfMonthEnd
        Log.e("Date", "$startDate $endDate")
        getHistory(startDate, endDate)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        mTracker = (application as AppController).defaultTracker
        sessionManager = SessionManager(this)
        parent = findViewById(R.id.parent)
        date = findViewById(R.id.date_button)
        date.visibility = View.VISIBLE
        date.setOnClickListener {
            showDatePicker()
        }

        setupToolbar()
        setupRecyclerView()
        // The first load sends empty strings for both dates; the user id is the only other value
        // in the request.
        getHistory("", "")
    }

    private fun getHistory(startDate: String, endDate: String) {
        val pd = ProgressDialog(this)
        pd.setMessage("Loading....")
        // Not cancellable, so it stays up until one of the dismiss calls in the response or error
        // callbacks runs.
        pd.setCancelable(false)
        pd.show()

        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("userId", sessionManager.userId.toLong())
            jsonRequest.put("startDate", startDate)
            jsonRequest.put("endDate", endDate)
            Log.e("history Request ", jsonRequest.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val attendanceFetchRequest = JsonObjectRequest(Request.Method.POST, AppController.getServerUrl() + "/mobile/attendanceFetch/v1",
                jsonRequest.toString(), Response.Listener<JSONObject> { response ->
            Log.e("Login Response ", response.toString())
            // Cleared on every response, before the error check, so a new range never keeps rows
            // from the previous one.
            historyData.clear()
            try {
                if (response.has("isError") && response.getBoolean("isError")) {
                    // When isError is true, the server's msg is shown in a Snackbar anchored on
                    // the parent layout and no rows are parsed.
                    val snackBar = Snackbar.make(parent, response.getString("msg"), Snackbar.LENGTH_LONG)
                    snackBar.show()
                } else {
                    val dates = response.getJSONArray("data")
                    val length = dates.length()
                    for (i in 0 until length) {
                        val time = dates.getJSONObject(i)
                        val model = HistoryModel()
                        model.inTime = time.getString("inTime")
                        model.outTime = time.getString("outTime")
                        // The server's totalHours and day fields map to duration and date. Any
                        // missing field throws, which ends the loop and skips the adapter
                        // notification.
                        model.duration = time.getString("totalHours")
                        model.date = time.getString("day")
                        historyData.add(model)
                    }
                    historyAdapter.notifyDataSetChanged()
                }
                pd.dismiss()
            } catch (e: JSONException) {
                e.printStackTrace()
                // The dialog is also dismissed on this path, including when msg is missing from an
                // error response.
                pd.dismiss()
            }
        }, Response.ErrorListener { error ->
            error.printStackTrace()
            // Network failures and timeouts only dismiss the dialog; nothing is shown to the user.
            pd.dismiss()
        })

        // 30 second timeout, no retries
        attendanceFetchRequest.retryPolicy = DefaultRetryPolicy(
                30000, 0,
                0f)
        AppController.getInstance().addToRequestQueue(attendanceFetchRequest)
    }

    private fun showDatePicker() {
        val currentDate = Calendar.getInstance()
        val datePickerDialog = com.borax12.materialdaterangepicker.date.DatePickerDialog.newInstance(
                this,
                currentDate.get(Calendar.YEAR),
                currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DAY_OF_MONTH)
                               )
        // The picker opens on today and caps the range at today, so future dates cannot be picked.
        // The activity receives the result in onDateSet.
        datePickerDialog.setMaxDate(currentDate)
        datePickerDialog.show(fragmentManager, "Datepickerdialog")
    }

    private fun setupRecyclerView() {
        historyList = findViewById<RecyclerView>(R.id.history_list)
        val layoutManager = LinearLayoutManager(this)
        historyAdapter = HistoryAdapter(this, historyData)
        historyList.layoutManager = layoutManager
        historyList.adapter = historyAdapter
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Attendance History"
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // TAG is the class's simple name, so the screen is recorded as that name after the prefix.
        mTracker?.setScreenName("Screen ~" + TAG)
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())
    }
}
