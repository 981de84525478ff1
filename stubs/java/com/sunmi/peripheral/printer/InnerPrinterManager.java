// Stand-in du SDK d'impression SUNMI : liaison au service « inner » (woyou.aidlservice.jiuiv5).
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

public class InnerPrinterManager {

  private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
  private static final String SERVICE_ACTION = SERVICE_PACKAGE + ".IWoyouService";
  // État donné par updatePrinterState quand aucune imprimante n'est détectée.
  private static final int NO_PRINTER = 505;

  private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

  public static InnerPrinterManager getInstance() {
    return INSTANCE;
  }

  public boolean bindService(Context context, InnerPrinterCallback callback) {
    Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
    return context.bindService(intent, callback, Context.BIND_AUTO_CREATE);
  }

  public boolean hasPrinter(SunmiPrinterService service) throws RemoteException {
    return service != null && service.updatePrinterState() != NO_PRINTER;
  }
}
