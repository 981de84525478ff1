/*
 * Holds the application's single ReactNativeHost, which the React activity asks for its instance
 * manager. Its package list decides which native modules the JS side can call.
 */
package com.ixrenor.borne;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.ixrenor.borne.scanner.BarcodeScannerPackage;
import com.ixrenor.borne.sunmi.SunmiKioskPrinterPackage;
import com.ixrenor.borne.usb.UsbEscPosPrinterPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    // The order of this list sets the order of the context's native modules in the test harness,
    // and MainActivityTest checks that order.
    @Override
    protected List<ReactPackage> getPackages() {
      // Modules natifs exposés au JS.
      return Arrays.asList(
        new BarcodeScannerPackage(),
        new SunmiKioskPrinterPackage(),
        new UsbEscPosPrinterPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
