/*
 * Room entity and Serializable value for one punch: when and where it was made, its direction, and
 * the user and device address behind it. Fields map to USER_ATTENDANCE columns through their
 * @ColumnInfo names. The table definition in AppDatabase_Impl must keep matching them.
 */
package in.soldatia.attendance.storage.dao;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/* A punch: stored in USER_ATTENDANCE until uploaded, and passed between the reporting screens. */
@Entity(tableName = AttendanceDao.TABLE_NAME)
public class AttendanceModel implements Serializable {
    /**
     * A boxed Long left null on insert lets SQLite assign the next id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "ID")
    private Long id;
    @ColumnInfo(name = "TIME")
    private String time;
    /**
     * Boxed, so a punch without coordinates stores NULL in LAT and LNG.
     */
    @ColumnInfo(name = "LAT")
    private Double lat;
    @ColumnInfo(name = "LNG")
    private Double lng;
    /**
     * Primitive, hence the NOT NULL column. 0 is an in punch and 1 an out punch, the same values
     * SessionManager keeps for the next punch.
     */
    @ColumnInfo(name = "TYPE")
    private int type;
    @ColumnInfo(name = "USER_ID")
    private Long userId;
    private String ipAddress;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
