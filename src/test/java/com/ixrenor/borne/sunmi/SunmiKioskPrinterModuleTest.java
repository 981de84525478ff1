/*
 * Tests the SUNMI kiosk printer module against in-process fakes of the ext and inner print
 * services. The fakes are registered with Robolectric's package manager, so a query by action
 * finds them and a bind returns their binder. In most tests the services are installed before
 * launch; the last test installs one afterwards. Each call goes through JsSide.call, which waits
 * for the promise while running the main looper; a null code means the promise was resolved.
 */
package com.ixrenor.borne.sunmi;

import static com.ixrenor.borne.JsSide.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Base64;

import com.facebook.react.bridge.WritableMap;
import com.ixrenor.borne.JsSide;
import com.sunmi.extprinterservice.ExtPrinterDevice;
import com.sunmi.peripheral.printer.InnerPrinterDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SunmiKioskPrinterModuleTest {

  private static final String EXT = "com.sunmi.extprinterservice";
  private static final String INNER = "woyou.aidlservice.jiuiv5";
  /**
   * A short raw byte sequence that must reach the service byte for byte.
   */
  private static final byte[] RECEIPT = {0x1b, 0x40, 'B', 'o', 'n', '\n'};
  /**
   * NO_WRAP keeps the Base64 text on one line, as it arrives from the JS side as a single string.
   */
  private static final String RECEIPT_BASE64 = Base64.encodeToString(RECEIPT, Base64.NO_WRAP);

  /**
   * The fakes record what they receive in received and report the status or state that each test
   * sets.
   */
  private final ExtPrinterDevice ext = new ExtPrinterDevice();
  private final InnerPrinterDevice inner = new InnerPrinterDevice();
  private JsSide js;
  private SunmiKioskPrinterModule printer;

  @After
  public void close() {
    js.close();
  }

  /** Installe un service d'impression : trouvé par queryIntentServices, lié par bindService. */
  private static void install(String packageName, String action, IBinder service) throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    // The action string is reused as the component's class name.
    ComponentName component = new ComponentName(packageName, action);
    shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
    shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
    // Binding an intent with this action and package returns the given binder directly.
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
      new Intent(action).setPackage(packageName), component, service);
  }

  private void installExt() throws Exception {
    install(EXT, EXT + ".PrinterService", ext);
  }

  private void installInner() throws Exception {
    install(INNER, INNER + ".IWoyouService", inner);
  }

  private void launch() {
    js = JsSide.launch();
    printer = js.module(SunmiKioskPrinterModule.class);
  }

  private Map<String, Object> diagnostics() throws InterruptedException {
    return ((WritableMap) call(printer::getDiagnostics).value).toHashMap();
  }

  @Test
  public void printAndCutReachTheExtServiceInOrder() throws Exception {
    installExt();
    launch();
    assertNull(call(p -> printer.printRaw(RECEIPT_BASE64, p)).code);
    assertNull(call(p -> printer.cutPaper(1, 3, p)).code);
    assertEquals(2, ext.received.size());
    assertArrayEquals(RECEIPT, (byte[]) ext.received.get(0));
    // The cut is recorded after the data, with its mode and distance.
    assertEquals("cut 1 3", ext.received.get(1));
  }

  @Test
  public void statusAndDiagnosticsComeFromTheExtServiceFirst() throws Exception {
    installExt();
    installInner();
    launch();
    // Changed after launch, so getStatus must query the service at call time.
    ext.status = 2;
    assertEquals(2, call(printer::getStatus).value);
    Map<String, Object> diagnostics = diagnostics();
    assertEquals(true, diagnostics.get("extService"));
    assertEquals(true, diagnostics.get("innerService"));
    // With both services bound, the ext service is the chosen backend.
    assertEquals("ext", diagnostics.get("backend"));
  }

  @Test
  public void innerServiceAlonePrintsCutsAndMapsItsStates() throws Exception {
    installInner();
    launch();
    assertNull(call(p -> printer.printRaw(RECEIPT_BASE64, p)).code);
    assertNull(call(p -> printer.cutPaper(0, 0, p)).code);
    assertArrayEquals(RECEIPT, (byte[]) inner.received.get(0));
    // On the inner service, cutPaper(0, 0) feeds four lines before cutting.
    assertEquals(List.of("lineWrap 4", "cut"), inner.received.subList(1, 3));
    // plus de papier (4) : code 2 du service ext, et l'impression est refusée
    inner.state = 4;
    assertEquals(2, call(printer::getStatus).value);
    assertEquals("E_PRINT", call(p -> printer.printRaw(RECEIPT_BASE64, p)).code);
  }

  @Test
  public void refusingExtServiceRejectsPrint() throws Exception {
    installExt();
    launch();
    // Status 1 makes printRaw reject before any data is sent, as the empty received list shows.
    ext.status = 1;
    assertEquals("E_PRINT", call(p -> printer.printRaw(RECEIPT_BASE64, p)).code);
    assertEquals(List.of(), ext.received);
  }

  @Test
  public void noServiceOrInnerWithoutPrinterIsNotAvailable() throws Exception {
    // No service is installed yet.
    launch();
    assertEquals("E_NOT_AVAILABLE", call(p -> printer.printRaw(RECEIPT_BASE64, p)).code);
    // With state 505, the inner service is found but counts as having no printer.
    inner.state = 505;
    // Installed after launch; the next calls still see it, so the lookup is not done only at
    // startup.
    installInner();
    assertEquals("E_NOT_AVAILABLE", call(p -> printer.cutPaper(0, 0, p)).code);
    Map<String, Object> diagnostics = diagnostics();
    assertEquals(true, diagnostics.get("innerService"));
    // No backend is chosen when the only bound service has no printer.
    assertNull(diagnostics.get("backend"));
  }
}
