/*
 * Before launch it grants the phone-state and location permissions and sets a fixed device id. It
 * then fills the login fields, clicks the login button and polls for about ten seconds for the
 * next screen. print walks each visible view tree. Text views print with their text and hint, and
 * images that have an app id print with the drawable resource they came from. Other view groups
 * are only descended into.
 */
package in.soldatia.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * Starts the app from its launcher activity under Robolectric, against the server that -Dattendance.server names
 * (start.sh runs the server stand-in and this): prints the login screen, logs in as -Duser with -Dpassword,
 * and prints the screen that opens. Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the launcher activity is built, so checks made while it is created see
        // them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The first screen is read from the manifest's launch intent rather than named, so the run
        // follows whatever screen the app starts on.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        print(login);
        ((EditText) login.findViewById(R.id.input_id)).setText(System.getProperty("user", "asha"));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", "asha@123"));
        login.findViewById(R.id.login_otp).performClick();
        Intent next = null;
        // At most 500 rounds of a 20 ms sleep followed by a looper run, about ten seconds in all.
        // The sleep lets the server's answer arrive on its own thread before the looper runs the
        // callback.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
        }
        // No started screen means the login failed or ran out of time. The login screen is printed
        // again so whatever it shows then is in the output.
        if (next == null) {
            print(login);
            throw new AssertionError("The login did not go through");
        }
        // The next screen is built from the captured intent, so it gets that intent's extras.
        print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // App resource ids have 0x7f as their top byte, and only those are named. Any other id
        // gets an empty name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Checked before ViewGroup, since EditText and Button are TextViews too.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + text.getText() + "\""
                    + (text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : ""));
        } else if (view instanceof ImageView && !id.isEmpty()) {
            Drawable image = ((ImageView) view).getDrawable();
            // A drawable not built from an app resource fails the 0x7f test and prints without a
            // name.
            int shown = image == null ? 0 : shadowOf(image).getCreatedFromResId();
            System.out.println(indent + "Image " + id + (shown >>> 24 == 0x7f ? " (" + view.getResources().getResourceEntryName(shown) + ")" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
