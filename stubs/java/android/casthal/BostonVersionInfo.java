/*
 * Stand-in for the device's vendor framework version record (android.casthal): the firmware
 * versions of the stand-in device, with only the getters that the app calls.
 */
package android.casthal;

public class BostonVersionInfo {

  public String getMcuVersion() {
    return "standin-mcu-1";
  }

  public String getMcuBootVersion() {
    return "standin-mcuboot-1";
  }

  public String getScalerVersion() {
    return "standin-scaler-1";
  }

  public String getAmlogicVersion() {
    return "standin-soc-1";
  }

  public String getTpVersion() {
    return "standin-tp-1";
  }

  public String getDpVersion() {
    return "standin-dp-1";
  }

  public String getAudioVersion() {
    return "standin-audio-1";
  }
}
