/*
 * Maps IOTDataReport objects to and from rows held by a DBAdapter. The adapter is opened once in
 * the constructor and shared by every call until close(). Writes flatten a report into its fields
 * and store its state as the enum constant's name. Reads turn each cursor row back into a report
 * through cursorToIOTReports, which parses that name with State.valueOf. Read methods close their
 * own cursor and, on any exception, log it and return an empty list or null instead of throwing.
 */
package com.draberen.iot.crashreport.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ReportDAO {

	static final String tag = "ReportDAO";
	Context mContext;
    /**
     * Every DAO method goes through this one adapter, which stays open from construction until
     * close().
     */
    DBAdapter mDbAdapter;

    public ReportDAO(Context context){
        mContext = context;
        mDbAdapter = new DBAdapter(context);
        // The adapter is opened here, so a ReportDAO can be used right after construction, and the
        // caller owns the matching close() call.
        mDbAdapter.open();
    }

    /**
     * Stores the report as a new row and writes the returned row id back into the report. Later
     * alterIOTReport, updateIOTReportState or deleteIOTReport calls on the same object then
     * address that row.
     */
    public long saveIOTReport(IOTDataReport iotReport){
        long id = insertIOTReport(iotReport);
        iotReport.setId(id);
        return id;
    }
    
    private long insertIOTReport(IOTDataReport iotReport){
        // Values are passed in the adapter's parameter order, with the state given as its enum
        // name rather than the enum itself.
        long id=mDbAdapter.insertIOTReport(iotReport.getDropboxId(),
                iotReport.getLogPath(),
                iotReport.getProcess(),
                iotReport.getState().name(),
                iotReport.getTimeStamp(),
                iotReport.getSwVersion(),
                iotReport.getTag(),
                iotReport.getUAstr(),
                iotReport.getCount());

        iotReport.setId(id);
        return id;
    }

    public boolean updateIOTReport(IOTDataReport i) {
        return alterIOTReport(i);
    }
    
    
    /**
     * Rewrites every stored field of the row whose id the report carries. The report must
     * therefore hold an id from saveIOTReport or from a read. The boolean returned is the
     * adapter's result.
     */
    public boolean alterIOTReport(IOTDataReport dataReport){
        long id = dataReport.getId();

        return mDbAdapter.updateIOTReport(id, dataReport.getDropboxId(),
                dataReport.getLogPath(),
                dataReport.getProcess(),
                dataReport.getState().name(),
                dataReport.getTimeStamp(),
                dataReport.getSwVersion(),
                dataReport.getTag(),
                dataReport.getUAstr(),
                dataReport.getCount());
    }
    
    /**
     * Only the id and the state name are handed to the adapter; the report's other fields are not
     * passed.
     */
    public boolean updateIOTReportState(IOTDataReport dataReport){
    	long id = dataReport.getId();
    	String state=dataReport.getState().name();
    	return mDbAdapter.updateIOTReportState(id, state);
    }

    public List<IOTDataReport> getAllIOTReports() {
        Cursor cursor = null;
        try {
            // The finally block closes the cursor on both the success path and the exception path.
            cursor = mDbAdapter.fetchAllIOTReports();
            return cursorToIOTReports(cursor);
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
            return new ArrayList<IOTDataReport>();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    public IOTDataReport getIOTReportById(long id) {
        Cursor cursor = null;
        try {
            cursor = mDbAdapter.fetchIOTReport(id);
            List<IOTDataReport> iotReports = cursorToIOTReports(cursor);
            // Takes the first mapped row, or null when no row came back; a failure also gives
            // null.
            return iotReports.size() > 0 ? iotReports.get(0) : null;
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
            return null;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }


    /**
     * Get all the iot reports in the given state.
     * */
    public List<IOTDataReport> getIOTReportsByState(IOTDataReport.State... state) {
        Cursor cursor = null;
        try {
            // The varargs array is handed to the adapter unchanged, so the adapter decides how
            // several states are matched.
            cursor = mDbAdapter.fetchIOTReportsByState(state);
            return cursorToIOTReports(cursor);
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
            return new ArrayList<IOTDataReport>();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Remove the report with the given id. Success if returns true.
     * */
    public boolean deleteIOTReport(IOTDataReport iotdataReport){
        return mDbAdapter.deleteIOTReport(iotdataReport.getId());
    }

    private List<IOTDataReport> cursorToIOTReports(Cursor cursor) {
    	List<IOTDataReport> iotReports = new ArrayList<IOTDataReport>();

        // moveToFirst returns false on an empty cursor, which leaves the list empty.
        if(cursor.moveToFirst()){

            do {
                // Each column index is looked up by name on every row.
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String dropboxId = cursor.getString(cursor.getColumnIndex("dropbox_id"));
                String logPath = cursor.getString(cursor.getColumnIndex("logpath"));
                String process = cursor.getString(cursor.getColumnIndex("process"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                String state = cursor.getString(cursor.getColumnIndex("state"));
                String swVersion = cursor.getString(cursor.getColumnIndex("sw_version"));
                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                String ua = cursor.getString(cursor.getColumnIndex("ua"));
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                
                IOTDataReport iotdataReport = new IOTDataReport();
                iotdataReport.setId(id);
                iotdataReport.setDropboxId(dropboxId);
                iotdataReport.setLogPath(logPath);
                iotdataReport.setProcess(process);
                iotdataReport.setTimeStamp(timestamp);
                // valueOf reverses the name() stored on write. An unknown name throws
                // IllegalArgumentException, which the calling method's catch turns into an empty
                // list or null.
                iotdataReport.setState(IOTDataReport.State.valueOf(state));
                iotdataReport.setSwVersion(swVersion);
                iotdataReport.setTag(tag);
                iotdataReport.setUAstr(ua);
                iotdataReport.setCount(count);
                
                iotReports.add(iotdataReport);
            } while (cursor.moveToNext());
        }
        return iotReports;
    }
	//Close database
    public void close() {
    	// Closes the adapter that all the other methods share, so no DAO method should be called
    	// after this.
    	mDbAdapter.close();
    }
}
