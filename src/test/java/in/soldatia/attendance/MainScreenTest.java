/*
 * Robolectric tests of the main punch screen. They cover the day and clock shown, the GPS settings
 * check, storing a punch with its location, the upload WorkManager runs afterwards, a retried
 * upload, sharing the location and the daily reset. setUp stores user 101 in the session and turns
 * the GPS provider on. fixAt grants the location permission and sets a last known fix. online
 * gives the active network validated internet, so the upload's CONNECTED constraint is met. Upload
 * and reset jobs are started directly through WorkManagerImpl rather than waited for.
 */
package in.soldatia.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.LocationSettingsStates;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;


import androidx.work.State;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import in.soldatia.attendance.activity.AttendanceActivity;
import in.soldatia.attendance.activity.AttendanceHistoryActivity;
import in.soldatia.attendance.activity.ReportingActivity;
import in.soldatia.attendance.controller.SessionManager;
import in.soldatia.attendance.controller.Utils;
import in.soldatia.attendance.storage.AppDatabase;
import in.soldatia.attendance.storage.dao.AttendanceDao;
import in.soldatia.attendance.storage.dao.AttendanceModel;
import server.AttendanceServer;

public class MainScreenTest extends ServerTestBase {
    private LocationManager locationManager;
    private SessionManager session;
    private AttendanceDao dao;

    @Before
    public void setUp() {
        session = new SessionManager(app);
        session.setUserId(101);
        dao = AppDatabase.getDatabase(app).getAttendanceDao();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the provider on, the screen's GPS check passes, which the first test sees as its
        // Gps is Enabled toast.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fixAt(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The stored and shared coordinates come from this fix, as the punch and location tests
        // check.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static int shownImage(Activity main) {
        // Compares by the drawable's resource id, so the check tells whether punch_in or punch_out
        // is set.
        return shadowOf(((ImageView) main.findViewById(R.id.punch)).getDrawable()).getCreatedFromResId();
    }

    /* One tap: the punch is stored once the fix that it asks for has come. */
    private AttendanceActivity punched() {
        AttendanceActivity main = Robolectric.setupActivity(AttendanceActivity.class);
        main.findViewById(R.id.punch).performClick();
        // Idling runs what the tap posted, so the punch is stored before this method returns.
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    private void online() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Internet plus validated capabilities on the active network make it count as connected
        // for the upload's constraint.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /* The upload that the punch scheduled, if any yet, read off the main thread as WorkManager's database asks. */
    private static WorkSpec upload() {
        return CompletableFuture.supplyAsync(() -> {
            WorkSpecDao specs = WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao();
            // Takes the first work spec, so it relies on the punch's upload being the only job
            // queued.
            return specs.getAllWorkSpecIds().stream().findFirst().map(specs::getWorkSpec).orElse(null);
        }).join();
    }

    @Test
    public void theMainScreenShowsTheDayAndOpensHistoryAndReporting() {
        AttendanceActivity main = Robolectric.setupActivity(AttendanceActivity.class);
        assertEquals(Utils.getDate(), ((TextView) main.findViewById(R.id.date)).getText().toString());
        // The clock shows 24-hour time with seconds.
        assertEquals("HH:mm:ss", ((TextClock) main.findViewById(R.id.time)).getFormat24Hour().toString());
        assertEquals("Gps is Enabled", ShadowToast.getTextOfLatestToast());
        // A fresh session has attendance type 0, so the button offers an in punch.
        assertEquals(R.drawable.punch_in, shownImage(main));
        main.findViewById(R.id.history).performClick();
        assertEquals(AttendanceHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.reporting).performClick();
        assertEquals(ReportingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("Screen ~AttendanceActivity")));
    }

