/*
 * Collects static helpers for gathering and packing system error reports. Regex parsers pull a
 * process name, version name or log path from the first lines of an event text, and getTags maps
 * event tags to IProcess strategies that call those parsers. Feature and trace switches come from
 * JSON arrays kept in the mPreference store, while restart, entry-time, incremental and version
 * values live in the default shared preferences. Archive helpers build zip and gzip files through
 * compressFileToZip and closeQuietly. Device facts such as serial, MAC, memory sizes and
 * properties feed a cached user-agent string, and several methods send raw binder transactions to
 * named system services through reflection, reusing the shared data and reply parcels.
 */
package com.draberen.iot.crashreport.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.casthal.BostonVersionInfo;
import android.casthal.CasthalManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.draberen.iot.crashreport.R;
import com.draberen.iot.crashreport.ReportApp;
import com.draberen.iot.crashreport.SharePreferencesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static and shared by all callers, including the cached
 * identity strings, the two binder parcels and the tag maps.
 */
public class Util {
    private static final Pattern LOG_PATTERN;
    private static final Pattern PROCESS_PATTERN;
    /**
     * Captures the text after "Kernel:". Unlike the other patterns it also allows spaces and @, so
     * "Kernel: 4.9.0 #1 SMP" yields the whole "4.9.0 #1 SMP".
     */
    private static final String KERNEL_REG = "Kernel:\\s+([\\w\\s\\-\\./:$#@\\(\\)]+)";
    /**
     * Captures the path after "log_path:". For "log_path: /data/log/a.txt" the group is
     * "/data/log/a.txt", and a space or any character outside the class ends the capture.
     */
    private static final String LOG_REG = "log_path:\\s+([\\w\\-\\./:$#\\(\\)]+)";
    /**
     * Captures the name after "Process:", so "Process: com.example.app" yields "com.example.app".
     * parseProcessName relies on group 1 holding it.
     */
    private static final String PROCESS_REG = "Process:\\s+([\\w\\-\\./:$#\\(\\)]+)";
    /**
     * Matches a tombstone header line and captures the text between ">>>" and "<<<". For "pid: 12,
     * tid: 12, name: main  >>> /system/bin/foo <<<" the group is "/system/bin/foo"; the lazy .+?
     * stops at the first ">>>".
     */
    private static final String TOMBSTONE_REG = "pid:\\s*\\d+,\\s*tid:\\s*\\d+,\\s*name:.+?>>>\\s+([\\w\\-\\./:$#\\(\\)]+)\\s+<<<";
    /**
     * Matches names shaped as "db.", digits, ".EE". The next pattern matches "db.fatal.", digits,
     * ".KE".
     */
    private static final String MODEM_MTK_REG = "db\\.\\d+\\.EE";
    private static final String KERNEL_MTK_REG = "db\\.fatal\\.\\d+\\.KE";
    private static final Pattern TOMBSTONE_PATTERN;
    private static final Pattern MODEM_MTK_PATTERN;
    private static final Pattern KERNEL_MTK_PATTERN;
    private static final Pattern KERNEL_PATTERN;
    /**
     * Captures the text in parentheses after the package name, so "Package: com.example.app
     * (1.2.0)" yields "1.2.0". The first class has no parentheses, so it cannot run past the first
     * "(".
     */
    private static final String VERSION_NAME = "Package:\\s+[\\w\\s\\-\\./:$#@]+\\(([\\w\\s\\-\\./:$#@]+)\\)";
    /**
     * Upper bound on the lines each parse method inspects. The counter is tested only after a
     * failed match, so MAX_LINES = 30 lets 31 lines be tried. The field is neither final nor
     * private, so code in the same package can change the limit at run time.
     */
    static int MAX_LINES = 30;
    private static final Pattern VERSION_NAME_PATTERN;
    /**
     * Filled lazily by getTags. Callers get this very map back, so any put they make changes what
     * every later lookup sees.
     */
    static ConcurrentHashMap<String, IProcess> tags;
    static ConcurrentHashMap<String, IProcess> workTags;
    /**
     * Matches greedily from ".rebootlog" to the last "txt" in a file name, so ".rebootlog-1.txt"
     * is captured whole. rebootLogPath uses the capture as the file name.
     */
    private static final String RESTART_LOG_REG = "(\\.rebootlog[\\s\\S]*txt)";
    private static final String RESTART_LOG = "restart_log";
    /**
     * RESTART_ZIP is the archive that rebootLogPath returns, and RESTART_LOG_LAST is the gzip copy
     * of the newest reboot log. Both, like MEMORY_FOLDER, are set in the static initializer from
     * the external storage root.
     */
    private static final String RESTART_ZIP;
    private static final String RESTART_LOG_LAST;
    /**
     * Fixed folder that rebootLogPath puts in front of the matched reboot-log name, whatever
     * directory it listed.
     */
    private static final String RESTART_LOG_FOLDER = "/data/syslog/";
    private static final String MEMORY_FOLDER;

    /**
     * Evaluated once while the class loads, through ReportApp.getInstance(). The application
     * instance must therefore exist before Util is first used; the same holds for mPreference.
     */
    public static String STORAGE_FOLDER = ReportApp.getInstance().getFilesDir().getAbsolutePath() + "/dropbox/";

    /**
     * LOGCAT_FOLDER is derived once at class load, so reassigning CRASHREPORT_FOLDER later does
     * not move it.
     */
    public static String CRASHREPORT_FOLDER = "/sdcard/smartisan/crashreport/";
    public static String LOGCAT_FOLDER = CRASHREPORT_FOLDER + "logcat/";

    /**
     * These action strings are public but not final. They are read at run time and are not inlined
     * into other classes as compile-time constants.
     */
    public static String UPDATE_PROFILE = "smartisan.crashreport.profile";
    public static String DEVICE_TYPE_UPDATE = "smartisan.crashreport.devicetype.get";
    public static String GET_SPEC_CONFIG = "smartisan.crashreport.getconfig";
    public static String EANBLE_DATA_UPLOAD = "smartisan.crashreport.enabledata";
    public static String DAEMON_TIMETO_ACTION = "smartisan.crashreport.timeto";
    public static String BOOT_COMPLETE_ACTION = "smartisan.crashreport.boot.complete";
    public static String TIME_MANUAL_CHANGED = "smartisan.crashreport.time.changed";
    public static String DEVICE_SHUTDOWN = "smartisan.crashreport.shutdown";
    public static String PLATFORM_CUSTOM_ERROR = "smartisan.crashreport.customerror";
    public static String PLATFORM_CUSTOM_INFO = "smartisan.crashreport.custominfo";
    public static String MTK_EXCEPTION_ACTION = "com.mediatek.log2server.EXCEPTION_HAPPEND";
    public static String ENABLE_APR_RUNNING = "smartisan.crashreport.enableapr";

