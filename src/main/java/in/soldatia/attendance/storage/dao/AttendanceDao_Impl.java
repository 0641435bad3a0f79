/*
 * Carries out AttendanceDao against a RoomDatabase by binding AttendanceModel fields into SQL
 * statements and mapping cursor rows back into models. The constructor builds three reusable
 * statement holders over the shared database: an insertion adapter, a deletion adapter keyed on
 * ID, and a shared DELETE-by-ID statement. Every write method opens a transaction, marks it
 * successful only after the statement returns, and ends it in finally, so an exception rolls the
 * whole call back. The two reads acquire a pooled query, read the cursor through column indexes
 * looked up once, and close the cursor before releasing the query.
 */
package in.soldatia.attendance.storage.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class AttendanceDao_Impl implements AttendanceDao {
  /**
   * Database that every statement runs against and whose transactions bracket each write.
   */
  private final RoomDatabase __db;

  /**
   * Compiled once and reused by insert and insertAll; binds the seven columns in the order of the
   * INSERT column list.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAttendanceModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAttendanceModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLogsByOrderId;

  public AttendanceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttendanceModel = new EntityInsertionAdapter<AttendanceModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw; setTransactionSuccessful is then skipped
        // and the transaction rolls back, which for insertAll undoes every row of the batch.
        return "INSERT OR ABORT INTO `USER_ATTENDANCE`(`ID`,`TIME`,`LAT`,`LNG`,`TYPE`,`USER_ID`,`ipAddress`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttendanceModel value) {
        // Nullable fields bind SQL NULL instead of being unboxed; placeholder numbers 1 to 7 must
        // stay in step with the column list above.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTime());
        }
        if (value.getLat() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLng());
        }
        // TYPE has no null branch, so it always receives a number.
        stmt.bindLong(5, value.getType());
        if (value.getUserId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getUserId());
        }
        if (value.getIpAddress() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIpAddress());
        }
      }
    };
    this.__deletionAdapterOfAttendanceModel = new EntityDeletionOrUpdateAdapter<AttendanceModel>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on ID alone, so the model's other fields play no part; a model whose ID
        // is null binds NULL and deletes nothing.
        return "DELETE FROM `USER_ATTENDANCE` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttendanceModel value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // One prepared statement shared across calls; acquire hands it out and release gives it back
    // so the next call can reuse it.
    this.__preparedStmtOfDeleteLogsByOrderId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM USER_ATTENDANCE WHERE ID= ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(AttendanceModel logs) {
    // setTransactionSuccessful comes after the insert so that an exception from the insert leaves
    // the transaction unmarked and endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttendanceModel.insert(logs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(ArrayList<AttendanceModel> logs) {
    __db.beginTransaction();
    try {
      // All rows of the list are written in one transaction, so either every row lands or none
      // does.
      __insertionAdapterOfAttendanceModel.insert(logs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLogs(AttendanceModel logs) {
    __db.beginTransaction();
    try {
      // handle returns the count of rows removed, which is not used here.
      __deletionAdapterOfAttendanceModel.handle(logs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllLogs(ArrayList<AttendanceModel> logs) {
    __db.beginTransaction();
    try {
      // Deletes each model by its ID within one transaction; an empty list commits without
      // changing anything.
      __deletionAdapterOfAttendanceModel.handleMultiple(logs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLogsByOrderId(Long id) {
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement is returned even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLogsByOrderId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null id binds NULL, and ID = NULL is never true in SQL, so the call then removes no
      // rows.
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLogsByOrderId.release(_stmt);
    }
  }

  @Override
  public AttendanceModel[] getAllAttendance() {
    final String _sql = "SELECT * FROM USER_ATTENDANCE";
    // The 0 is the number of bound arguments; the pooled query is released in finally after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are resolved once before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is absent, before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ID");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("TIME");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("LAT");
      final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("LNG");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("TYPE");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("USER_ID");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("ipAddress");
      // The array is sized from the row count and filled in cursor order, so an empty table yields
      // a zero-length array, never null; three rows fill indexes 0, 1 and 2.
      final AttendanceModel[] _result = new AttendanceModel[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final AttendanceModel _item;
        _item = new AttendanceModel();
        final Long _tmpId;
        // isNull is tested first so that a NULL column becomes a null Long instead of a numeric 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpTime;
        // TIME and ipAddress are read straight into String without an isNull test.
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final Double _tmpLat;
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        }
        _item.setLat(_tmpLat);
        final Double _tmpLng;
        if (_cursor.isNull(_cursorIndexOfLng)) {
          _tmpLng = null;
        } else {
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        }
        _item.setLng(_tmpLng);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        _item.setUserId(_tmpUserId);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        _item.setIpAddress(_tmpIpAddress);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AttendanceModel getLogsByOrderId(Long id) {
    final String _sql = "SELECT * FROM USER_ATTENDANCE WHERE ID= ?";
    // One argument slot is reserved for the ID placeholder and bound before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ID");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("TIME");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("LAT");
      final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("LNG");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("TYPE");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("USER_ID");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("ipAddress");
      final AttendanceModel _result;
      // Only the first matching row is read; when nothing matches the method returns null instead
      // of throwing.
      if(_cursor.moveToFirst()) {
        _result = new AttendanceModel();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final Double _tmpLat;
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        }
        _result.setLat(_tmpLat);
        final Double _tmpLng;
        if (_cursor.isNull(_cursorIndexOfLng)) {
          _tmpLng = null;
        } else {
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        }
        _result.setLng(_tmpLng);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        _result.setUserId(_tmpUserId);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        _result.setIpAddress(_tmpIpAddress);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
