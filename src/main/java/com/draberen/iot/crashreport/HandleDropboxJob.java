/*
 * Reads text entries from the system DropBoxManager for every configured tag, merges repeats into
 * report entries, and stores each one as a log file plus a database row ready for upload. The scan
 * starts at 0, or at boot time just after a software version change. Each tag is walked by
 * repeatedly asking for the next entry after the last one seen. Process name and version come from
 * the Util.IProcess handlers in Util.getTags(). After saving, it calls Util.clearDropbox and sends
 * a start command string through CasthalManager.
 */
package com.draberen.iot.crashreport;

import android.casthal.CasthalManager;
import android.content.Context;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;

import com.draberen.iot.crashreport.data.ReportDatas;
import com.draberen.iot.crashreport.db.IOTDataReport;
import com.draberen.iot.crashreport.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@RequiresApi(api = Build.VERSION_CODES.FROYO)
public class HandleDropboxJob extends BaseJob {

  static final long serialVersionUID = 792463496L;
  public static final String TAG = "HandleDropboxJob";
  private static final int MAX_DIG_LEN = 2048;

  public HandleDropboxJob() {
    // No network requirement is set; the work below reads the dropbox and writes local files and
    // rows.
    super(true);
  }

  @Override
  public void onRun() throws Throwable {
    long lastEntryTimeStamp = 0;
    String sw = Util.readProperty("ro.smartisan.version");
    logger.v("HandleDropboxJob: get sw version " + sw);
    if (!sw.equals(Util.getSWVersion())) {
      // after a software update, only read entries since the last boot
      Util.setSWVersion(sw);
      // Wall-clock time minus time since boot gives the boot moment: for example, now at 5,000,000
      // ms with 1,200,000 ms since boot gives 3,800,000 ms. A non-positive result falls back to
      // scanning from 0.
      lastEntryTimeStamp =
          System.currentTimeMillis() - SystemClock.elapsedRealtime();
      if (lastEntryTimeStamp > 0) {
        Util.setLastEntryTimestamp(lastEntryTimeStamp);
      } else {
        lastEntryTimeStamp = 0;
      }
    }
    // The enabled check comes after the version update, so the stored version follows the system
    // even while reporting is off.
    if (!Util.isEnabled()) {
      logger.v("HandleDropboxJob Disabled so cancel it!");
      return;
    }
    // get dropbox tags
    ConcurrentHashMap<String, Util.IProcess> tags = Util.getTags();
    DropBoxManager dropbox = (DropBoxManager) ReportApp.getInstance()
        .getSystemService(Context.DROPBOX_SERVICE);
    List<ReportDatas.Entry> reportEntries = new ArrayList<ReportDatas.Entry>();
    List<Long> cursorTimes = new ArrayList<Long>();
    List<Long> cursorStamps = new ArrayList<Long>();
    List<String> parseTags = new ArrayList<String>();
    StringBuffer tagMessage = new StringBuffer();
    for (String tag : tags.keySet()) {
      tagMessage.append(tag + ", ");
    }
    logger.d("HandleDropboxJob Tags:" + tagMessage.toString());
    //we record the cursor and tag info which we have processed
    final long scanStart = lastEntryTimeStamp;
    for (String tag : tags.keySet()) {
      // getNextEntry returns the first entry strictly after the given time, so starting at 0 reads
      // a tag's whole history.
      DropBoxManager.Entry entry = dropbox.getNextEntry(tag, lastEntryTimeStamp);
      while (entry != null) {
        //we don't check the data type here, we assume the tag use the text type only
        ReportDatas.Entry reportEntry = convertToReportEntry(entry,
            entry.getText(MAX_DIG_LEN), tags);
        if (reportEntry != null) {
          boolean isExist = false;
          for (ReportDatas.Entry exist : reportEntries) {
            //mergerTag name and process name and display value dentical, add the count
            if (exist.tag.equals(reportEntry.tag) &&
                exist.app.equals(reportEntry.app) &&
                exist.display == reportEntry.display) {
              exist.data.count += reportEntry.data.count;
              //There should be one same record in one scan, we get to a max count.
              if (exist.data.count > 5) {
                exist.data.count = 5;
              }
              isExist = true;
              break;
            }
          }
          if (!isExist) {
            // Entries whose tag has no process handler get a null app and are dropped here, while
            // the cursor still advances past them.
            if (reportEntry.tag != null && reportEntry.app != null) {
              reportEntries.add(reportEntry);
              cursorTimes.add(lastEntryTimeStamp);
              parseTags.add(tag);
            }
          }
        }
        // Moving the cursor to this entry's time makes the next call return a later entry, so each
        // entry is read once per tag.
        lastEntryTimeStamp = entry.getTimeMillis();
        cursorStamps.add(lastEntryTimeStamp);
        entry = dropbox.getNextEntry(tag, lastEntryTimeStamp);
      }
      // Each tag is read from the same start
      lastEntryTimeStamp = scanStart;
    }
    for (ReportDatas.Entry reportEntry : reportEntries) {
      DropBoxManager.Entry dropbox_entry = dropbox
          .getNextEntry(reportEntry.tag, reportEntry.occurred_at - 1);
      String logPath = Util.STORAGE_FOLDER + reportEntry.tag
          + "@" + reportEntry.occurred_at + ".txt";
      //save the exception log and
      File logFile = new File(Util.STORAGE_FOLDER);
      if (!logFile.exists() || logFile.isFile()) {
        logFile.mkdirs();
      }
      Util.wirteFile(dropbox_entry.getInputStream(), logPath);
      //save database
      IOTDataReport report = new IOTDataReport();
      report.setTag(reportEntry.tag);
      report.setTimeStamp(reportEntry.occurred_at);
      report.setUAstr(Util.getUserAgent());
      if (reportEntry.app_ver != null) {
        report.setSwVersion(reportEntry.app_ver);
      }
      report.setProcess(reportEntry.app);
      report.setCount(reportEntry.data.count);
      report.setState(IOTDataReport.State.READY_TO_UPLOAD);
      report.setLogPath(logPath);
      ReportApp.getInstance().getReportDao().saveIOTReport(report);
    }
    Util.clearDropbox(dropbox);
    CasthalManager.getInstance(ReportApp.getInstance())
        .transmitCmdString("action.crashreport.server.start", null);
  }

