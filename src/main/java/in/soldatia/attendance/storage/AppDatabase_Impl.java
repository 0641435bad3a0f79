/*
 * Concrete AppDatabase that Room instantiates by its _Impl name. It supplies the open helper that
 * creates or drops USER_ATTENDANCE, an invalidation tracker watching that table, a transactional
 * clear of all rows, and the DAO. On open, the callback hands the live database to RoomDatabase
 * and starts invalidation tracking, so observers learn of writes. The DAO is built on demand
 * against this instance.
 */
package in.soldatia.attendance.storage;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

import in.soldatia.attendance.storage.dao.AttendanceDao;
import in.soldatia.attendance.storage.dao.AttendanceDao_Impl;

/* What Room's compiler would generate for AppDatabase; written by hand, as the compiler would also emit AttendanceDao_Impl. */
@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  private volatile AttendanceDao _attendanceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to Delegate matches the @Database version. The trailing string is the identity
    // that Room records in the database and compares on later opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns mirror AttendanceModel: boxed fields become nullable, and the primitive type
        // becomes NOT NULL. ipAddress has no @ColumnInfo, so it keeps its field name.
        // AUTOINCREMENT keeps SQLite from reusing the ids of rows deleted after upload.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `USER_ATTENDANCE` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT, `TIME` TEXT, `LAT` REAL, `LNG` REAL, `TYPE` INTEGER NOT NULL, `USER_ID` INTEGER, `ipAddress` TEXT)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `USER_ATTENDANCE`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
      }
    }, "USER_ATTENDANCE:1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only USER_ATTENDANCE is tracked, matching the one entity.
    return new InvalidationTracker(this, "USER_ATTENDANCE");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // setTransactionSuccessful is reached only when the delete succeeds. endTransaction in finally
    // then commits, or rolls back if the delete threw.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `USER_ATTENDANCE`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public AttendanceDao getAttendanceDao() {
    // Created on the first call and reused afterwards.
    if (_attendanceDao == null) {
      _attendanceDao = new AttendanceDao_Impl(this);
    }
    return _attendanceDao;
  }
}
