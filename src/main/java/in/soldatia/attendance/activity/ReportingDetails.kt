/*
 * Shows the attendance punches of one reported person as a list. The punches arrive as a
 * serialized ArrayList of AttendanceModel under the intent extra "rd". onCreate reads the extra
 * and builds the list only when it holds at least one record. Otherwise the RecyclerView gets no
 * adapter and stays empty. The toolbar uses the same "Reporting" title as the report screen.
 */
package `in`.soldatia.attendance.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import `in`.soldatia.attendance.R
import `in`.soldatia.attendance.adapters.AttendanceAdapter
import `in`.soldatia.attendance.controller.AppController
import `in`.soldatia.attendance.storage.dao.AttendanceModel
import java.util.ArrayList

class ReportingDetails : AppCompatActivity() {
    private val TAG = ReportingDetails::class.java.simpleName
    private lateinit var toolbar: Toolbar
    private var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporting_details)
        // Obtain the shared Tracker instance.
        val application = application as AppController
        mTracker = application.defaultTracker
        // Both the intent and the "rd" extra are checked before casting, so a launch without the
        // extra simply shows an empty screen.
        if (intent != null && intent.hasExtra("rd")) {
            val data = intent.getSerializableExtra("rd") as ArrayList<AttendanceModel>
            if (data != null && data.size > 0) setupRecyclerView(data)
        }

        setupToolbar()
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Reporting"
        toolbar.setSubtitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()

        }
        return true
    }

    /**
     * The adapter is created once over the passed list. Nothing here changes that list afterwards,
     * so no notify calls are needed.
     */
    private fun setupRecyclerView(attendanceData: ArrayList<AttendanceModel>) {

        val recyclerview = findViewById<RecyclerView>(R.id.attendance_list)
        val llm = LinearLayoutManager(this)
        recyclerview.layoutManager = llm
        recyclerview.addItemDecoration(DividerItemDecoration(recyclerview.context, DividerItemDecoration.VERTICAL))
        val mAdapter = AttendanceAdapter(attendanceData)
        recyclerview.adapter = mAdapter

    }

    /**
     * A screen-view hit is sent on each resume under this class's name.
     */
    override fun onResume() {
        super.onResume()
        mTracker?.setScreenName("Screen ~" + TAG)
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())
    }
}
