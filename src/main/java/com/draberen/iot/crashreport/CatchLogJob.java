/*
 * Dumps logcat into a timestamped text file, zips the text files in the log folder and uploads the
 * archive, deleting the uploaded files on success. Before capturing, the job prunes older text
 * dumps and removes old archives, so a failed upload leaves at most the newest earlier dump to be
 * sent with the next one. The "catchlog" single id keeps only one such job in the queue.
 */
package com.draberen.iot.crashreport;

import com.google.gson.JsonObject;
import com.draberen.iot.crashreport.api.IDropboxService;
import com.draberen.iot.crashreport.util.ShellUtil;
import com.draberen.iot.crashreport.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.zip.ZipOutputStream;

import retrofit.mime.TypedFile;

/**
 * Captures the logcat, zips it and uploads it.
 */
public class CatchLogJob extends BaseJob {

  /**
   * Also matched by the zip filter, so an archive left by a failed run is removed at the start of
   * the next run.
   */
  private String mLogZip = "tnt_go_log.zip";

  public CatchLogJob(long delay) {
    super("CatchLog", delay, "catchlog");
  }

  @Override
  public void onRun() throws Throwable {
    logger.v("CatchLog: start");
    ReportApp.getInstance().getReportDao();
    //first, delete the extra txt file here
    File[] txtLogs = new File(Util.LOGCAT_FOLDER).listFiles(new TypeFilter("txt"));
    // Keeps only the newest txt file: their names are capture times.
    if (txtLogs != null && txtLogs.length > 1) {
      // Arrays.sort orders files by path; the names are equal-length millisecond values, so the
      // last element is the newest.
      Arrays.sort(txtLogs);
      for (int i = 0; i < txtLogs.length - 1; i++) {
        txtLogs[i].delete();
      }
    }
    File[] zipLogs = new File(Util.LOGCAT_FOLDER).listFiles(new TypeFilter("zip"));
    if (txtLogs != null && zipLogs.length > 0) {
      for (int i = 0; i < zipLogs.length; i++) {
        zipLogs[i].delete();
      }
    }
    catchLogcat();
    //then compression and upload
    File[] data_logs = new File(Util.LOGCAT_FOLDER).listFiles(new TypeFilter("txt"));
    // Written inside the log folder, next to the text dumps.
    String data_log_zip_path = Util.LOGCAT_FOLDER + mLogZip;
    ZipOutputStream out = new ZipOutputStream(
        new BufferedOutputStream(new FileOutputStream(data_log_zip_path)));
    try {
      if (data_logs != null) {
        logger.v("compress data_logs start");
        for (File data_log : data_logs) {
          logger.v("compress sub data_logs file" + data_log.getAbsolutePath());
          // Each text file becomes one archive entry; an exception stops adding entries, but the
          // stream is still closed below.
          Util.compressFileToZip(data_log.getAbsolutePath(), out);
        }
      }
    } catch (Exception e) {
      logger.v("data_logs compress error");
      e.printStackTrace();
    }
    if (out != null) {
      out.close();
    }

    //upload to specific location
    IDropboxService service = getReportService(Util.getLogURL());
    File logFile;
    //end compression and sent data_logs
    logFile = new File(data_log_zip_path);
    try {
      if (logFile.exists() && logFile.isFile()) {
        TypedFile datalogFile = new TypedFile("application/zip", logFile);
        JsonObject result = service.uploadLogcat(Util.getKey(), datalogFile);
        // Only status 0 counts as success; otherwise, or if the call throws, the archive and text
        // files stay for the next run.
        if (result != null && result.get("status").getAsInt() == 0) {
          logger.d("data_logs: file upload successfully");
          logFile.delete();
          File[] txtFiles = new File(Util.LOGCAT_FOLDER).listFiles(new TypeFilter("txt"));
          if (txtFiles != null) {
            for (int i = 0; i < txtFiles.length; i++) {
              txtFiles[i].delete();
            }
          }
        }
      }
    } catch (Exception e) {
      logger.d("data_logs file: " + e.getMessage());
    }
  }

  public void catchLogcat() {
    try {
      File pathFile = new File(Util.LOGCAT_FOLDER);
      if (!pathFile.exists()) {
        pathFile.mkdirs();
      }
      // -b all reads every log buffer, -v time adds timestamps and -d dumps the log and exits
      // instead of following it.
      String log = ShellUtil.rexec("logcat -b all -v time -d");
      // The file name is the capture time in milliseconds, which the newest-file check in onRun
      // relies on.
      Util.writeFile(Util.LOGCAT_FOLDER + System.currentTimeMillis() + ".txt", log);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Matches names by suffix: TypeFilter("txt") accepts "123.txt" but not "txt" or "a.txt.bak".
   */
  class TypeFilter implements FilenameFilter {

    String extension = ".";

    public TypeFilter(String type) {
      extension += type;
    }

    @Override
    public boolean accept(File dir, String name) {
      return name.endsWith(extension);
    }
  }
}
