// Stand-in du SDK d'impression SUNMI : interface du service « inner ». Seul l'appel dans le même
// processus est servi (le binder est alors le service lui-même) ; rien n'est transmis par Parcel.
package com.sunmi.peripheral.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SunmiPrinterService extends IInterface {

  int updatePrinterState() throws RemoteException;

  void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;

  void lineWrap(int n, InnerResultCallback callback) throws RemoteException;

  void cutPaper(InnerResultCallback callback) throws RemoteException;

  abstract class Stub extends Binder implements SunmiPrinterService {

    private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static SunmiPrinterService asInterface(IBinder binder) {
      // A remote binder gives null here; generated AIDL code returns a proxy instead.
      return binder == null ? null : (SunmiPrinterService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
