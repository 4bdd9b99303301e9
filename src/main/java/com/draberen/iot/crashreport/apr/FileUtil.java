/*
 * Stores usage-time records in a private app file, one "version,seconds" line per record with the
 * newest first. addData reads the existing lines, keeps the newest MAX_NUM - 1, puts the new
 * record on top and rewrites the whole file. loadsFile parses the lines back into SaveData
 * objects, and removeData deletes the file. Reading takes two passes: one counts the lines, and
 * one fills an array of that size.
 */
package com.draberen.iot.crashreport.apr;

import android.content.Context;

import com.draberen.iot.crashreport.ReportApp;
import com.draberen.iot.crashreport.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileUtil {
    public static final String DATA_FILE = "timedata.txt";
    public static final String TAG = "CrashReport_FileUtil";

    private static Logger logger = Logger.getLogger();

    /**
     * Upper bound on the lines the file holds after an addData call.
     */
    public static final int MAX_NUM = 100;

    public static void addData(TimeData.SaveData data) {
        String[] temp = controlMax();
        // The new record goes first, so the file stays ordered newest to oldest, and trimming the
        // tail drops the oldest lines.
        String lastvalue = data.version + "," + data.time +"\n";
        StringBuffer buffer = new StringBuffer();
        buffer.append(lastvalue);

        for (int i=0; i<temp.length; i++) {
            // Slots left null by a short or failed read are skipped.
            if (temp[i] != null) {
                buffer.append(temp[i]);
            }
        }
        logger.d(TAG+" write live time to file");
        writeToFile(buffer.toString());
    }

    public static void writeToFile(String content) {
        ReportApp context = ReportApp.getInstance();

        // A null content leaves the existing file untouched.
        if(content == null) {
            return;
        }

        try {
            // MODE_PRIVATE replaces the whole file, so the caller must pass every line to keep;
            // write errors are printed and otherwise ignored.
            FileOutputStream fos = context.openFileOutput(DATA_FILE,
                    Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeData() {
        ReportApp context = ReportApp.getInstance();
        File dataFile = new File(context.getFilesDir().getAbsolutePath() +
        "/" + DATA_FILE);
        if (dataFile.exists()) {
            context.deleteFile(DATA_FILE);
        }
    }

    public static ArrayList<TimeData.SaveData> loadsFile() {
        String[] temp = readLines();
        ArrayList<TimeData.SaveData> dataList = new ArrayList<TimeData.SaveData>();

        for (int i=0; i < temp.length; i++) {
            // Each line holds a version and an integer separated by a comma; a line without a
            // numeric second field makes parseInt throw.
            String[] data = temp[i].split(",");

            TimeData.SaveData saveData = new TimeData.SaveData();
            saveData.version = data[0];
            saveData.time = Integer.parseInt(data[1]);

            dataList.add(saveData);
        }
        return dataList;
    }
    /*
    * Keep at most MAX_NUM - 1 stored lines so that, with the new entry, the file
    * holds no more than MAX_NUM lines; the oldest lines are dropped.
    */
    public static String[] controlMax() {
        String[] temp = readLines();
        int sum = temp.length >= MAX_NUM ? MAX_NUM - 1 : temp.length;
        String[] tempData = new String[sum];

        for (int i = 0; i < sum; i++) {
            // readLine strips line breaks, so they are added back before the lines are written out
            // again.
            tempData[i] = temp[i] + "\n";
        }
        return tempData;
    }

    public static String[] readLines() {

        ReportApp context = ReportApp.getInstance();

        // The array is sized by a separate counting pass; if reading stops early, the later slots
        // stay null, and a missing file gives an empty array.
        String[] temp = new String[getLinesNum()];
        String str = null;
        int i = 0;
        try {
            FileInputStream fis = context.openFileInput(DATA_FILE);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            while ((str = br.readLine()) != null) {
                temp[i] = str;
                i++;
            }
            fis.close();
            br.close();

       } catch (Exception e) {
       }
       return temp;
    }

    public static int getLinesNum() {

        ReportApp context = ReportApp.getInstance();

        int count = 0;
        try {
            FileInputStream fis = context.openFileInput(DATA_FILE);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            while (br.readLine() != null) {
                count++;
            }
            fis.close();
            br.close();

        } catch (Exception e) {
            // A missing file counts as zero lines.
            return 0;
        }
        return count;
    }
}
