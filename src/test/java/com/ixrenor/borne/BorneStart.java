package com.ixrenor.borne;

import static com.ixrenor.borne.JsSide.call;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.facebook.react.bridge.NativeModule;
import com.ixrenor.borne.scanner.BarcodeScannerModule;
import com.ixrenor.borne.sunmi.SunmiKioskPrinterModule;
import com.ixrenor.borne.usb.UsbEscPosPrinterModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Démarrage : lance la borne comme Android (manifeste, MainApplication, MainActivity), puis fait
 * la part du JS : liste les modules, interroge les imprimantes, active le scanner et tape un code.
 *
 *   mvn -B -q test -Dtest=BorneStart -Dcode=3017620422003
 */
@RunWith(RobolectricTestRunner.class)
public class BorneStart {

  @Test
  public void start() throws Exception {
    JsSide js = JsSide.launch();
    for (NativeModule module : js.context.getNativeModules()) {
      System.out.println("module: " + module.getName());
    }
    UsbEscPosPrinterModule usb = js.module(UsbEscPosPrinterModule.class);
    System.out.println("UsbEscPosPrinter.getDeviceList -> " + call(usb::getDeviceList));
    SunmiKioskPrinterModule sunmi = js.module(SunmiKioskPrinterModule.class);
    System.out.println("SunmiKioskPrinter.getDiagnostics -> " + call(sunmi::getDiagnostics));

    // Idling the main looper runs anything setActive posted there, before any key is typed.
    js.module(BarcodeScannerModule.class).setActive(true);
    ShadowLooper.idleMainLooper();
    String code = System.getProperty("code", "3017620422003");
    // Every key has the same time, so the whole code falls inside the scanner's 300 ms gap. Id 1
    // is positive, meaning a physical keyboard.
    js.type(code, KeyEvent.KEYCODE_ENTER, SystemClock.uptimeMillis(), JsSide.keyboard(1));
    for (Object[] event : js.context.getEmittedEvents()) {
      System.out.println("event: " + event[0] + " " + event[1]);
    }
    js.close();
  }
}
