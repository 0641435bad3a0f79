/*
 * Sends every locally stored attendance row to the server as one JSON POST from a background
 * worker and deletes those rows once the server answers. doWork reports SUCCESS when the upload
 * went through or there was nothing to send, and RETRY otherwise. The Volley listeners and the
 * worker thread share a latch and a one-element flag: the worker blocks on the latch until either
 * listener counts it down, then reads the flag.
 */
package in.soldatia.attendance.storage.workers;

import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.soldatia.attendance.controller.AppController;
import in.soldatia.attendance.storage.AppDatabase;
import in.soldatia.attendance.storage.dao.AttendanceDao;
import in.soldatia.attendance.storage.dao.AttendanceModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class AttendanceWorker extends Worker {

    @Override
    @NonNull
    public WorkerResult doWork() {
        return makeAttendanceRequest() ? WorkerResult.SUCCESS : WorkerResult.RETRY;
    }

    // Uploads the stored punches and waits for the answer; false when the upload failed, so that the work is retried
    private boolean makeAttendanceRequest() {

        final AttendanceDao attendanceDao = AppDatabase.getDatabase(getApplicationContext()).getAttendanceDao();
        // An empty store counts as success, so nothing is sent and no retry is asked for.
        if(attendanceDao.getAllAttendance() !=null && attendanceDao.getAllAttendance().length > 0) {
            Gson gson = new Gson();
            final String attendanceData = gson.toJson(attendanceDao.getAllAttendance());
            final CountDownLatch answered = new CountDownLatch(1);
            // A one-element array lets the anonymous listener set the result, since captured
            // locals must be effectively final.
            final boolean[] uploaded = {false};
            Log.e("Complete Attendance ", attendanceData);
            JsonObjectRequest attendanceRequest = new JsonObjectRequest(Request.Method.POST, AppController.getServerUrl() + "/mobile/addAttendance/v1",attendanceData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.e("Attendance Worker -- > " , response.toString());
                    // Remove the uploaded entries from the local store once the server has accepted them
                    Type type = new TypeToken<List<AttendanceModel>>(){}.getType();
                    // The list is rebuilt from the exact JSON that was sent, so only those rows
                    // are deleted by ID; rows stored after the snapshot stay for a later run.
                    ArrayList<AttendanceModel> attendanceModels = new Gson().fromJson(attendanceData, type);
                    attendanceDao.deleteAllLogs(attendanceModels);
                    Log.e("After Delete Worker--> ",new Gson().toJson(attendanceDao.getAllAttendance()));
                    uploaded[0] = true;
                    answered.countDown();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) { error.printStackTrace(); answered.countDown();}
            });
            // 30 second timeout, zero Volley retries and no backoff, so a failure arrives after
            // one attempt and retrying is left to the RETRY result.
            attendanceRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0F));
            AppController.getInstance().addToRequestQueue(attendanceRequest);
            try {
                // doWork must not return before the outcome is known; an interrupt returns false,
                // which becomes RETRY.
                answered.await();
            } catch (InterruptedException e) {
                return false;
            }
            return uploaded[0];
        }
        return true;
    }
}
