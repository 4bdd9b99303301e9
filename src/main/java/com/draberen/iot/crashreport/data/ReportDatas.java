/*
 * Data holders for a report upload: a batch of entries stamped with device uptime, where each
 * entry carries its content, log and occurrence count. The result types hold a dropbox_id and a
 * result string for each item.
 */
package com.draberen.iot.crashreport.data;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.List;

public class ReportDatas {
    /**
     * Milliseconds since boot, including deep sleep, taken when the batch object is built.
     */
    public long uptime = SystemClock.elapsedRealtime();


    public long last_update;
    public Entry[] data;

    public ReportDatas(Entry item) {
        this.data = new Entry[1];
        this.data[0] = item;
    }

    public ReportDatas(List<Entry> items) {
        this.data = new Entry[items.size()];
        items.toArray(data);
    }

    public static class Entry implements Serializable {
        private static final long serialVersionUID = 57049574119L;
        public String app;
        public int display = 0;
        public String app_ver = null;
        public String tag;
        public long occurred_at;
        public CustomizedData data = new CustomizedData();
    }

    public static class CustomizedData implements Serializable {
        private static final long serialVersionUID = 57049574120L;
        public String content;
        public String log;
        /**
         * A new entry counts one occurrence until the count is changed.
         */
        public int count = 1;
    }

    public static class Result {
        public String dropbox_id;
        public String result;
    }

    public static class ReportResults {
        public Result[] data;
    }
}
