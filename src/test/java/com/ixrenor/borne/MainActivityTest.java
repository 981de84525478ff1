/*
 * Checks that a launch through the manifest uses MainApplication, and that the React instance
 * exposes exactly the three native modules in package order.
 */
package com.ixrenor.borne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchCreatesTheThreeNativeModules() {
    JsSide js = JsSide.launch();
    assertTrue(js.activity.getApplication() instanceof MainApplication);
    List<String> names = new ArrayList<>();
    for (NativeModule module : js.context.getNativeModules()) {
      names.add(module.getName());
    }
    // This order follows the package list in MainApplication.getPackages.
    assertEquals(Arrays.asList("BarcodeScanner", "SunmiKioskPrinter", "UsbEscPosPrinter"), names);
    js.close();
  }
}
