/*
 * When run on a day other than the stored last reset date, sets the session attendance type back
 * to 0 and sends a local "reset" broadcast for listeners in the app; on the same day it only logs,
 * and it always returns SUCCESS so the work is never retried.
 */
package in.soldatia.attendance.storage.workers;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import androidx.work.Worker;

import in.soldatia.attendance.controller.SessionManager;
import in.soldatia.attendance.controller.Utils;

public class ResetAttendance extends Worker {

    @Override
    @NonNull
    public WorkerResult doWork() {
        SessionManager sessionManager = new SessionManager(getApplicationContext());
        if(sessionManager.getLastResetDate().equalsIgnoreCase(Utils.getDateInDisplayFormat())) { Log.e("Attendance Reset ", "Failure"); }
        else {
            sessionManager.setAttendanceType(0);
            Log.e("Attendance Reset ", "Success");
            Intent intent = new Intent("reset");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        return WorkerResult.SUCCESS;
    }
}
