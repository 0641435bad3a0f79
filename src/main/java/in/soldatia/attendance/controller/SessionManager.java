/*
 * Keeps three values in a private SharedPreferences file, one key each: the logged-in user's id,
 * the direction of the next punch and the day of the last reset. Setters use apply(), so a new
 * value can be read at once while the disk write finishes in the background.
 */
package in.soldatia.attendance.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREF_NAME = "AttendanceSession";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_ATTENDANCE_TYPE = "attendanceType";
    private static final String KEY_LAST_RESET_DATE = "lastResetDate";
    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads 0 until a user id has been stored.
     */
    public long getUserId() {
        return preferences.getLong(KEY_USER_ID, 0);
    }

    public void setUserId(long userId) {
        preferences.edit().putLong(KEY_USER_ID, userId).apply();
    }

    /* 0: the next punch is in, 1: it is out */
    public int getAttendanceType() {
        return preferences.getInt(KEY_ATTENDANCE_TYPE, 0);
    }

    public void setAttendanceType(int attendanceType) {
        preferences.edit().putInt(KEY_ATTENDANCE_TYPE, attendanceType).apply();
    }

    /**
     * Once login has run, this holds today's date in the dd-MMM-yyyy form of
     * Utils.getDateInDisplayFormat, as LoginTest checks.
     */
    public String getLastResetDate() {
        return preferences.getString(KEY_LAST_RESET_DATE, "");
    }

    public void setLastResetDate(String lastResetDate) {
        preferences.edit().putString(KEY_LAST_RESET_DATE, lastResetDate).apply();
    }
}
