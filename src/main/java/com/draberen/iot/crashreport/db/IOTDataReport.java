/*
 * In-memory form of one iot_reports row, with a getter and setter for each column. The no-argument
 * constructor sets the same defaults the table uses. The Parcel constructor restores a report by
 * reading every field in a fixed order, and toString lists every field for logging.
 */
package com.draberen.iot.crashreport.db;

import android.annotation.SuppressLint;
import android.os.Parcel;

import java.io.Serializable;

@SuppressLint("SimpleDateFormat")
public class IOTDataReport implements Serializable
{

    /**
     * The state column stores these names and DBAdapter matches on them. Renaming a constant
     * leaves rows with the old name out of state queries, and State.valueOf throws
     * IllegalArgumentException for such a name.
     */
    public enum State {
        READY_TO_UPLOAD, DROPBOXID_FETCHED, ARCHIVED_FULL
    }

    /**
     * Holds the row's _id; zero until set.
     */
    private long id;
    private String dropboxId = null;
    private String logPath;
    private String process;
    private State state = null;
    private long timestamp = 0;
    private String swVersion = "unknown";
    private String tag = null;
    private String ua = null;
    private int count = 1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDropboxId() {
        return dropboxId;
    }

    public void setDropboxId(String dropboxid) {
        this.dropboxId = dropboxid;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logpath) {
        this.logPath = logpath;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getTimeStamp() {
        return timestamp;
    }

    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUAstr() {
        return ua;
    }

    public void setUAstr(String uastr) {
        this.ua = uastr;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IOTDataReport{");
        sb.append("id=").append(this.id);
        sb.append(", dropboxId='").append(this.dropboxId).append('\'');
        sb.append(", logPath='").append(this.logPath).append('\'');
        sb.append(", process='").append(this.process).append('\'');
        sb.append(", state=").append(this.state);
        sb.append(", timestamp=").append(this.timestamp);
        sb.append(", swVersion='").append(this.swVersion).append('\'');
        sb.append(", tag='").append(this.tag).append('\'');
        sb.append(", ua ='").append(this.ua).append('\'');
        sb.append(", count='").append(this.count).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * State READY_TO_UPLOAD and tag CUSTOM_INFO, together with swVersion unknown and count 1 from
     * the field initializers, mirror the column defaults in DBAdapter.
     */
    public IOTDataReport() {
        this.state = State.READY_TO_UPLOAD;
        this.tag = "CUSTOM_INFO";
    }

    /**
     * Reads id, dropboxId, logPath, process, state, timestamp, swVersion, tag, ua and count in
     * that order, so a parcel must be written in exactly that order with the same types.
     * State.valueOf throws if the state string is null or not an enum name. this() runs first, but
     * every field it sets is overwritten here.
     */
    public IOTDataReport(Parcel src) {
        this();
        this.id = src.readLong();
        this.dropboxId = src.readString();
        this.logPath = src.readString();
        this.process = src.readString();
        this.state = State.valueOf(src.readString());
        this.timestamp = src.readLong();
        this.swVersion = src.readString();
        this.tag = src.readString();
        this.ua = src.readString();
        this.count = src.readInt();
    }

}
