// A stand-in for the vendor's update SDK, which can't be had: there is no update service here,
// so the check finds no update, logs that, and shows nothing.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
  private s() {}

  public static void g(Activity host) {
    Log.i("AV-PORT-135495", "no update service here: no update");
  }
}
