// Stand-in d'un périphérique : l'imprimante USB et la réponse du système à une demande de
// permission. Ombres Robolectric de UsbManager et UsbDeviceConnection, à déclarer par
// @Config(shadows = ...). Les transferts bulk arrivent directement à l'imprimante : le tuyau de
// Robolectric (1 Kio) bloque un envoi plus long et perd à releaseInterface ce qui n'est pas lu.
package com.ixrenor.borne.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;

@Implements(UsbManager.class)
public class UsbPrinterDevice extends ShadowUsbManager {

  // Réponse de l'utilisateur à la boîte de dialogue de permission.
  public volatile boolean userGrants;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pendingIntent)
      throws PendingIntent.CanceledException {
    if (userGrants) {
      grantPermission(device);
    }
    // Unlike Android, this reply carries no EXTRA_DEVICE.
    pendingIntent.send(RuntimeEnvironment.getApplication(), 0,
      new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userGrants));
  }

  /** Octets reçus par l'imprimante, dans l'ordre. */
  public byte[] received() {
    return received.toByteArray();
  }

  @Implements(UsbDeviceConnection.class)
  public static class Connection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      UsbPrinterDevice printer =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
      // Endpoint and timeout are ignored; unlike a real transfer, it never returns -1.
      printer.received.write(buffer, 0, length);
      return length;
    }
  }
}
