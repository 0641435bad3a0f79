/*
 * Plain holder with getters and setters and no logic of its own. In and out times start as the
 * string "0", while duration and date stay null until a setter runs, so a row whose times were
 * never set reads "0" for them.
 */
package in.soldatia.attendance.models;

/* One day of the attendance history, or one punch of a day's detail (its time in inTime). */
public class HistoryModel {
    private String inTime = "0";
    private String outTime = "0";
    private String duration;
    private String date;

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

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
