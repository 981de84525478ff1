// Stand-in du SDK d'impression SUNMI : interface du service « ext » (com.sunmi.extprinterservice).
// Seul l'appel dans le même processus est servi (le binder est alors le service lui-même).
package com.sunmi.extprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ExtPrinterService extends IInterface {

  int getPrinterStatus() throws RemoteException;

  int sendRawData(byte[] data) throws RemoteException;

  int cutPaper(int mode, int distance) throws RemoteException;

  abstract class Stub extends Binder implements ExtPrinterService {

    private static final String DESCRIPTOR = "com.sunmi.extprinterservice.ExtPrinterService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static ExtPrinterService asInterface(IBinder binder) {
      // A remote binder yields null here; generated AIDL stubs return a proxy.
      return binder == null ? null : (ExtPrinterService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
