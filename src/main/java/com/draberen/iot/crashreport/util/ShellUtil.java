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
        	p.waitFor();
        	Log.d("CommandTest", "waitEnd");
            reader = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String val = "";
            while ((val = reader.readLine()) != null) {
                builder.append(val);
                builder.append("\n");
            }
            Log.d("CommandTest", "string " + builder.toString());
        } catch (Exception e) {
        	Log.d("CommandTest", e.getMessage());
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
            int totalCpu = Integer.parseInt(temp[2]) + Integer.parseInt(temp[3])
                    + Integer.parseInt(temp[4]) + Integer.parseInt(temp[5]) + Integer.parseInt(temp[6])
                    + Integer.parseInt(temp[7]) + Integer.parseInt(temp[8]);
            int idleCpu = Integer.parseInt(temp[5]);
            reader.close();

            Thread.sleep(10 * 1000);
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String[] temp2 = reader.readLine().split(" ");
            int totalCpu2 = Integer.parseInt(temp2[2]) + Integer.parseInt(temp2[3])
                    + Integer.parseInt(temp2[4]) + Integer.parseInt(temp2[5]) + Integer.parseInt(temp2[6])
                    + Integer.parseInt(temp2[7]) + Integer.parseInt(temp2[8]);
            int idleCpu2 = Integer.parseInt(temp2[5]);
            reader.close();
            int total = totalCpu2 - totalCpu;
            int idle = idleCpu2 - idleCpu;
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
