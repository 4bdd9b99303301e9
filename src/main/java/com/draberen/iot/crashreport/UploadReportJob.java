/*
 * Background job that tidies the local crash-report store and then uploads what is left. Each run
 * first deletes reports already marked ARCHIVED_FULL, together with their log files. It then trims
 * the store to 200 reports and removes files in the storage folder that no remaining report points
 * to. Finally it uploads each report in two steps: its metadata, which yields a dropbox_id, and
 * then its log file as a zip attachment. A report's state moves from no id to DROPBOXID_FETCHED to
 * ARCHIVED_FULL, and a fully uploaded report is removed on the following run.
 */
package com.draberen.iot.crashreport;

import com.google.gson.JsonObject;
import com.draberen.iot.crashreport.api.IDropboxService;
import com.draberen.iot.crashreport.data.ReportDatas;
import com.draberen.iot.crashreport.db.IOTDataReport;
import com.draberen.iot.crashreport.db.ReportDAO;
import com.draberen.iot.crashreport.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.mime.TypedFile;

public class UploadReportJob extends BaseJob {

    public UploadReportJob(long delay) {
        super("UploadReport", delay, "uploadreport");
    }

    @Override
    public void onRun() throws Throwable {
        logger.v("uploadreport: start");
        ReportDAO dao = ReportApp.getInstance().getReportDao();
        List<IOTDataReport> reports = dao
                .getIOTReportsByState(IOTDataReport.State.ARCHIVED_FULL);
        // for archived_full items, first dismiss the corresponding files and then dismiss itself
        for (IOTDataReport report : reports) {
            File logFile = new File(report.getLogPath());
            if (logFile.exists() && logFile.isFile()) {
                logFile.delete();
            }
            dao.deleteIOTReport(report);
        }

        reports = dao.getAllIOTReports();
        // for reports with the amount more than max allowed, delete the older ones
        List<IOTDataReport> reportToDel = new ArrayList<>();
        // Deletes the first (size minus 200) entries in the order the DAO returns them. With 230
        // reports, indices 0 to 29 are deleted and 200 remain.
        if (!reports.isEmpty() && reports.size() > 200) {
            reportToDel.clear();
            int total = reports.size() - 200;
            for (int i = 0; i < total; i++) {
                IOTDataReport report = reports.get(i);
                File logFile = new File(report.getLogPath());
                if (logFile.exists() && logFile.isFile()) {
                    logFile.delete();
                }
                reportToDel.add(report);
                dao.deleteIOTReport(report);
            }
            // Keeps the in-memory list in step with the database, so the cleanup and upload below
            // skip the deleted rows.
            reports.removeAll(reportToDel);
        }
        // delete log files in the storage folder that no remaining report refers to
        if (!reports.isEmpty()) {
            // When no reports remain, this block is skipped and the folder is left untouched.
            List<String> validFiles = new ArrayList<>();
            for (IOTDataReport report : reports) {
                validFiles.add(report.getLogPath());
            }

            // listFiles returns null when the folder is missing or is not a directory, hence the
            // check.
            File[] logfiles = new File(Util.STORAGE_FOLDER).listFiles();
            if (logfiles != null) {
                for (File logfile : logfiles) {
                    // Matching is by exact string, so a stored log path must equal the file's
                    // absolute path, or the file is deleted.
                    if (!validFiles.contains(logfile.getAbsolutePath())) {
                        logfile.delete();
                    }
                }
            }
        }

        IDropboxService service = getReportService(Util.getURL());
        for (IOTDataReport report : reports) {
            ReportDatas.Entry entry = new ReportDatas.Entry();
            entry.app = report.getProcess();
            entry.occurred_at = report.getTimeStamp();
            entry.tag = report.getTag();
            entry.app_ver = report.getSwVersion();
            entry.data.count = report.getCount();

            // step 1: to upload report text and retrieve dropbox_id
            if (report.getDropboxId() == null) {
                logger.v("uploadreport: upload report tag");
                try {
                    JsonObject jsonOb = service
                            .uploadReport(Util.getKey(), report.getUAstr(), entry);
                    // A reply with status 0 counts as accepted. A missing status or dropbox_id key
                    // throws and is caught below, which leaves the report without an id for the
                    // next run.
                    if (jsonOb != null && jsonOb.get("status").getAsInt() == 0) {
                        logger.d("uploadreport result: " + jsonOb.toString());
                        String upload_id = jsonOb.get("dropbox_id").getAsString();
                        if (upload_id != null) {
                            report.setDropboxId(upload_id);
                            report.setState(IOTDataReport.State.DROPBOXID_FETCHED);
                            dao.updateIOTReport(report);
                        }
                    }
                } catch (Exception e) {
                    // Failures are logged per report, so one failed upload does not stop the rest
                    // of the loop.
                    logger.d("uploadreport: " + e.getMessage());
                }
            }

            // step 2: to upload report file, only when file is still available and a dropbox_id exists
            File logFile = new File(report.getLogPath());
            // This is also true right after step 1 stores a new id, so both steps can finish in
            // one run. If the file is gone, the report stays in DROPBOXID_FETCHED.
            if (report.getDropboxId() != null) {
                try {
                    if (logFile.exists() && logFile.isFile()) {
                        JsonObject jsonObFile = service
                                .uploadAttachment(Util.getKey(), report.getDropboxId(),
                                        new TypedFile("application/zip", logFile));
                        if (jsonObFile != null && jsonObFile.get("status").getAsInt() == 0) {
                            logger.d("uploadreport: file upload successfully");
                            // Marks the report, with its file, for deletion at the start of the
                            // next run.
                            report.setState(IOTDataReport.State.ARCHIVED_FULL);
                            dao.updateIOTReport(report);
                        }
                    }
                } catch (Exception e) {
                    logger.d("uploadreport file: " + e.getMessage());
                }
            }
        }
    }
}