    @Test
    public void withGpsOffTheSettingsCheckAsksToEnableIt() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AttendanceActivity main = Robolectric.setupActivity(AttendanceActivity.class);
        shadowOf(main.getMainLooper()).idle();
        // The screen started a settings resolution with request code 999.
        assertEquals(999, shadowOf(main).getLastIntentSenderRequest().requestCode);
        Intent cancelled = new Intent();
        // A cancelled result whose settings states report everything off, put into the intent the
        // way a location settings result carries it.
        SafeParcelableSerializer.serializeToIntentExtra(new LocationSettingsStates(false, false, false, false, false, false),
                cancelled, "com.google.android.gms.location.LOCATION_SETTINGS_STATES");
        shadowOf(main).callOnActivityResult(999, Activity.RESULT_CANCELED, cancelled);
        assertEquals("Please Enable GPS ", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion can only see a toast from the second result.
        ShadowToast.reset();
        // Null data must lead to the same toast, so the screen copes without the settings states.
        shadowOf(main).callOnActivityResult(999, Activity.RESULT_CANCELED, null);
        assertEquals("Please Enable GPS ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePermissionOrAFixAPunchIsNotStored() {
        AttendanceActivity main = Robolectric.setupActivity(AttendanceActivity.class);
        main.findViewById(R.id.punch).performClick();
        // The first tap, without the permission, only asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.findViewById(R.id.punch).performClick();
        shadowOf(main.getMainLooper()).idle();
        // With the permission granted but no fix set, the tap stores nothing and asks the user to
        // try again.
        assertEquals("Wait a moment! Please Try Again ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dao.getAllAttendance().length);
    }

    @Test
    public void aPunchIsStoredAndTheButtonFlips() {
        fixAt(12.9716, 77.5946);
        AttendanceActivity main = punched();
        AttendanceModel[] rows = dao.getAllAttendance();
        assertEquals(1, rows.length);
        assertEquals(12.9716, rows[0].getLat(), 0);
        assertEquals(77.5946, rows[0].getLng(), 0);
        // The first punch of a fresh session is an in punch (type 0). The session then expects an
        // out (1), and the button flips.
        assertEquals(0, rows[0].getType());
        assertEquals(101L, (long) rows[0].getUserId());
        // Stored in the yyyy-MM-dd HH:mm:ss form of Utils.getTimestamp.
        assertTrue(rows[0].getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(R.drawable.punch_out, shownImage(main));
        assertEquals(1, session.getAttendanceType());
    }

    @Test
    public void storedPunchesAreUploadedAndThenDeleted() throws Exception {
        online();
        fixAt(12.9716, 77.5946);
        punched();
        // The server has the punch and the local row is gone, so the row is deleted only after a
        // successful upload.
        waitFor(() -> server.punches.size() == 1 && dao.getAllAttendance().length == 0);
        assertEquals(101, server.punches.get(0).userId());
        assertEquals(0, server.punches.get(0).type());
        assertEquals(77.5946, server.punches.get(0).lng(), 0);
    }

    @Test
    public void aFailedUploadIsTriedAgain() throws Exception {
        online();
        fixAt(12.9716, 77.5946);
        // Stopped before the punch, so the first upload attempt fails.
        server.stop();
        punched();
        waitFor(() -> {
            WorkSpec upload = upload();
            // One finished attempt with nothing running means the failed run is over.
            return upload != null && upload.runAttemptCount == 1 && !working();
        });
        WorkSpec upload = upload();
        // ENQUEUED after a failed run means WorkManager keeps the job for another attempt.
        assertEquals(State.ENQUEUED, upload.state);
        // Port 0 takes any free port. The property is set afterwards, and
        // AppController.getServerUrl reads it per request, so the retry goes to the new server.
        server = new AttendanceServer(0);
        System.setProperty("attendance.server", server.url());
        // Starts the retry now instead of waiting out WorkManager's backoff.
        WorkManagerImpl.getInstance().startWork(upload.id);
        waitFor(() -> server.punches.size() == 1 && dao.getAllAttendance().length == 0);
    }

    @Test
    public void sharingTheLocationSendsTheFix() throws Exception {
        fixAt(12.9716, 77.5946);
        AttendanceActivity main = Robolectric.setupActivity(AttendanceActivity.class);
        // The location button sends the current fix. The snackbar then shows the server's reply.
        main.findViewById(R.id.location).performClick();
        waitFor(() -> snackbarText(main) != null);
        assertEquals("Success", snackbarText(main));
        // The server recorded the fix's latitude.
        assertEquals(12.9716, server.locations.get(0).get("lat").getAsDouble(), 0);
    }

    /* Runs the reset that login schedules, as its period comes round. */
    private void runScheduledReset(BooleanSupplier done) throws Exception {
        Utils.resetAttendance();
        waitFor(() -> scheduledResets().size() == 1);
        // Starts the periodic job at once rather than after its 15-minute period.
        WorkManagerImpl.getInstance().startWork(scheduledResets().get(0).getId().toString());
        waitFor(done);
    }

    @Test
    public void onANewDayTheNextPunchIsInAgain() throws Exception {
        session.setAttendanceType(1);
        // A stored reset date that differs from today's is what makes the reset act, as this test
        // shows.
        session.setLastResetDate("14-Dec-2026");
        ActivityController<AttendanceActivity> opened = Robolectric.buildActivity(AttendanceActivity.class).setup();
        AttendanceActivity main = opened.get();
        assertEquals(R.drawable.punch_out, shownImage(main));
        // The image flips while the screen stays open, so the screen hears the reset as it
        // happens.
        runScheduledReset(() -> shownImage(main) == R.drawable.punch_in);
        assertEquals(0, session.getAttendanceType());
        opened.destroy();
        // sendBroadcast returns false when no receiver matches, so destroying the screen removed
        // its reset receiver.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("reset")));
    }

    @Test
    public void onTheSameDayTheResetChangesNothing() throws Exception {
        session.setAttendanceType(1);
        // Today's date in display form, so the reset finds the day unchanged.
        session.setLastResetDate(Utils.getDateInDisplayFormat());
        ShadowLog.clear();
        // The worker's log entry shows it ran. The type staying at 1 shows it left the session
        // alone.
        runScheduledReset(() -> !ShadowLog.getLogsForTag("Attendance Reset ").isEmpty());
        assertEquals(1, session.getAttendanceType());
    }
}
