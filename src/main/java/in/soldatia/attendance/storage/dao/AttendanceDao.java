/*
 * Declares the Room queries on the USER_ATTENDANCE table: single and batch inserts, entity
 * deletes, a delete and a lookup by ID, and a read of every row, which AttendanceDao_Impl carries
 * out.
 */
package in.soldatia.attendance.storage.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.ArrayList;

@Dao
public interface AttendanceDao {

    public final static String TABLE_NAME = "USER_ATTENDANCE";

    @Insert
    void insert(AttendanceModel logs);

    @Insert
    void insertAll(ArrayList<AttendanceModel> logs);

    @Delete
    void deleteLogs(AttendanceModel logs);

    @Delete
    void deleteAllLogs(ArrayList<AttendanceModel> logs);

    /**
     * A null id compares as NULL in SQL and so removes no row.
     */
    @Query("DELETE FROM " + TABLE_NAME+" WHERE ID= :id")
    void deleteLogsByOrderId(Long id);

    @Query("SELECT * FROM " + TABLE_NAME)
    public  AttendanceModel[] getAllAttendance();

    @Query("SELECT * FROM " + TABLE_NAME+" WHERE ID= :id")
    AttendanceModel getLogsByOrderId(Long id);
}
