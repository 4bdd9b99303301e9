/*
 * Holds the send_custom permission name as a string constant.
 */
package com.draberen.iot.crashreport;

public final class Manifest {
  public static final class permission {
    public static final String send_custom="smartisan.crashreport.send_custom";
  }
}
