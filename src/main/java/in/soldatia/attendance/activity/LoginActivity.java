/*
 * Signs a user in by posting the entered id, password and device id to the server. On success it
 * stores the returned user id in SessionManager and opens AttendanceActivity. The device id is
 * read from TelephonyManager once READ_PHONE_STATE is granted. Until then it stays empty, login is
 * blocked, and the permission callback retries the read. After a successful login, a second
 * request fetches the user's last attendance record and sets the next attendance type before the
 * activity finishes.
 */
package in.soldatia.attendance.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.soldatia.attendance.R;
import in.soldatia.attendance.controller.AppController;
import in.soldatia.attendance.controller.CheckConnection;
import in.soldatia.attendance.controller.SessionManager;
import in.soldatia.attendance.controller.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private Button loginOtp;
    private LinearLayout parent;
    private EditText inputId, password;
    /**
     * Stays empty until fetchDeviceId reads it, and onClick refuses to log in while it is empty.
     */
    private String deviceId = "";
    private SessionManager sessionManager;
    private Tracker mTracker;
    private String TAG = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs before the views are looked up; if the permission is missing it only asks for it,
        // and the id is filled in later from onRequestPermissionsResult.
        fetchDeviceId();
        this.sessionManager = new SessionManager(this);
        this.parent = findViewById(R.id.parent);
        this.loginOtp = findViewById(R.id.login_otp);
        this.inputId = findViewById(R.id.input_id);
        this.password = findViewById(R.id.password);
        this.loginOtp.setOnClickListener(this);
        /* Get tracker. */
        mTracker = ((AppController) getApplication()).getDefaultTracker();
    }

    @Override
    public void onClick(View view) {
        // Checks run in order and stop at the first failure, so only one field shows an error per
        // tap.
        if (view.getId() == R.id.login_otp) {
            if (TextUtils.isEmpty(inputId.getText().toString())) {
                inputId.setError("Please Enter Input Id");
            } else if (TextUtils.isEmpty(password.getText().toString())) {
                password.setError("Please Enter password");
            } else if (TextUtils.isEmpty(this.deviceId)) {
                // No request is made on this branch, so once the id has been read the user has to
                // tap again to log in.
                fetchDeviceId();
            } else {
                makeLoginRequest();
            }
        }
    }

    private void makeLoginRequest() {
        // Not cancelable, so the user can't tap again while the request runs; the success, error
        // and parse-failure paths all dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("Login....");
        progressDialog.setCancelable(false);
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("inputId", this.inputId.getText().toString());
            jsonObject.put("password", this.password.getText().toString());
            jsonObject.put("deviceId", this.deviceId);
            // The version values sent with every login are fixed literals, not read from the
            // package.
            jsonObject.put("versionName", "1.04");
            jsonObject.put("versionCode", 5);
            jsonObject.put("ipAddress", Utils.getLocalIpAddress());
            // The request body holds the password, so only the input id is logged
            Log.e("Login Request ", "inputId " + this.inputId.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts the body as a JSON string; Volley hands the parsed JSON reply to the listener on
        // the main thread.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppController.getServerUrl() + "/mobile/login/v1", jsonObject.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("Login Response ", response.toString());
                try {
                    // A missing isError counts as success, so a reply like {"data":{"userId":42}}
                    // logs in, while {"isError":true,"msg":"..."} only shows msg and stays on this
                    // screen.
                    if (response.has("isError") && response.getBoolean("isError")) {
                        Snackbar.make(parent, response.getString("msg"), Snackbar.LENGTH_LONG).show();
                    } else {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // Must be stored first because getAttendanceRequest builds its URL from
                        // the session's user id.
                        sessionManager.setUserId(jsonObject.getLong("userId"));
                        if (new CheckConnection(LoginActivity.this).isConnectionAvailable()) {
                            // Queued without waiting for it; the activity moves on and finishes
                            // while this request is still in flight.
                            getAttendanceRequest();
                        }
                        Intent intent = new Intent(LoginActivity.this, AttendanceActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    // A missing data or userId key lands here, which dismisses the dialog without
                    // leaving the screen.
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
            }
        });
        // A 30 second timeout with no retries and no backoff, so a slow server fails once instead
        // of sending the login again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                0, 0.0f));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void getAttendanceRequest() {
        // Runs only after the user id has been saved; the reply is read as a raw string and parsed
        // into JSON inside the listener.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, AppController.getServerUrl() + "/mobile/lastAttendance/v1?userId=" + this.sessionManager.getUserId(), new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonString) {
                Log.e("Attendance Response ", jsonString);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (jsonObject.has("isError") && jsonObject.getBoolean("isError")) {
                        Snackbar.make(parent, jsonObject.getString("msg"), Snackbar.LENGTH_LONG).show();
                    } else {
                        JSONObject lastAttendance = jsonObject.getJSONObject("data");
                        // Stores the opposite of the last record's TYPE: 0 gives 1, and any other
                        // value gives 0.
                        if (lastAttendance.getInt("TYPE") == 0) {
                            sessionManager.setAttendanceType(1);
                        } else {
                            sessionManager.setAttendanceType(0);
                        }
                        // Records today's display date as the last reset before clearing
                        // attendance through Utils.
                        sessionManager.setLastResetDate(Utils.getDateInDisplayFormat());
                        Utils.resetAttendance();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                0, 0.0f));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    private void fetchDeviceId() {
        // getDeviceId is only called once this permission check passes.
        if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            Log.e("Login Activity", "Device Id " + telephonyManager.getDeviceId());
            this.deviceId = telephonyManager.getDeviceId();
        } else {
            // 998 is the request code that onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 998);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request 998 retries the read; a denial leaves deviceId empty, and the
        // next login tap asks again.
        if (requestCode == 998 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fetchDeviceId();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Setting screen name: " + "Login Activity");
        // Sends one screen-view hit each time the screen comes back to the foreground.
        mTracker.setScreenName("Image~" + "Login Activity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