    /**
     * Keys into the mPreference store. INFO_LIST and ERROR_LIST hold JSON arrays whose objects use
     * the FEATURE, OPTION, ENTRY_POINT, TAG_NAME and TRACE keys, as read by getFeatureEnable,
     * hasFeature, getFeaturePoint and getTraceEnable.
     */
    public static String URL_KEY = "upload_url";
    public static String WIFI_MAC = "wifi_mac_address";
    public static String DATA_REPORT = "data_report";
    public static String ATTACHMENT_REUPLOAD = "reupload_attachments";
    public static String APR_ENABLE = "apr_enable";
    public static String ERROR_LIST = "error_list";
    public static String INFO_LIST = "info_list";
    public static String TAG_NAME = "tag_name";
    public static String FEATURE = "feature";
    public static String OPTION = "option";
    public static String ENTRY_POINT = "entry_point";
    public static String TRACE = "trace";
    public static String LOCAL_PROFILE = "local_profile";
    /**
     * Named preference store, obtained at class load. It backs the feature and trace lists, the
     * data-report switch and the saved Wi-Fi MAC.
     */
    public static SharePreferencesUtils mPreference = SharePreferencesUtils.getInstance(LOCAL_PROFILE);
    public static String APPS_VERSION = "apps_version";
    public static String INTERVAL = "interval";
    public static String LAST_UPDATE = "last_update";

    public static String TARGET_APP = "target_app";
    public static String TARGET_ACTION = "target_action";
    public static String SPEC_PROFILE = "spec_profile";
    public static String SPEC_LIST = "spec_list";

    /**
     * Keys of the spec JSON, grouped by the spec type noted beside each group. EnumSpecType holds
     * the matching type strings.
     */
    public static String SPEC_ENV_LIST = "env_list";//conf_envs specifications
    public static String SPEC_ENV_NAME = "name";
    public static String SPEC_ENV_VALUE = "value";

    public static String SPEC_GID = "gid";
    public static String SPEC_PAYLOAD = "payload";
    public static String SPEC_ACTION = "action";

    public static String SPEC_DATA = "data";//conf_data specifications
    public static String SPEC_PROP_LIST = "prop_list";//conf_prop and conf_prop_delete specifications

    public static String SPEC_FETCH_NAME = "fetch_name";//conf_fetch specifications
    public static String SPEC_FETCH_PATH = "fetch_path";
    public static String SPEC_FETCH_COMMANDS = "commands";
    public static String SPEC_FETCH_COMMAND = "command";
    public static String SPEC_FETCH_LOG = "logcat";

    public static String SPEC_FILE_ID = "file_id";//conf_file specifications
    public static String SPEC_FETCH_FILE_NAME = "filename";
    public static String SPEC_LOCAL_PATH = "local_path";
    public static String SPEC_TARGET = "target";

    public static String SPEC_TYPE = "type";


    /**
     * Binder transaction codes, passed through transact unchanged, so each must equal the code the
     * receiving service expects. The private ones are sent by methods here. The public ones can be
     * given to deleteStandardSysLog or callPowerAdvisor as the code argument.
     */
    private final static int TRANSACT_WTF = 40;
    private final static int TRANSACT_UPLOAD_DUMP = 8216;
    private final static int TRANSACT_FLUENCY_DELETE = 1016;
    private final static int TRANSACT_KILLING_DELETE = 1017;
    private final static int TRANSACT_LAUNCH_DELETE = 1018;
    public final static int TRANSACT_STANDARD_DELETE = 1021;
    private final static int TRANSACT_3RD_DELETE = 1025;
    private final static int TRANSACT_POWER_SCENES_DELETE = 1022;
    private final static int TRANSACT_LASTPSS_DELETE = 1023;
    private final static int TRANSACT_OTAFAULT_DELETE = 1024;
    public final static int TRANSACT_POWERADVISOR_ON1 = 1010;//turn on powerAdvisor
    public final static int TRANSACT_POWERADVISOR_ON2 = 1040;//turn on powerAdvisor
    public final static int TRANSACT_POWERADVISOR_ON3 = 1000;//turn on powerAdvisor
    public final static int TRANSACT_POWERADVISOR_OFF = 1080;//turn off powerAdvisor

    private static final int MAX_DIR_NEST_LEVEL = 20;
    private static String UA;
    /**
     * Parcels obtained once at class load and shared by the transaction methods. data stays empty
     * and is the payload for codes that take no arguments. reply receives every answer, which
     * these methods do not read. Neither parcel is recycled, so both live as long as the class.
     */
    private static final Parcel data = Parcel.obtain();
    private static final Parcel reply = Parcel.obtain();
    /**
     * Caches filled on first use by getWifiMacAddress, getSerialNo or getSerialNoOlder, and
     * getKey. Once set, later calls return the cached value without reading the device again.
     */
    private static String wifiMacAddress;
    private static String serialNo;
    private static String _key;

    static {
        // Compiles each pattern once at class load; the parse methods create a new Matcher per
        // line from these shared Pattern objects.
        LOG_PATTERN = Pattern.compile(LOG_REG);
        PROCESS_PATTERN = Pattern.compile(PROCESS_REG);
        TOMBSTONE_PATTERN = Pattern.compile(TOMBSTONE_REG);
        MODEM_MTK_PATTERN = Pattern.compile(MODEM_MTK_REG);
        KERNEL_MTK_PATTERN = Pattern.compile(KERNEL_MTK_REG);
        KERNEL_PATTERN = Pattern.compile(KERNEL_REG);
        VERSION_NAME_PATTERN = Pattern.compile(VERSION_NAME);
        tags = new ConcurrentHashMap<String, IProcess>();
        workTags = new ConcurrentHashMap<String, IProcess>();
        RESTART_PATTERN = Pattern.compile(RESTART_LOG_REG);
        // These paths are fixed at class load from the external storage root and do not follow
        // later changes to it.
        RESTART_ZIP = Environment.getExternalStorageDirectory() + "/.rebootlog.gz";
        RESTART_LOG_LAST = Environment.getExternalStorageDirectory() + "/.rebootlog.txt.gz";
        MEMORY_FOLDER = Environment.getExternalStorageDirectory() + "/.meminfo";
    }

    private static final Pattern RESTART_PATTERN;

    /**
     * Strategy chosen per event tag. getProcessName gives the process the event belongs to and
     * getLogPath the path of an attached log, both derived from the tag and the event text. Either
     * may return null.
     */
    public interface IProcess {
        public String getProcessName(String tag, String str);

        public String getLogPath(String tag, String str);
    }

    /**
     * Returns group 1 of the first line that matches PROCESS_PATTERN. Returns null when the text
     * is null or nothing matches within the first MAX_LINES + 1 lines. For "Process:
     * com.example.app\nPID: 1" the first line matches and "com.example.app" is returned.
     */
    public static String parseProcessName(final String str) {
        if (str == null) {
            return null;
        }
        int nums = 0;
        // split treats the separator as a regex. Text that uses a different line ending stays a
        // single element, which find() then searches whole, so the line limit has no effect.
        String[] arr = str.split(System.getProperty("line.separator"));
        for (String s : arr) {
            Matcher matcher = PROCESS_PATTERN.matcher(s);
            if (matcher.find()) {
                return matcher.group(1);
            }
            nums++;
            if (nums > MAX_LINES) {
                break;
            }
        }
        return null;
    }


    /**
     * Same line scan as parseProcessName but with TOMBSTONE_PATTERN, so the result is the text
     * between ">>>" and "<<<" of the first matching header line.
     */
    public static String parseTombstoneProcessName(final String str) {
        if (str == null) {
            return null;
        }
        int nums = 0;
        String[] arr = str.split(System.getProperty("line.separator"));
        for (String s : arr) {
            Matcher matcher = TOMBSTONE_PATTERN.matcher(s);
            if (matcher.find()) {
                return matcher.group(1);
            }
            nums++;
            if (nums > MAX_LINES) {
                break;
            }
        }
        return null;
    }

