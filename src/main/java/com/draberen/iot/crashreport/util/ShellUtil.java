package com.draberen.iot.crashreport.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helpers that run processes and collect their standard output. Failures are swallowed and return
 * partial or empty text.
 */
public class ShellUtil {
    
  /** 
     * Runs the given command and returns its standard output.
     *  
     * @param cmd 
     *            the shell command to execute
     * @return the output read so far, one line each
     */
    public static String rexec(String cmd) {
        BufferedReader reader = null;
        Process p = null;
        StringBuilder builder = new StringBuilder();
        try {
            // exec(String) splits on whitespace without shell parsing, so quotes, pipes and
            // redirects are passed literally.
            p = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String val = "";
            while ((val = reader.readLine()) != null) {
                builder.append(val);
                // Every line, including the last, ends with "\n".
                builder.append("\n");
            }
        } catch (Exception e) {
            // the output read so far is returned
        }finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (p != null) {
                // Stops the process if it is still running once reading ends.
                p.destroy();
            }
        } 
        return builder.toString();
    }
    
    /** 
     * Writes the given command to a shell and returns the shell's standard output.
     *  
     * @param cmd 
     *            the shell command to execute
     * @param sudo 
     *            whether to use su instead of sh
     * @return the output read so far, one line each
     */
    public static String rexec(String cmd, boolean sudo) {
        DataOutputStream ds = null;
        BufferedReader reader = null;
        Process p = null;
        StringBuilder builder = new StringBuilder();
        try {
        	if (sudo) {
        		  // With sudo the command is sent to su at this fixed path.
        		  p=Runtime.getRuntime().exec("/system/xbin/su");
            } else {
        		  p=Runtime.getRuntime().exec("sh");
        	}
        	ds=new DataOutputStream(p.getOutputStream()); 
        	ds.write(cmd.getBytes());
        	Log.d("CommandTest", cmd);
        	ds.writeBytes("\n");
        	ds.flush();
        	// Sending "exit" ends the shell after the command, so waitFor can return.
        	ds.writeBytes("exit\n");
        	ds.flush();
            // The output is read before waiting, so that a full pipe cannot block the shell.
            reader = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String val = "";
            while ((val = reader.readLine()) != null) {
                builder.append(val);
                builder.append("\n");
            }
        	p.waitFor();
        	Log.d("CommandTest", "waitEnd");
            Log.d("CommandTest", "string " + builder.toString());
        } catch (Exception e) {
        	Log.d("CommandTest", String.valueOf(e.getMessage()));
        }finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (p != null) {
                p.destroy();
            }
        }
        return builder.toString();
    }
    
    
    /** 
     * Runs the given command and returns its standard output.
     *  
     * @param cmd 
     *            the command and its arguments
     * @return the output read so far, one line each
     */
    public static String rexec(String[] cmd) {
        BufferedReader reader = null;
        Process p = null;
        StringBuilder builder = new StringBuilder();
        try {
            p = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String val = "";
            while ((val = reader.readLine()) != null) {
                builder.append(val);
                builder.append("\n");
            }
        } catch (Exception e) {
            // the output read so far is returned
        }finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (p != null) {
                p.destroy();
            }
        } 
        return builder.toString();
    }
    
    
    /** 
     * Use this function to exeute the shell command and wait for it to finish
     *  
     * @param cmd 
     *            the shell command to execute
     */ 
    public static void exec(String cmd) {
          try {
            Process process = Runtime.getRuntime().exec(cmd);
              process.waitFor();
              process.destroy();

          } catch (Exception e) {
              System.err.println(e);
          }
      }


    public static void setScreenBrightness(int brightness){
        // The value is passed to the settings command as is, with no range check.
        exec(String.format("settings put system screen_brightness %s", brightness));
    }


    /**
     * Returns the percentage of non-idle CPU time over a 10 second window, blocking the caller for
     * that long. Returns 0 on any failure.
     */
    public static float getCpuRate() {
        BufferedReader reader = null;
        float r = 0;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            // The first line starts with "cpu" and two spaces, so temp[1] is empty. The counters
            // start at temp[2], and temp[5] is idle.
            String[] temp = reader.readLine().split(" ");
            long totalCpu = Long.parseLong(temp[2]) + Long.parseLong(temp[3])
                    + Long.parseLong(temp[4]) + Long.parseLong(temp[5]) + Long.parseLong(temp[6])
                    + Long.parseLong(temp[7]) + Long.parseLong(temp[8]);
            long idleCpu = Long.parseLong(temp[5]);
            reader.close();

            Thread.sleep(10 * 1000);
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String[] temp2 = reader.readLine().split(" ");
            long totalCpu2 = Long.parseLong(temp2[2]) + Long.parseLong(temp2[3])
                    + Long.parseLong(temp2[4]) + Long.parseLong(temp2[5]) + Long.parseLong(temp2[6])
                    + Long.parseLong(temp2[7]) + Long.parseLong(temp2[8]);
            long idleCpu2 = Long.parseLong(temp2[5]);
            reader.close();
            long total = totalCpu2 - totalCpu;
            long idle = idleCpu2 - idleCpu;
            // Example: a total delta of 1000 and an idle delta of 750 give 25.0. Equal snapshots
            // give a total of 0 and a NaN result, not an exception.
            r = (float) (total - idle) / total * 100;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return r;
    }
}
