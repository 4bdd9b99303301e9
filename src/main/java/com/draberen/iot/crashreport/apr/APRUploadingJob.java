/*
 * Background job that sends the usage-time file to the server and deletes it once the server
 * accepts it. It parses the file only to see whether any records exist, then uploads the raw file
 * through uploadTime with the key and user agent from Util.
 */
package com.draberen.iot.crashreport.apr;

import com.google.gson.JsonObject;
import com.draberen.iot.crashreport.BaseJob;
import com.draberen.iot.crashreport.ReportApp;
import com.draberen.iot.crashreport.api.IDropboxService;
import com.draberen.iot.crashreport.util.Logger;
import com.draberen.iot.crashreport.util.Util;

import java.io.File;
import java.util.ArrayList;

import retrofit.mime.TypedFile;

public class APRUploadingJob extends BaseJob {
    private static final long DELAY_TIME = 0;

    private static Logger logger = Logger.getLogger();

    public APRUploadingJob(){
        super("APR",DELAY_TIME);
    }

    @Override
    public void onRun() throws Throwable {
        ReportApp context = ReportApp.getInstance();
        ArrayList<TimeData.SaveData> dataList = FileUtil.loadsFile();
        // No records means nothing to send, so no request is made.
        if (dataList.size() == 0) {
            return;
        }

        IDropboxService dropboxService = getReportService(Util.getURL());
        String filePath = context.getFilesDir().getAbsolutePath()+ "/"+ FileUtil.DATA_FILE;
        File attachment = new File(filePath);
        JsonObject result;
        try {
            logger.v("CrashReport_APRUpload start upload");
            result =  dropboxService.uploadTime(Util.getKey(), Util.getUserAgent(),
                    new TypedFile("application/zip", attachment));
        } catch (Exception e) {
            logger.d("APRJob: " + e.getMessage());
            return;
        }
        if (result == null) {
            return;
        }
        // Only a status of 0 in the reply clears the file; any other status keeps the records for
        // the next attempt.
        if (result.get("status").getAsInt() == 0) {
            FileUtil.removeData();
            logger.v("CrashReport_APRUpload upload successfully!");
        }
    }
}
