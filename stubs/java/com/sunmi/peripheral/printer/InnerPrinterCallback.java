// Stand-in du SDK d'impression SUNMI : connexion au service « inner », remise sous son interface.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class InnerPrinterCallback implements ServiceConnection {

  protected abstract void onConnected(SunmiPrinterService service);

  protected abstract void onDisconnected();

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    onConnected(SunmiPrinterService.Stub.asInterface(service));
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    onDisconnected();
  }
}
