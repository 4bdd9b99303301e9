/*
 * Stand-in for the device's vendor framework manager (android.casthal), which no host outside the
 * device has. It holds only the members that the app calls: commands go out as broadcasts, and the
 * version and id queries answer with the stand-in device's fixed values.
 */
package android.casthal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class CasthalManager {

  private final Context context;

  private CasthalManager(Context context) {
    this.context = context.getApplicationContext();
  }

  public static CasthalManager getInstance(Context context) {
    return new CasthalManager(context);
  }

  /**
   * Hands the command to the system, which broadcasts it as an action.
   */
  public void transmitCmdString(String cmd, String args) {
    Intent intent = new Intent(cmd);
    if (args != null) {
      intent.putExtra("args", args);
    }
    context.sendBroadcast(intent);
  }

  public BostonVersionInfo getBostonVersionInfo() {
    return new BostonVersionInfo();
  }

  public String getBostonSid() {
    return Build.SERIAL;
  }
}
