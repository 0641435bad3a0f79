/*
 * Room database holding the single USER_ATTENDANCE table of stored punches. getDatabase hands out
 * one shared instance per process. It is built on the first call from the application context, so
 * the database keeps no activity alive.
 */
package in.soldatia.attendance.storage;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import in.soldatia.attendance.storage.dao.AttendanceDao;
import in.soldatia.attendance.storage.dao.AttendanceModel;

/**
 * exportSchema = false means no schema file is written at build time. The builder adds no
 * migrations for version 1.
 */
@Database(entities = {AttendanceModel.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase INSTANCE;

    public abstract AttendanceDao getAttendanceDao();

    public static synchronized AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            // the upload's response listener deletes on the main thread
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "attendance_db")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
}
