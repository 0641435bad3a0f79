/*
 * Robolectric tests of the history, day detail and reporting screens, run with the server that
 * ServerTestBase provides. Each run seeds user 101 with punches on two days. The tests then drive
 * the screens through clicks and wait for their asynchronous loads to fill the lists. They check
 * the per-day summary and its worked hours, the date range filter, and how a day's punches pair
 * up. They also check that each screen logs itself to the tracker and finishes from its up arrow.
 */
package in.soldatia.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import in.soldatia.attendance.activity.AttendanceActivity;
import in.soldatia.attendance.activity.AttendanceDetailActivity;
import in.soldatia.attendance.activity.AttendanceHistoryActivity;
import in.soldatia.attendance.activity.ReportingActivity;
import in.soldatia.attendance.activity.ReportingDetails;
import in.soldatia.attendance.controller.SessionManager;

public class HistoryTest extends ServerTestBase {
    /**
     * Five days back, so this day comes after yesterday's row in the newest-first list.
     */
    private final LocalDate complete = LocalDate.now().minusDays(5);
    private final LocalDate inOnly = LocalDate.now().minusDays(1);

    @Before
    public void setUp() throws Exception {
        new SessionManager(app).setUserId(101);
        // Two pairs: 09:00 to 13:00 is 4:00 and 14:00 to 18:30 is 4:30, so the day totals 8:30, as
        // the first test expects.
        punch(101, complete + " 09:00:00", 0);
        punch(101, complete + " 13:00:00", 1);
        punch(101, complete + " 14:00:00", 0);
        punch(101, complete + " 18:30:00", 1);
        // No out punch follows, so this day's out time shows as Not Marked.
        punch(101, inOnly + " 09:15:00", 0);
    }

    /**
     * Depth-first walk of the view tree, so pickers are collected in layout order. The range test
     * takes the first as the start of the range and the second as its end.
     */
    private static void pickers(View view, List<DatePicker> found) {
        if (view instanceof DatePicker) {
            found.add((DatePicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pickers(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void historyListsTheDaysAndAPickedRangeReloads() throws Exception {
        AttendanceActivity main = Robolectric.setupActivity(AttendanceActivity.class);
        main.findViewById(R.id.history).performClick();
        AttendanceHistoryActivity history = opened(main, AttendanceHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.history_list);
        // The list loads asynchronously. It should end with two rows, newest first.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(inOnly.toString(), rowText(list, 0, R.id.date_text));
        assertEquals("09:15", rowText(list, 0, R.id.in_time_text));
        assertEquals("Not Marked", rowText(list, 0, R.id.out_time_text));
        assertEquals("18:30", rowText(list, 1, R.id.out_time_text));
        assertEquals("8:30", rowText(list, 1, R.id.hours));

        history.findViewById(R.id.date_button).performClick();
        // Idling the main looper lets the dialog fragment's transaction run, so the fragment can
        // then be found by its tag.
        shadowOf(history.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) history.getFragmentManager().findFragmentByTag("Datepickerdialog");
        List<DatePicker> fromTo = new ArrayList<>();
        pickers(picker.getDialog().getWindow().getDecorView(), fromTo);
        // DatePicker months are zero-based, hence the minus one. Setting both ends to the same day
        // narrows the range to that one day.
        fromTo.get(0).updateDate(complete.getYear(), complete.getMonthValue() - 1, complete.getDayOfMonth());
        fromTo.get(1).updateDate(complete.getYear(), complete.getMonthValue() - 1, complete.getDayOfMonth());
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the four-punch day lies in the picked range, so one row remains.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(complete.toString(), rowText(list, 0, R.id.date_text));
    }

    @Test
    public void aDaysPunchesShowInPairsAndALoneOneIsNotMarked() throws Exception {
        // A fifth punch makes the pairs (09:00, 13:00), (14:00, 18:30) and (19:00, none). That
        // gives three detail rows, the last one Not Marked.
        punch(101, complete + " 19:00:00", 0);
        AttendanceHistoryActivity history = Robolectric.setupActivity(AttendanceHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.history_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Row 1 is the older day, the one with the seeded pairs.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AttendanceDetailActivity detail = opened(history, AttendanceDetailActivity.class);
        assertEquals(complete.toString(), ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        RecyclerView times = detail.findViewById(R.id.time_list);
        waitFor(() -> times.getAdapter().getItemCount() == 3);
        // Detail rows show whole timestamps, unlike the hours and minutes of the summary list.
        assertEquals(complete + " 09:00:00", rowText(times, 0, R.id.in_time_text));
        assertEquals(complete + " 13:00:00", rowText(times, 0, R.id.out_time_text));
        assertEquals(complete + " 18:30:00", rowText(times, 1, R.id.out_time_text));
        assertEquals("Not Marked", rowText(times, 2, R.id.out_time_text));
    }

    @Test
    public void everyScreenIsTrackedAndItsUpArrowGoesBack() {
        // Every screen is started with the same date extra and checked the same way.
        for (Class<? extends Activity> type : List.of(AttendanceHistoryActivity.class, AttendanceDetailActivity.class,
                ReportingActivity.class, ReportingDetails.class)) {
            // Clearing the log first keeps a screen from passing on an earlier screen's tracker
            // entry.
            ShadowLog.clear();
            Activity screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra("date", complete.toString())).setup().get();
            assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("Screen ~")));
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            // The toolbar's navigation button is an ImageButton child, so clicking every
            // ImageButton presses the up arrow.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            assertTrue(screen.isFinishing());
        }
    }
}