    /**
     * Same line scan with VERSION_NAME_PATTERN. Returns the text in parentheses after the package
     * name, or null.
     */
    public static String parsePackageVN(String str) {
        if (str == null) {
            return null;
        }
        int nums = 0;
        String[] arr = str.split(System.getProperty("line.separator"));
        for (String s : arr) {
            Matcher matcher = VERSION_NAME_PATTERN.matcher(s);
            if (matcher.find()) {
                return matcher.group(1);
            }
            nums++;
            if (nums > MAX_LINES) {
                break;
            }
        }
        return null;
    }

    /**
     * Same line scan with LOG_PATTERN. Most strategies in getTags use it to find the log attached
     * to an event.
     */
    public static String parseLogPath(String str) {
        if (str == null) {
            return null;
        }
        int nums = 0;
        String[] arr = str.split(System.getProperty("line.separator"));
        for (String s : arr) {
            Matcher matcher = LOG_PATTERN.matcher(s);
            if (matcher.find()) {
                return matcher.group(1);
            }
            nums++;
            if (nums > MAX_LINES) {
                break;
            }
        }
        return null;
    }


    /**
     * Builds the tag map on the first call and returns the same shared map afterwards. It is
     * synchronized on the class, so two concurrent first calls cannot both fill it. The guard only
     * tests for emptiness, so a map emptied later is filled again on the next call.
     */
    public static synchronized ConcurrentHashMap<String, IProcess> getTags() {
        if (!tags.isEmpty()) {
            return tags;
        }

        // Each strategy fixes how a family of tags names its process: a constant name, the tag
        // itself, or a name parsed from the event text.
        final IProcess initPower = new IProcess() {
            public String getProcessName(String tag, String str) {
                return "battery";
            }

            public String getLogPath(String tag, String str) {
                return parseLogPath(str);
            }
        };

        final IProcess system_server = new IProcess() {
            public String getProcessName(String tag, String str) {
                return "system_server";
            }

            public String getLogPath(String tag, String str) {
                return parseLogPath(str);
            }
        };

        final IProcess kernel = new IProcess() {
            public String getProcessName(String tag, String str) {
                return "kernel";
            }

            public String getLogPath(String tag, String str) {
                return null;
            }
        };

        final IProcess system = new IProcess() {
            public String getProcessName(String tag, String str) {
                return "system";
            }

            public String getLogPath(String tag, String str) {
                return null;
            }
        };

        final IProcess app_crash = new IProcess() {
            public String getProcessName(String tag, String str) {
                return tag;
            }

            public String getLogPath(String tag, String str) {
                return parseLogPath(str);
            }
        };

        // Takes the process from a "Process:" line, so an event whose text lacks one yields a null
        // process name.
        final IProcess wtf = new IProcess() {
            public String getProcessName(String tag, String str) {
                return parseProcessName(str);
            }

            public String getLogPath(String tag, String str) {
                // Only the system_app_wtf tag triggers saveWTFLog. It runs as a side effect of
                // asking for the log path, before the path is parsed.
                if (tag.equals("system_app_wtf")) {
                    saveWTFLog();
                }
                return parseLogPath(str);
            }
        };

        // Names the process from the tombstone header rather than from a "Process:" line.
        final IProcess tombstone = new IProcess() {
            public String getProcessName(String tag, String str) {
                return parseTombstoneProcessName(str);
            }

            public String getLogPath(String tag, String str) {
                return parseLogPath(str);
            }
        };

        // Fifteen tags map to four strategies. A tag not put here has no entry, so a lookup for it
        // returns null.
        tags.put("SYSTEM_RESTART", system_server);
        tags.put("SYSTEM_TOMBSTONE", tombstone);
        tags.put("system_server_lowmem", system_server);
        tags.put("system_server_watchdog", system_server);
        tags.put("system_app_crash", wtf);
        tags.put("data_app_crash", wtf);
        tags.put("system_app_anr", wtf);
        tags.put("data_app_anr", wtf);
        tags.put("system_app_bg_anr", wtf);
        tags.put("data_app_bg_anr", wtf);
        tags.put("system_app_wtf", wtf);
        // Kernel panics and modem crashes share the kernel strategy, which names the process
        // "kernel" and never reports a log path.
        tags.put("KERNEL_PANIC", kernel);
        tags.put("MODEM_CRASH", kernel);
        tags.put("CUSTOM_ERROR", wtf);
        tags.put("CUSTOM_INFO", wtf);

        return tags;
    }