  private ReportDatas.Entry convertToReportEntry(DropBoxManager.Entry entry, String text,
      ConcurrentHashMap<String, Util.IProcess> tags)
      throws IOException {
    ReportDatas.Entry reportEntry = null;
    // only text entries are reported
    if ((entry.getFlags() & DropBoxManager.IS_TEXT) != 0) {
      reportEntry = new ReportDatas.Entry();
      reportEntry.occurred_at = entry.getTimeMillis();
      reportEntry.display = 0;
      reportEntry.app_ver = Util.parsePackageVN(text);
      reportEntry.tag = entry.getTag();
      reportEntry.app = processName(entry.getTag(), text, tags);
      logger.d("HandleDropboxJob: " + reportEntry.app + " version is " + reportEntry.app_ver);
    }
    return reportEntry;
  }

  /**
   * Returns null for tags without a handler, which makes onRun drop the entry.
   */
  private String processName(String tag, String text,
      ConcurrentHashMap<String, Util.IProcess> tags) {
    if (tags.containsKey(tag)) {
      return tags.get(tag).getProcessName(tag, text);
    }
    return null;
  }

  /**
   * Same lookup as processName, but asks the tag's handler for a log path.
   */
  private String logPath(String tag, String text,
      ConcurrentHashMap<String, Util.IProcess> tags) {
    if (tags.containsKey(tag)) {
      return tags.get(tag).getLogPath(tag, text);
    }
    return null;
  }
}
