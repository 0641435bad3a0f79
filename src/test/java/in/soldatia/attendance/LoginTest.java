/*
 * Robolectric tests of the login screen: the empty-field checks, a rejected login, a good login
 * and the phone-state permission request. A device id is set before each screen starts, and logIn
 * fills both fields and presses the login button. After a good login the test waits for three
 * things. The session must hold the user, the next punch direction and today's reset date. Exactly
 * one reset job must be scheduled, and the main screen must have been started.
 */
package in.soldatia.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import in.soldatia.attendance.activity.AttendanceActivity;
import in.soldatia.attendance.activity.LoginActivity;
import in.soldatia.attendance.controller.SessionManager;
import in.soldatia.attendance.controller.Utils;

public class LoginTest extends ServerTestBase {
    private LoginActivity login;

    @Before
    public void openLogin() {
        // Granted before the screen starts. With the permission denied, the screen asks for it at
        // start, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    private void logIn(String inputId, String password) {
        ((EditText) login.findViewById(R.id.input_id)).setText(inputId);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_otp).performClick();
    }

    @Test
    public void anEmptyFieldIsMarkedAndNothingIsSent() {
        logIn("", "asha@123");
        assertEquals("Please Enter Input Id", ((EditText) login.findViewById(R.id.input_id)).getError().toString());
        logIn("asha", "");
        assertEquals("Please Enter password", ((EditText) login.findViewById(R.id.password)).getError().toString());
        // No dialog appeared at all, so neither empty field let the login go ahead.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        logIn("asha", "wrong");
        // The reply arrives asynchronously, so the test waits for the snackbar before reading it.
        waitFor(() -> snackbarText(login) != null);
        assertEquals("Invalid Input Id or Password", snackbarText(login));
        // A rejected login starts no other screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aGoodLoginKeepsTheUserAndOpensTheMainScreen() throws Exception {
        // An in punch stamped now for user 101 means the next punch is an out, so the session's
        // type should go from 0 to 1 after login.
        punch(101, Utils.getTimestamp(), 0);
        logIn("asha", "asha@123");
        SessionManager session = new SessionManager(app);
        // Waiting on the type covers the asynchronous reply. The other session values are read
        // only afterwards.
        waitFor(() -> session.getAttendanceType() == 1);
        assertEquals(101, session.getUserId());
        assertEquals(Utils.getDateInDisplayFormat(), session.getLastResetDate());
        // Exactly one job, since resetAttendance cancels earlier reset jobs by tag before queueing
        // a new one.
        waitFor(() -> scheduledResets().size() == 1);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aDeniedPhonePermissionIsNotAskedForAgainAtOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity denied = Robolectric.setupActivity(LoginActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        // Answers the screen's own request, with its code 998, as denied.
        denied.onRequestPermissionsResult(998, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so the denial made the screen ask no
        // second time.
        assertSame(asked, shadowOf(denied).getLastRequestedPermission());
    }
}
