/*
 * Sets up each test's server and application and tears down everything that could leak into the
 * next test. Teardown first waits for any running worker, then stops the server and clears library
 * singletons by reflection. The helpers stand in for a user and the clock: opened turns a recorded
 * start into a live screen, and waitFor runs the main looper until answers land. rowText lays a
 * list out so its rows exist, and punch posts attendance straight to the server.
 */
package in.soldatia.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import androidx.work.WorkManager;
import androidx.work.WorkStatus;
import androidx.work.impl.WorkManagerImpl;
import in.soldatia.attendance.controller.Utils;
import in.soldatia.attendance.storage.AppDatabase;
import server.AttendanceServer;

/* Each test gets a fresh attendance server stand-in on 127.0.0.1, which the app is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected AttendanceServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so the address is only known through url()
        // after construction.
        server = new AttendanceServer(0);
        System.setProperty("attendance.server", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        // a worker that is still uploading is let finish against this test's server, not the next test's
        waitFor(() -> !working());
        server.stop();
        System.clearProperty("attendance.server");
        // singletons that would outlive this test's application: the next one's AppController starts them anew
        for (String[] singleton : new String[][]{{AppDatabase.class.getName(), "INSTANCE"}, {LocalBroadcastManager.class.getName(), "mInstance"},
                {WorkManagerImpl.class.getName(), "sDelegatedInstance"}, {WorkManagerImpl.class.getName(), "sDefaultInstance"}}) {
            // Each entry is a class name and a static field, set to null here. A field renamed in
            // a library would throw NoSuchFieldException and fail every test's teardown.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /* Whether WorkManager is still running a worker, or has yet to hear that one is done. */
    protected static boolean working() {
        // This needs WorkManager's current instance, which is why stopServer calls it before the
        // singletons are cleared.
        return WorkManagerImpl.getInstance().getProcessor().hasWork();
    }

    /* WorkManager's synchronous calls may not run on the main thread, which is the test's. */
    protected static List<WorkStatus> scheduledResets() {
        // join blocks the test until the lookup on a common-pool thread returns the statuses
        // tagged Utils.RESET_TAG.
        return CompletableFuture.supplyAsync(() -> WorkManager.getInstance().synchronous().getStatusesByTagSync(Utils.RESET_TAG)).join();
    }

    /* The screen that the last one started, opened from the intent it started it with. */
    protected static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each start can be
        // opened once. When nothing was started it is null, and getComponent then throws a
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen's views exist and its start-up code
        // has run.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /* Runs the main looper until the condition holds, as the server's answers come in. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The ten seconds count wall time, including the 20 ms sleeps that give the server's
        // thread time to answer. Each pass first runs every queued main-looper task, so a
        // condition met by a callback is seen in that same pass.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Found by the design library's id, so any shown snackbar under the activity's views counts;
     * null means none is shown yet.
     */
    protected static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /* The text of a view in a row of a list, once the list is laid out. */
    protected static String rowText(RecyclerView list, int position, int id) {
        // Measuring and laying out on a fixed 1080x1920 area makes RecyclerView bind its visible
        // rows. Without that, findViewHolderForAdapterPosition gives null and the cast line fails.
        // Only rows within that area can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /* A punch reaches the server as the upload of another phone would send it. */
    protected void punch(long userId, String time, int type) throws IOException {
        // The punch skips the app, so other users' attendance is already on the server before a
        // screen asks for it. Every punch gets lat 12.97 and lng 77.59.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/mobile/addAttendance/v1").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(String.format("[{\"time\":\"%s\",\"lat\":12.97,\"lng\":77.59,\"type\":%d,\"userId\":%d}]", time, type, userId)
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Reading the answer is what sends the buffered request and waits for it. The server
        // answers 200 even when it reports an error, so a rejected punch does not fail here.
        connection.getInputStream().readAllBytes();
    }
}
