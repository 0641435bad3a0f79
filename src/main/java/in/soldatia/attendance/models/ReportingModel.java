/*
 * Plain holder with getters and setters and no logic. It carries one employee's id and name, total
 * hours, in and out times, and the punches behind them.
 */
package in.soldatia.attendance.models;

import java.util.ArrayList;

import in.soldatia.attendance.storage.dao.AttendanceModel;

/* One employee's day on the reporting screen; in and out times stay "0" when not punched. */
public class ReportingModel {
    /**
     * Primitive, so an id that was never set reads 0.
     */
    private long userId;
    private String name;
    private String totalHours;
    private String inTime = "0";
    private String outTime = "0";
    /**
     * Holds AttendanceModel rows, which are Serializable, so the whole ArrayList can travel as an
     * intent extra.
     */
    private ArrayList<AttendanceModel> list;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTotalHours() {
        return totalHours;
    }

    public void setTotalHours(String totalHours) {
        this.totalHours = totalHours;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }

    public ArrayList<AttendanceModel> getList() {
        return list;
    }

    public void setList(ArrayList<AttendanceModel> list) {
        this.list = list;
    }
}
