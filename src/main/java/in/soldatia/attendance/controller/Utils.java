/*
 * Static helpers shared by the screens: the device's IPv4 address, the current time in three fixed
 * formats, and the two WorkManager jobs. storeAttendanceData writes a punch to the Room table and
 * queues a one-shot upload that waits for a network. resetAttendance keeps a single periodic reset
 * job. Both use the WorkManager that AppController.onCreate starts, so they must not run before
 * it.
 */
package in.soldatia.attendance.controller;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import in.soldatia.attendance.storage.AppDatabase;
import in.soldatia.attendance.storage.dao.AttendanceModel;
import in.soldatia.attendance.storage.workers.AttendanceWorker;
import in.soldatia.attendance.storage.workers.ResetAttendance;

public class Utils {
    public static final String RESET_TAG = "resetAttendance";

    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first IPv4
     * address that is not loopback. IPv6 addresses are skipped. An empty string comes back when
     * none is found or when the enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDate() {
        return format("EEEE, dd MMMM yyyy");
    }

    public static String getDateInDisplayFormat() {
        return format("dd-MMM-yyyy");
    }

    /**
     * Zero-padded fields, largest first, so timestamps taken in one zone sort as strings in time
     * order.
     */
    public static String getTimestamp() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads. Locale.US keeps month and day names in English, and the device's default time zone
     * applies.
     */
    private static String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /* Stores a punch and schedules its upload for when a network is there. */
    public static void storeAttendanceData(Context context, AttendanceModel attendanceModel) {
        // The row is written before the upload is queued, so the worker finds it to send. Every
        // call queues a request of its own.
        AppDatabase.getDatabase(context).getAttendanceDao().insert(attendanceModel);
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(AttendanceWorker.class).setConstraints(constraints).build());
    }

    /* Schedules the reset check, which sets the next punch back to "in" once the day has changed. */
    public static void resetAttendance() {
        // Cancelling by tag first means repeated calls, such as one per login, leave exactly one
        // periodic job. 15 minutes is the shortest period WorkManager allows.
        WorkManager.getInstance().cancelAllWorkByTag(RESET_TAG);
        WorkManager.getInstance().enqueue(new PeriodicWorkRequest.Builder(ResetAttendance.class, 15, TimeUnit.MINUTES)
                .addTag(RESET_TAG).build());
    }
}