    /**
     * Looks up the installed package with flags 0. Returns null, after printing the stack trace,
     * when no such package is installed.
     */
    public static PackageInfo getPackageInfo(String packageName) {
        PackageManager manager = ReportApp.getInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Parses INFO_LIST as a JSON array and returns whether the first entry whose FEATURE equals
     * point has OPTION "on". An empty list, no matching entry, any other option value or malformed
     * JSON all give false. For example, [{"feature":"x","option":"on"}] gives true for "x" only.
     */
    public static boolean getFeatureEnable(String point) {
        if (mPreference.getParam(Util.INFO_LIST, "").equals("")) {
            return false;
        }
        try {
            JSONArray array = new JSONArray((String) mPreference.getParam(Util.INFO_LIST, ""));
            if (array.length() == 0) {
                return false;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // getString throws JSONException when an entry lacks the key. That ends the whole
                // scan with false instead of skipping the entry.
                if (obj.getString(Util.FEATURE).equals(point)) {
                    if (obj.getString(Util.OPTION).equals("on")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when INFO_LIST parses as a JSON array with at least one element; any exception
     * gives false.
     */
    public static boolean hasInfoList() {
        if (mPreference.getParam(Util.INFO_LIST, "").equals("")) {
            return false;
        }
        try {
            JSONArray array = new JSONArray((String) mPreference.getParam(Util.INFO_LIST, ""));
            if (array.length() == 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports whether any INFO_LIST entry names point, whatever its option. A parse error, or an
     * entry without FEATURE before the match, ends the scan with false.
     */
    public static boolean hasFeature(String point) {
        if (mPreference.getParam(Util.INFO_LIST, "").equals("")) {
            return false;
        }
        try {
            JSONArray array = new JSONArray((String) mPreference.getParam(Util.INFO_LIST, ""));
            if (array.length() == 0) {
                return false;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getString(Util.FEATURE).equals(point)) {
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Calls hasFeature first, then parses the list again to return the ENTRY_POINT of the first
     * entry for point. Returns null when the feature is absent, when that entry has no entry
     * point, or on any JSON error.
     */
    public static String getFeaturePoint(String point) {
        if (hasFeature(point)) {
            try {
                JSONArray array = new JSONArray((String) mPreference.getParam(Util.INFO_LIST, ""));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj.getString(Util.FEATURE).equals(point)) {
                        return obj.getString(Util.ENTRY_POINT);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns whether tracing is on for tag, defaulting to true. An empty list, a missing tag or a
     * JSON error keep it on; only an entry whose TRACE is exactly "off" turns it off.
     */
    public static boolean getTraceEnable(String tag) {
        if (mPreference.getParam(Util.ERROR_LIST, "").equals("")) {
            return true;
        }

        try {
            JSONArray array = new JSONArray((String) mPreference.getParam(Util.ERROR_LIST, ""));
            if (array.length() == 0) {
                return true;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getString(Util.TAG_NAME).equals(tag)) {
                    // The comparison is case-sensitive, so any other value, including "OFF",
                    // counts as on.
                    if (obj.getString(Util.TRACE).equals("off")) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Sends TRANSACT_WTF to the service registered as "performance.adj", except on "user" builds.
     * ServiceManager is a hidden platform class, so it is reached through reflection. A missing
     * service makes getService return null, and the resulting exception is logged like any other
     * failure.
     */
    private static void saveWTFLog() {
        if (Build.TYPE.equals("user")) {
            return;
        }

        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "performance.adj");

            // Flags 0 makes this a blocking call that waits for the reply. The delete methods
            // below pass 1, FLAG_ONEWAY, and return without waiting.
            oBinder.transact(TRANSACT_WTF, data, reply, 0);
        } catch (Exception e) {
            Logger.getLogger().e("Error saving wtf log");
        }
    }

    /**
     * Asks the "activity" service to act on TRANSACT_FLUENCY_DELETE with the shared empty parcel.
     * The call is one-way, so it returns before the service acts, and the outcome is never known
     * here.
     */
    public static void deleteFluencyLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");

            oBinder.transact(TRANSACT_FLUENCY_DELETE, data, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete fluency log");
        }
    }

    public static void deleteKillingLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");

            Logger.getLogger().d("CrashReport: send delete killing file transact code");
            oBinder.transact(TRANSACT_KILLING_DELETE, data, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete killing log");
        }
    }

    public static void deleteLaunchLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");

            Logger.getLogger().d("CrashReport: send delete launch file transact code");
            oBinder.transact(TRANSACT_LAUNCH_DELETE, data, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete launch log");
        }
    }

    /**
     * Sends TRANSACT_STANDARD_DELETE with the integer 3 as its only argument. deleteDataStatLog
     * sends 4 and deleteStandardLog any caller-given type, so the receiving service tells these
     * requests apart by that integer.
     */
    public static void deleteFpsLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");
            // A fresh parcel holds the argument, so the shared data parcel stays empty for the
            // argument-free calls.
            Parcel data_ = Parcel.obtain();
            data_.writeInt(3);

            Logger.getLogger().d("CrashReport: send delete fps file transact code");
            oBinder.transact(TRANSACT_STANDARD_DELETE, data_, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete fps log");
        }
    }

    public static void deleteDataStatLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");
            Parcel data_ = Parcel.obtain();
            data_.writeInt(4);

            Logger.getLogger().d("CrashReport: send delete datastat file transact code");
            oBinder.transact(TRANSACT_STANDARD_DELETE, data_, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete datastat log");
        }
    }

    /**
     * General form of deleteFpsLog and deleteDataStatLog: the caller's type is the sole integer in
     * the TRANSACT_STANDARD_DELETE payload.
     */
    public static void deleteStandardLog(int type) {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");
            Parcel data_ = Parcel.obtain();
            data_.writeInt(type);

            Logger.getLogger().d("CrashReport: send delete file transact code");
            oBinder.transact(TRANSACT_STANDARD_DELETE, data_, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete log with type " + type);
        }
    }

    /**
     * Sends a caller-chosen code, such as TRANSACT_STANDARD_DELETE, to the "activity" service. The
     * payload is the interface token followed by content, and the call is one-way like the other
     * deletes.
     */
    public static void deleteStandardSysLog(int code, String content) {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");
            Parcel data_ = Parcel.obtain();
            // The token is written first so that a receiver which checks the interface descriptor
            // before reading its arguments accepts the call.
            data_.writeInterfaceToken("android.app.IActivityManager");
            data_.writeString(content);
            Logger.getLogger().d("CrashReport: send delete file transact code " + code + " name: " + content);
            oBinder.transact(code, data_, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete log with name " + content);
        }
    }

    /**
     * This method and the three below follow the deleteFluencyLog pattern with their own codes.
     * Each sends a one-way, argument-free request to the "activity" service and only logs
     * failures.
     */
    public static void delete3rdLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");

            Logger.getLogger().d("CrashReport: send delete 3rd file transact code");
            oBinder.transact(TRANSACT_3RD_DELETE, data, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete 3rd log");
        }
    }

    public static void deletePowerScenesLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            IBinder oBinder = (IBinder) getService.invoke(null, "activity");

            Logger.getLogger().d("CrashReport: send delete power scenes file transact code");
            oBinder.transact(TRANSACT_POWER_SCENES_DELETE, data, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete Power Scenes log");
        }
    }

    public static void deleteLastPssLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");

            Logger.getLogger().d("CrashReport: send delete Last Pss file transact code");
            oBinder.transact(TRANSACT_LASTPSS_DELETE, data, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete Last Pss log");
        }
    }


    public static void deleteLastOTAFaultLog() {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            final IBinder oBinder = (IBinder) getService.invoke(null, "activity");

            Logger.getLogger().d("CrashReport: send delete Last OTA fault log transact code");
            oBinder.transact(TRANSACT_OTAFAULT_DELETE, data, reply, 1);
        } catch (Exception e) {
            Logger.getLogger().e("Error delete Last OTA fault log");
        }
    }


    /**
     * Adds zipData to zos: a file becomes one entry, and a directory is walked recursively.
     * Entries carry only the bare file name, so the folder structure is flattened, and two files
     * with the same name make putNextEntry throw a ZipException for the duplicate. The IOException
     * is printed and rethrown, and the caller owns and closes zos.
     */
    public static void compressFolderToZIP(String zipData, ZipOutputStream zos) throws IOException {
        File f = new File(zipData);
        try {
            if (f.exists()) {
                if (f.isFile()) {
                    compressFileToZip(zipData, zos);
                } else if (f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
                    for (File f1 : f.listFiles()) {
                        if (f1.exists() && f1.isFile()) {
                            compressFileToZip(f1.getAbsolutePath(), zos);
                        } else if (f1.exists() && f1.isDirectory()) {
                            compressFolderToZIP(f1.getAbsolutePath(), zos);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Writes the archive zip from zipData, a file or a folder, after deleting any existing file at
     * zip. Returns zip on success and null on any failure. A missing zipData still produces an
     * empty archive and returns zip.
     */
    public static String compressFilesToZIP(String zipData, String zip) {

        File f = new File(zipData);
        File z = new File(zip);
        if (z.exists() && z.isFile()) {
            z.delete();
        }

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
            if (f.exists()) {
                if (f.isFile()) {
                    compressFileToZip(zipData, zos);
                } else if (f.isDirectory()) {
                    compressFolderToZIP(zipData, zos);
                }
            }
            // Closed explicitly before returning so the zip's central directory is written and any
            // error there reaches the catch blocks. closeQuietly in finally covers the failure
            // paths, and closing an already closed zip stream does nothing.
            if (zos != null) {
                zos.close();
            }
            return zip;
        } catch (FileNotFoundException e) {
            Logger.getLogger().e("compress error file not found: " + e.getMessage());
        } catch (Exception e) {
            Logger.getLogger().e("compress error: " + zipData);
            Logger.getLogger().e("compress error: " + e.getMessage());
        } finally {
            closeQuietly(zos);
        }
        return null;
    }


    /**
     * Zips only files last modified before time, taken from zipData itself and from one level of
     * subfolders; deeper levels are ignored. Subfolder files get entry names "sub/name", and
     * top-level files just their name. With time = 1000, a file modified at 999 is added and one
     * at 1000 is not. A null listFiles() throws NullPointerException, which the general handler
     * catches, so the method returns null.
     */
    public static String compressFolderToZIP(long time, String zipData, String zip) {

        File z = new File(zip);
        if (z.exists() && z.isFile()) {
            z.delete();
        }

        ZipOutputStream zos = null;

        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
            File file = new File(zipData);
            if (file.exists() && file.isDirectory()) {
                for (File f1 : file.listFiles()) {
                    if (f1.isDirectory()) {
                        for (File f2 : f1.listFiles()) {
                            if (f2.isFile() && f2.lastModified() < time) {
                                compressFileToZip(f2.getAbsolutePath(), f1.getName() + "/" + f2.getName(), zos);
                            }
                        }

                    } else {
                        if (f1.isFile() && f1.lastModified() < time) {
                            compressFileToZip(f1.getAbsolutePath(), zos);
                        }
                    }
                }

            }
            if (zos != null) {
                zos.close();
            }
            return zip;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.getLogger().e("compress folder error: " + zipData);
            e.printStackTrace();
        } finally {
            closeQuietly(zos);
        }

        return null;
    }

    /**
     * Finds the first name in dir that matches RESTART_PATTERN and builds its path under
     * RESTART_LOG_FOLDER. If that log is newer than the stored restart timestamp, it zips the log
     * into RESTART_ZIP, writes a gzip copy to RESTART_LOG_LAST, deletes the log, saves its time,
     * adds recent memory dumps and returns RESTART_ZIP. Every other path returns null.
     */
    private static String rebootLogPath(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            return null;
        }
        String[] fs = f.list();
        String rebootlog = null;
        for (String file : fs) {
            Matcher m = RESTART_PATTERN.matcher(file);
            if (m.find()) {
                // group(1) is the whole matched name, and the loop stops at the first hit in
                // listing order.
                rebootlog = RESTART_LOG_FOLDER + m.group(1);
                Logger.getLogger().d("restart_log0:" + rebootlog);
                break;
            }
        }
        if (rebootlog == null) {
            Logger.getLogger().d("restart_log1: " + rebootlog);
            return null;
        }
        File rebootlogFile = new File(rebootlog);
        File rebootlogFileLast = new File(RESTART_LOG_LAST);
        File memFile = new File(MEMORY_FOLDER);
        if (rebootlogFile.exists()) {
            long lastModifyTime = getRestartLogTimestamp();
            long newModifyTime = rebootlogFile.lastModified();
            // The stored timestamp keeps one log from being packed twice. getRestartLogTimestamp
            // lowers a stored time that lies in the future to the current time before this
            // comparison.
            if (newModifyTime > lastModifyTime) {
                ZipOutputStream zos = null;

                try {
                    zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(RESTART_ZIP)));
                    compressFileToZip(rebootlog, zos);
                    if (rebootlogFileLast.exists()) {
                        rebootlogFileLast.delete();
                    }
                    // The gzip copy is written before the original is deleted. compressFile
                    // signals failure only by returning null, and the deletion and the timestamp
                    // update go ahead whatever it returned.
                    compressFile(rebootlogFile, RESTART_LOG_LAST);
                    rebootlogFile.delete();
                    setRestartLogTimestamp(newModifyTime);

                    // also pack memory dumps from the last two hours
                    if (memFile.exists() && memFile.isDirectory()) {
                        for (File f1 : memFile.listFiles()) {
                            // Two hours is 2 * 60 * 60 * 1000 = 7,200,000 ms. A dump modified 90
                            // minutes ago (5,400,000 ms) is added and one from three hours ago is
                            // not; both kinds land in the same zip after the reboot log.
                            if ((System.currentTimeMillis() - f1.lastModified()) < 2 * 60 * 60 * 1000L) {
                                compressFileToZip(f1.getAbsolutePath(), zos);
                            }
                        }
                    }

                    if (zos != null) {
                        zos.close();
                    }
                    return RESTART_ZIP;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(zos);
                }
            }
        }

        return null;
    }

    /**
     * Zips src into "<peer>.zip" at the external storage root, replacing any earlier file of that
     * name. A file becomes one entry; a directory contributes only its top-level files. Returns
     * the zip as a File, null on an IOException, and an empty archive when src is missing.
     */
    public static File compressModemCrashLogs(File src, String peer) {
        ZipOutputStream zos = null;
        String zipname = Environment.getExternalStorageDirectory() + File.separator + peer + ".zip";

        File z = new File(zipname);
        if (z.exists() && z.isFile()) {
            z.delete();
        }

        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipname)));
            if (src.exists()) {
                if (src.isFile()) {
                    compressFileToZip(src.getAbsolutePath(), zos);
                }
                if (src.isDirectory()) {
                    for (File f1 : src.listFiles()) {
                        if (f1.isFile()) {
                            compressFileToZip(f1.getAbsolutePath(), zos);
                        }
                    }
                }
            }

            if (zos != null) {
                zos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(zos);
        }

        return new File(zipname);
    }

    /**
     * Gzips the single file f into zipname and returns zipname. Returns null when either file
     * cannot be opened or an I/O error occurs; the finally block closes both streams on every
     * path.
     */
    public static String compressFile(File f, String zipname) {
        GZIPOutputStream gos = null;
        InputStream in = null;
        try {
            gos = new GZIPOutputStream(new FileOutputStream(zipname));
            in = new FileInputStream(f);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                gos.write(buffer, 0, len);
            }

            in.close();
            // finish() writes the remaining compressed data and the gzip trailer before the stream
            // is closed.
            gos.finish();
            gos.close();
            return zipname;
        } catch (FileNotFoundException e) {

            return null;
        } catch (IOException e) {

            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(gos);
        }


    }


    /**
     * Copies src to dest in 1 KB chunks after deleting any existing dest. Returns true on success
     * and false if either file cannot be opened or a read or write fails. A failed copy can leave
     * a partial dest behind.
     */
    public static boolean copyFile(File src, String dest) {
        File fDest = new File(dest);
        FileOutputStream os = null;
        InputStream is = null;
        try {

            if (fDest.exists()) {
                fDest.delete();
            }

            os = new FileOutputStream(dest);
            is = new FileInputStream(src);

            byte[] buffer = new byte[1024];
            int len;

            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }

            is.close();
            os.flush();
            os.close();

            return true;
        } catch (FileNotFoundException e) {

            return false;
        } catch (IOException e) {

            return false;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Same copy loop as copyFile but reading a caller-supplied stream. The method closes that
     * stream on every path, so the caller must not use it afterwards.
     */
    public static boolean wirteFile(InputStream is, String dest) {
        File fDest = new File(dest);
        FileOutputStream os = null;
        try {

            if (fDest.exists()) {
                fDest.delete();
            }

            os = new FileOutputStream(dest);


            byte[] buffer = new byte[1024];
            int len;

            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }

            is.close();
            os.flush();
            os.close();

            return true;
        } catch (FileNotFoundException e) {

            return false;
        } catch (IOException e) {

            return false;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Names the entry after the last path element, so "/a/b/c.txt" becomes entry "c.txt".
     */
    public static void compressFileToZip(String file, ZipOutputStream jos) throws IOException {
        compressFileToZip(file, new File(file).getName(), jos);
    }

    /** Adds the file to the archive as an entry of the given name. */
    public static void compressFileToZip(String file, String name, ZipOutputStream jos) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        File srcFile = new File(file);
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile), buf.length);
            ZipEntry entry = new ZipEntry(name);
            // The level is set on the shared stream before each entry, so it overrides any level
            // the caller set earlier on jos.
            jos.setLevel(Deflater.DEFAULT_COMPRESSION);
            jos.putNextEntry(entry);
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                jos.write(buf, 0, len);
            }
            // Only the entry is closed; jos stays open for further entries and belongs to the
            // caller. An exception before this line leaves the entry open, and the caller must
            // then close or discard the stream.
            jos.closeEntry();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ie) {
                    Logger.getLogger().d(TAG_NAME + " IOException : " + ie.getMessage());
                }
            }
        }
    }

    /**
     * Reads the time of the last packed reboot log from the default preferences, 0 when it was
     * never set. A value later than now is clamped to the current time.
     */
    public static long getRestartLogTimestamp() {
        long time = PreferenceManager.getDefaultSharedPreferences(ReportApp.getInstance()).getLong(
                RESTART_LOG, 0L);
        if (time > System.currentTimeMillis()) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * commit() writes synchronously and returns only after the preference file has been updated.
     */
    public static void setRestartLogTimestamp(long lastEntryTime) {
        PreferenceManager.getDefaultSharedPreferences(ReportApp.getInstance()).edit()
                .putLong(RESTART_LOG, lastEntryTime).commit();
    }

    /**
     * Both URLs point at the Wi-Fi gateway from getGateway, on ports 9001 and 9667. With no DHCP
     * info they target 255.255.255.255.
     */
    public static String getURL() {
        return "http://" + getGateway() + ":9001";
    }

    public static String getLogURL() {
        return "http://" + getGateway() + ":9667";
    }

    public static String getGateway() {
        Context context = ReportApp.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        if (dhcpInfo == null) {
            Logger.getLogger().d("dhcp is null,gateway");
            return "255.255.255.255";
        }
        Logger.getLogger().d(dhcpInfo.toString());
        String gateway = intToIp(dhcpInfo.gateway);
        Logger.getLogger().d("gateway: " + gateway);
        return gateway;
    }

    /**
     * The int stores the first octet in its lowest byte, so the low byte is printed first:
     * 0x0101A8C0 gives 192.168.1.1. Each byte is masked with 0xFF, so sign bits from the signed
     * shift do not reach the last octet.
     */
    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }

    /**
     * Reads the preference as a string, defaulting to "180" when it is unset. A stored value that
     * does not parse as a long, such as "abc", yields 30 instead.
     */
    public static long getDismissDays() {
        Context context = ReportApp.getInstance();
        String timeString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_days_to_upload_log), "180");
        long time = 30;
        try {
            time = Long.parseLong(timeString);
        } catch (NumberFormatException e) {

        }
        return time;
    }

    /**
     * The preference keys live in methods so that each getter and setter pair uses the same
     * literal.
     */
    private static String incrementalKey() {
        return "incremental";
    }

    private static String preferenceKey() {
        return "last_entry_timestamp";
    }

    private static String smtversionkey() {
        return "smt_version";
    }

    /**
     * When no entry time has been saved, the default is the wall-clock time of the last boot, now
     * minus elapsedRealtime. With now at 1,000,000 ms and 400,000 ms since boot, that gives
     * 600,000. A saved time in the future is clamped to now.
     */
    public static long getLastEntryTimestamp() {
        long time = PreferenceManager.getDefaultSharedPreferences(ReportApp.getInstance()).getLong(
                preferenceKey(), System.currentTimeMillis() - SystemClock.elapsedRealtime());
        if (time > System.currentTimeMillis()) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    public static void setLastEntryTimestamp(long lastEntryTime) {
        PreferenceManager.getDefaultSharedPreferences(ReportApp.getInstance()).edit()
                .putLong(preferenceKey(), lastEntryTime).commit();
    }

    /**
     * The incremental and software-version strings are stored in the default preferences and read
     * back as "" when absent.
     */
    public static String getIncremental() {
        return PreferenceManager.getDefaultSharedPreferences(ReportApp.getInstance()).getString(
                incrementalKey(), "");
    }

    public static void setIncremental(String incremental) {
        PreferenceManager.getDefaultSharedPreferences(ReportApp.getInstance()).edit()
                .putString(incrementalKey(), incremental).commit();
    }

    public static String getSWVersion() {
        return PreferenceManager.getDefaultSharedPreferences(ReportApp.getInstance()).getString(
                smtversionkey(), "");
    }

    public static void setSWVersion(String version) {
        PreferenceManager.getDefaultSharedPreferences(ReportApp.getInstance()).edit()
                .putString(smtversionkey(), version).commit();
    }

    /**
     * Runs "cat /proc/version" and returns its output trimmed, with lines joined without
     * separators. Returns "" when the process cannot start, and whatever was read so far if
     * reading fails midway.
     */
    public static String getKernelVersion() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/version");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        InputStream outs = process.getInputStream();
        InputStreamReader isrout = new InputStreamReader(outs);
        BufferedReader brout = new BufferedReader(isrout, 8 * 1024);

        StringBuffer buffer = new StringBuffer();
        String line;
        try {
            while ((line = brout.readLine()) != null) {
                buffer.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        closeQuietly(brout);
        process.destroy();

        return buffer.toString().trim();
    }

    /**
     * Data reporting defaults to on. The cast requires DATA_REPORT to have been stored as a
     * Boolean.
     */
    public static boolean isEnabled() {
        return (Boolean) mPreference.getParam(Util.DATA_REPORT, true);
    }

    /**
     * Both branches give 12 * 60 * 60 * 1000 = 43,200,000 ms (12 hours), so the build type does
     * not change the result.
     */
    public static long getUptimesInterval() {
        if (Build.TYPE.equals("user")) {
            return 12 * 60 * 60 * 1000;
        } else {
            return 12 * 60 * 60 * 1000;
        }
    }

    /**
     * Returns 5,000 ms on userdebug builds and 120,000 ms (2 minutes) otherwise.
     */
    public static long getMaxDelayTimes() {
        if (isDevelopment()) {
            return 5 * 1000L;
        } else {
            return 2 * 60 * 1000L;
        }
    }

    /**
     * Returns 1,800,000 ms (30 minutes) on user builds and 600,000 ms (10 minutes) on all others.
     */
    public static long getScanTimes() {
        if (Build.TYPE.equals("user")) {
            return 30 * 60 * 1000L;
        } else {
            return 10 * 60 * 1000L;
        }
    }

    /**
     * Only the exact build type "userdebug" counts; "eng" and "user" do not.
     */
    public static boolean isDevelopment() {
        return Build.TYPE.equals("userdebug");
    }

    /**
     * Resolves the MAC once and caches it. It tries the wlan0 sysfs file first, then WifiManager,
     * then the value saved in mPreference. The WifiManager value is saved only when nothing was
     * stored before, so the first one obtained stays the fallback.
     */
    public static String getWifiMacAddress() {
        if (wifiMacAddress == null) {
            String path = "/sys/class/net/wlan0/address";
            wifiMacAddress = readText(path);
        }
        if (wifiMacAddress == null) {
            final WifiManager wifiManager =
                    (WifiManager) ReportApp.getInstance().
                            getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiMacAddress = wifiInfo.getMacAddress();
            if (wifiMacAddress != null && "".equals(mPreference.getParam(WIFI_MAC, ""))) {
                mPreference.setParam(WIFI_MAC, wifiMacAddress);
            }
        }
        // If every source fails, the cache becomes "" rather than null, so later calls return ""
        // without asking the device again.
        if (wifiMacAddress == null) {
            wifiMacAddress = (String) mPreference.getParam(WIFI_MAC, "");
        }


        return wifiMacAddress;
    }

    /**
     * Reads the file line by line, adds the platform separator after each line, and returns the
     * trimmed text. Returns null when the file is missing, unreadable or empty. A file holding
     * only blank lines returns "" rather than null.
     */
    public static String readText(String filename) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(filename));
            try {
                String line = reader.readLine();
                while (line != null) {
                    builder.append(line);
                    builder.append(System.getProperty("line.separator"));
                    line = reader.readLine();
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
        }
        String str = builder.toString();

        return str.isEmpty() ? null : str.trim();
    }

    /**
     * Returns the cached serial, fetching it again while the cache is null or equals
     * Build.UNKNOWN. From Android O on, Build.getSerial() throws SecurityException without the
     * phone-state permission; older releases read Build.SERIAL.
     */
    @SuppressLint("MissingPermission")
    public static String getSerialNo() {
        if (serialNo == null || serialNo.equalsIgnoreCase(Build.UNKNOWN)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialNo = Build.getSerial();
            } else {
                serialNo = Build.SERIAL;
            }
            return serialNo;
        } else {
            return serialNo;
        }
    }

    /**
     * Fills the same serialNo cache from the ro.serialno property through getprop, but only when
     * the cache is empty or unknown. A null or empty result leaves the cache as it was. Logs and
     * returns the value, which may still be null.
     */
    public static String getSerialNoOlder() {
        if (serialNo == null || serialNo.equalsIgnoreCase(Build.UNKNOWN)) {
            String[] paths = new String[]{"ro.serialno"};
            for (String path : paths) {
                String result = readProperty(path);
                if (result != null && !result.isEmpty()) {
                    serialNo = result;
                }
            }
        }
        Logger.getLogger().d("SERIAL : " + serialNo + "  " + Build.VERSION.SDK_INT);
        return serialNo;
    }

    /**
     * Runs getprop for property and returns its first output line, trimmed. Returns null when the
     * process cannot start or prints nothing.
     */
    public static String readProperty(String property) {
        Process process = null;
        BufferedReader bufferedReader = null;
        String str = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/bin/getprop",
                    property});
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            str = bufferedReader.readLine();

        } catch (IOException ex) {
            ex.printStackTrace();
            str = null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (str != null) {
            str = str.trim();
        }
        return str;
    }

    public static void setProperty(String property, String value) {

        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/bin/setprop",
                    property, value});
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // Reading one line blocks until setprop prints a line or closes its output, so the
            // call waits for the command before returning.
            bufferedReader.readLine();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Built on first use from a string resource and then cached. If the resource lookup fails,
     * getString returns null and the key ends in the text "null".
     */
    public static String getKey() {
        if (_key == null) {
            _key = "Bearer 00000000-0000-0000-0000-" + getString(R.string.DROPBOX_APPKEY);
        }
        return _key;
    }

    /**
     * Reads a string from this package's manifest meta-data. Returns null when the key is absent
     * or the package lookup fails.
     */
    public static String getmetaDataString(String key) {
        Context context = ReportApp.getInstance();

        ApplicationInfo appInfo;
        String value = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(ReportApp.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                value = appInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Any exception from the lookup, such as an unknown resource id, is swallowed and null is
     * returned.
     */
    public static String getString(int resId) {
        Context context = ReportApp.getInstance();
        String str = null;
        try {
            str = context.getString(resId);
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Builds the static part once and caches it in UA; only the info suffix is fetched on every
     * call. The positional arguments %1$s to %21$s map in order to the list below, so the imei
     * field carries getSid() and app_version carries versionCode. RAM and ROM are computed again
     * on each call for the log line.
     */
    public static String getUserAgent() {
        if (UA == null) {
            PackageManager pm = ReportApp.getInstance().getPackageManager();
            String version = "Unknown";
            String packageName = "Unknown";
            try {
                PackageInfo info = pm.getPackageInfo(ReportApp.getInstance().getPackageName(), 0);
                version = String.valueOf(info.versionCode);
                packageName = info.packageName;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            String lang = Locale.getDefault().toString();
            UA = String.format("sdk_int=%1$s;app_version=%2$s;lang=%3$s;"
                            + "manufacturer=%4$s;" + "model=%5$s;brand=%6$s;board=%7$s;device=%8$s;"
                            + "product=%9$s;incremental=%10$s;" + "sn=%11$s;"
                            + "mac_address=%12$s;build_id=%13$s;app_name=%14$s;" + "sw_version=%15$s;"
                            + "imei=%16$s;" + "build_time=%17$s;"
                            + "buildtype=%18$s;" + "hwinfo=%19$s;ram=%20$s;rom=%21$s",
                    Build.VERSION.SDK_INT, version, lang, Build.MANUFACTURER, Build.MODEL,
                    Build.BRAND, Build.BOARD, Build.DEVICE, Build.PRODUCT, Build.VERSION.INCREMENTAL,
                    getSerialNo(), getWifiMacAddress(), Build.ID, packageName, readProperty("ro.smartisan.version"), getSid(), Build.TIME, Build.TYPE, getHWInfo(), getRamTotalMemory(), getRomTotalMemory());


        }

        // Appended on every call, so the firmware version data is current even though the rest of
        // UA is cached.
        String ua_str = UA + ";tnt_go_info=" + getGoInfo();

        Logger.getLogger().d("CrashReport: RAM: " + getRamTotalMemory() + " ROM: " + getRomTotalMemory());
        Logger.getLogger().d("UA_str: " + ua_str);
        return ua_str;
    }

    /**
     * Serializes the seven version fields into a JSON object string. Returns "unknown" when the
     * manager gives no version info.
     */
    private static String getGoInfo() {
        String goInfo = "unknown";
        BostonVersionInfo bostonVersionInfo = CasthalManager.getInstance(ReportApp.getInstance()).getBostonVersionInfo();

        if (bostonVersionInfo != null) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("mMcuVersion", bostonVersionInfo.getMcuVersion());
            jsonObject.addProperty("mMcuBootVersion", bostonVersionInfo.getMcuBootVersion());
            jsonObject.addProperty("mScalerVersion", bostonVersionInfo.getScalerVersion());
            jsonObject.addProperty("mAmlogicVersion", bostonVersionInfo.getAmlogicVersion());
            jsonObject.addProperty("mTpVersion", bostonVersionInfo.getTpVersion());
            jsonObject.addProperty("mDpVersion", bostonVersionInfo.getDpVersion());
            jsonObject.addProperty("mAudioVersion", bostonVersionInfo.getAudioVersion());
            goInfo = jsonObject.toString();
        }

        return goInfo;
    }

    /**
     * Total RAM in bytes from ActivityManager, formatted by formatSize in decimal units.
     */
    public static String getRamTotalMemory() {
        ActivityManager activityManager = (ActivityManager) ReportApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return formatSize(memoryInfo.totalMem);
    }

    /**
     * Size of the data partition as block size times block count. For example, 4096-byte blocks
     * times 15,625,000 blocks is 64,000,000,000 bytes, shown as "64.0GB".
     */
    public static String getRomTotalMemory() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long blockCount = statFs.getBlockCountLong();

        return formatSize(blockSize * blockCount);

    }

    /**
     * Uses powers of 1000, not 1024, with one decimal place: 1500 gives "1.5KB", 2,500,000 gives
     * "2.5MB" and 999 gives "999.0B". Zero fails the size > 0 test and lands in the KB branch,
     * giving "0.0KB".
     */
    public static String formatSize(long size) {
        String ret;
        DecimalFormat df = new DecimalFormat("#0.0");
        if (size < 1000 && size > 0) {
            ret = df.format(size) + "B";
        } else if (size < 1000_000) {
            ret = df.format(size / 1000.0) + "KB";
        } else if (size < 1000_000_000) {
            ret = df.format(size / 1000_000.0) + "MB";
        } else {
            ret = df.format(size / 1000_000_000.0) + "GB";
        }

        return ret;
    }

    /**
     * Fetched from the manager on every call, with no caching.
     */
    public static String getSid() {
        return CasthalManager.getInstance(ReportApp.getInstance()).getBostonSid();
    }

    /**
     * Reads the IMEI of slot 0 on Android O and later, or getDeviceId() on older releases. A
     * missing permission or any other exception, a null value or an empty value all give
     * "unknown".
     */
    @SuppressLint("MissingPermission")
    public static String getIMEI() {
        Logger.getLogger().d("getIMEI");
        Context context = ReportApp.getInstance();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "unknown";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //for Android O
                imei = tm.getImei(0);
            } else {
                //for < Android O
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            Logger.getLogger().e("IMEI: " + e.getMessage());
        }
        if (null == imei || imei.isEmpty())
            imei = "unknown";
        Logger.getLogger().d("IMEI=" + imei);
        return imei;
    }


    /**
     * True only when the Wi-Fi network info exists and reports that it is connected.
     */
    public static boolean isWIFIConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ReportApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Reads the global setting "hardware_detail_info". An unset setting gives "", so the user
     * agent never shows "null" for this field.
     */
    public static String getHWInfo() {
        String hwInfo = Settings.Global.getString(ReportApp.getInstance().getContentResolver(), "hardware_detail_info");

        if (hwInfo == null) {
            hwInfo = "";
        }

        return hwInfo;
    }


    /**
     * Sends p as a decimal string to the "battery" service with TRANSACT_UPLOAD_DUMP and waits for
     * the reply (flags 0). The local parcel hides the shared data field and is recycled after a
     * successful call.
     */
    public static void setKernelFileEnable(int p) {
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            IBinder oBinder = (IBinder) getService.invoke(null, "battery");
            Parcel data = Parcel.obtain();
            String value = String.valueOf(p);
            data.writeString(value);
            oBinder.transact(TRANSACT_UPLOAD_DUMP, data, reply, 0);
            data.recycle();
        } catch (Exception e) {
            Logger.getLogger().e("Error set property");
        }
    }

    /**
     * p is the transaction code itself, one of the TRANSACT_POWERADVISOR_ constants. The payload
     * holds only the interface token, and the call waits for the reply.
     */
    public static void callPowerAdvisor(int p) {
        try {
            Parcel data = Parcel.obtain();
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManager.getMethod("getService", String.class);
            Logger.getLogger().d("call poweradvisor " + p);
            IBinder oBinder = (IBinder) getService.invoke(null, "poweradvisor");
            data.writeInterfaceToken("android.os.IPowerAdvisor");
            oBinder.transact(p, data, reply, 0);
            data.recycle();
        } catch (Exception e) {
            Logger.getLogger().e("Error call poweradvisor");
        }
    }

    /**
     * 删除所有文件
     */
    public static boolean delAllFile(File directory) {
        // Deletes everything under directory, but not directory itself. Children are removed
        // before their parent, so each folder is empty when its own delete runs. It continues past
        // failures and returns false if any delete failed. A null listFiles(), for a non-directory
        // or an unreadable one, returns true with nothing done.
        boolean flag = true;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    flag &= delAllFile(file);
                }
                if (!file.delete()) {
                    flag = false;
                }
            }
        }
        return flag;
    }


    /**
     * Replaces the file's content with content in UTF-8. It is synchronized on the class, so two
     * writers going through this method cannot interleave. Errors are only printed, so the caller
     * cannot tell that a write failed.
     */
    public synchronized static void writeFile(String filePath, String content) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "utf-8"));
            bw.write(content);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bw);
        }
    }


    /**
     * Reads the file as UTF-8 and joins its lines without separators, so "a\nb" comes back as
     * "ab". Returns "" on any error, including a missing file.
     */
    public static String readFile(String filePath) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "utf-8"));
            String line;
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(br);
        }
        return buffer.toString();
    }

    /**
     * Closes without throwing: a null argument is ignored and an IOException is printed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Handles only the exact classes String, int, float and long; boxed types such as
     * Integer.class give null. The numeric getters throw SettingNotFoundException when the key is
     * unset or not a number, and that exception propagates to the caller.
     */
    public static Object getSetingsGlobal(String key, Class clazz) throws Exception {
        ContentResolver contentResolver = ReportApp.getInstance().getContentResolver();
        if (clazz.equals(String.class)) {
            return Settings.Global.getString(contentResolver, key);
        } else if (clazz.equals(int.class)) {
            return Settings.Global.getInt(contentResolver, key);
        } else if (clazz.equals(float.class)) {
            return Settings.Global.getFloat(contentResolver, key);
        } else if (clazz.equals(long.class)) {
            return Settings.Global.getLong(contentResolver, key);
        } else {
            return null;
        }
    }

    public static void setSettingsGlobal(String key, String value) {
        Settings.Global.putString(ReportApp.getInstance().getContentResolver(), key, value);
    }

    /**
     * Invokes a method named clearDir on the given manager through reflection, since it is not
     * part of the public API. If the method is absent or fails, the stack trace is printed and
     * nothing else happens.
     */
    public static void clearDropbox(DropBoxManager dropbox) {
        final Method clearMethod;
        try {
            clearMethod = Class.forName("android.os.DropBoxManager").getMethod("clearDir");
            clearMethod.invoke(dropbox);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Spec type names as they appear in the spec data; each add type has a matching _delete
     * counterpart.
     */
    public enum EnumSpecType {
        CONF_DATA("conf_data"),
        CONF_ENVS("conf_envs"),
        CONF_FILE("conf_file"),
        CONF_FETCH("conf_fetch"),
        CONF_PROP("conf_prop"),
        CONF_DATA_DELETE("conf_data_delete"),
        CONF_ENVS_DELETE("conf_envs_delete"),
        CONF_FILE_DELETE("conf_file_delete"),
        CONF_FETCH_DELETE("conf_fetch_delete"),
        CONF_PROP_DELETE("conf_prop_delete");

        /**
         * Holds the wire string. It is separate from Enum.name(), which returns the constant's
         * name such as "CONF_DATA".
         */
        public String name;

        private EnumSpecType(String name) {
            this.name = name;
        }

        /**
         * Case-insensitive lookup by wire string, so "CONF_DATA" and "conf_data" both give
         * CONF_DATA. Returns null for an unknown or null value.
         */
        public static EnumSpecType fromString(String value) {
            for (EnumSpecType type : values()) {
                if (type.name.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

}
