/*
 * Holds usage-time records: SaveData is one version and seconds pair as stored in the data file,
 * and TimeData wraps an array of them.
 */
package com.draberen.iot.crashreport.apr;

import java.util.List;

public class TimeData {
    public SaveData[] data;
    public long last_update;

    public TimeData(SaveData saveData) {
        data = new SaveData[1];
        data[0] = saveData;
    }

    public TimeData(List<SaveData> dataList) {
        data = new SaveData[dataList.size()];
        dataList.toArray(data);
    }

    public static class SaveData {
        public String version;
        public int time;
    }
}
