/*
 * Drives the manager's reporting screens against the local test server from ServerTestBase.
 * Punches are posted for team members, and user 101's reporting screen is reached through the main
 * screen. Rows are read once the server's answer has filled the list. Any step that reaches the
 * server is followed by waitFor, because answers only land while the main looper is run. The tests
 * rely on the server's users giving 101 a team of three (102, 103 and 104) and giving 102 none.
 */
package in.soldatia.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import in.soldatia.attendance.activity.AttendanceActivity;
import in.soldatia.attendance.activity.ReportingActivity;
import in.soldatia.attendance.activity.ReportingDetails;
import in.soldatia.attendance.controller.SessionManager;

public class ReportingTest extends ServerTestBase {
    /**
     * Storing the id before the main screen is set up makes both screens act as that user. The
     * click on the reporting entry only records a started intent, which opened then turns into a
     * live activity.
     */
    private ReportingActivity openReporting(long userId) {
        new SessionManager(app).setUserId(userId);
        AttendanceActivity main = Robolectric.setupActivity(AttendanceActivity.class);
        main.findViewById(R.id.reporting).performClick();
        return opened(main, ReportingActivity.class);
    }

    /**
     * The picker counts months from 0 to 11, so a LocalDate's month is lowered by one. Only the
     * positive button's click makes the screen take the new day.
     */
    private static void pickDate(ReportingActivity reporting, LocalDate day) {
        reporting.findViewById(R.id.date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Rows come in three groups: first 102 with both an in and an out, then 103 with only an in,
     * then 104 with none. The 09:00 in and 18:00 out of 102 give hours of 9:00.
     */
    @Test
    public void theTeamShowsCompleteDaysFirstThenPunchedInThenAbsent() throws Exception {
        LocalDate today = LocalDate.now();
        // Type 0 is an in and 1 an out. They are posted before the screen opens so that its first
        // load already sees them.
        punch(103, today + " 09:30:00", 0);
        punch(102, today + " 09:00:00", 0);
        punch(102, today + " 18:00:00", 1);
        ReportingActivity reporting = openReporting(101);
        // When the screen opens, the subtitle is today's date in dd-MMM-yyyy form.
        assertEquals(today.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")), ((Toolbar) reporting.findViewById(R.id.toolbar)).getSubtitle());
        RecyclerView list = reporting.findViewById(R.id.reporting_list);
        // Three rows mean the absent member is listed too, not only those who punched.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Ravi Kumar", rowText(list, 0, R.id.name));
        assertEquals("9:00", rowText(list, 0, R.id.hours));
        assertEquals("Meena Iyer", rowText(list, 1, R.id.name));
        assertEquals("Not Marked", rowText(list, 1, R.id.out_time_text));
        assertEquals("John Dsouza", rowText(list, 2, R.id.name));
        assertEquals("Not Marked", rowText(list, 2, R.id.in_time_text));

        LocalDate yesterday = today.minusDays(1);
        // This punch is posted after the first load, so only the reload from picking yesterday can
        // show it. 104, absent today, then comes first with its 10:00 in.
        punch(104, yesterday + " 10:00:00", 0);
        pickDate(reporting, yesterday);
        waitFor(() -> rowText(list, 0, R.id.name).equals("John Dsouza"));
        assertEquals("10:00", rowText(list, 0, R.id.in_time_text));
    }

    /**
     * Clicking 102's row opens the details screen, listing both punches in time order. Every punch
     * that punch() sends carries 12.97,77.59, and the row shows that pair and the map intent asks
     * for it.
     */
    @Test
    public void aRowsDetailsListThePunchesAndOpenTheirPlaceOnAMap() throws Exception {
        punch(102, LocalDate.now() + " 09:00:00", 0);
        punch(102, LocalDate.now() + " 18:00:00", 1);
        ReportingActivity reporting = openReporting(101);
        RecyclerView list = reporting.findViewById(R.id.reporting_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Ravi Kumar", rowText(list, 0, R.id.name));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ReportingDetails details = opened(reporting, ReportingDetails.class);
        RecyclerView punches = details.findViewById(R.id.attendance_list);
        assertEquals("09:00 (In-Time)", rowText(punches, 0, R.id.in_time_text));
        assertEquals("18:00 (Out-Time)", rowText(punches, 1, R.id.in_time_text));
        assertEquals("12.97,77.59", rowText(punches, 1, R.id.location));
        // Clicking the location text of the out punch starts an ACTION_VIEW intent. The trailing
        // space in the expected geo URI is part of what is asserted.
        punches.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.location).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=12.97,77.59(location) ", map.getData().toString());
    }

    /**
     * User 102 manages nobody, so the list stays empty. snackbarText is null until a snackbar is
     * shown, which is what waitFor polls for.
     */
    @Test
    public void withNoTeamItSaysNoDataFound() throws Exception {
        ReportingActivity reporting = openReporting(102);
        waitFor(() -> snackbarText(reporting) != null);
        assertEquals("No Data Found", snackbarText(reporting));
    }

    /**
     * Stopping the server after a good load makes the next day's request fail. The rows of the
     * earlier day must then be cleared rather than left under the new date.
     */
    @Test
    public void aFailedLoadClosesTheDialogAndDropsTheOtherDaysRows() throws Exception {
        ReportingActivity reporting = openReporting(101);
        RecyclerView list = reporting.findViewById(R.id.reporting_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        server.stop();
        pickDate(reporting, LocalDate.now().minusDays(1));
        // The latest dialog going hidden is the sign that the failed request has been handled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Request failed! Please Try Again", snackbarText(reporting));
    }
}
