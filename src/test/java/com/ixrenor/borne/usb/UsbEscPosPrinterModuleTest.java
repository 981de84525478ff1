/*
 * Tests the USB ESC/POS printer module through the UsbPrinterDevice shadow of UsbManager, set by
 * @Config. The shadow holds the attached devices, the permission answer and the bytes written. Two
 * devices are built: a printer-class interface with a bulk OUT endpoint, and a HID keyboard with
 * only an interrupt IN endpoint. Each test attaches devices, calls the module through JsSide.call,
 * and checks the resolved value or the rejection code.
 */
package com.ixrenor.borne.usb;

import static com.ixrenor.borne.JsSide.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.ixrenor.borne.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinterDevice.class, UsbPrinterDevice.Connection.class})
public class UsbEscPosPrinterModuleTest {

  // Both devices share this vendor id, so only the product id tells them apart.
  private static final int VENDOR = 0x0fe6;
  private static final int PRINTER = 0x811e;
  private static final int KEYBOARD = 0x0101;

  // Imprimante : interface de classe 7 avec un endpoint bulk OUT.
  private final UsbDevice printerDevice = device("/dev/bus/usb/001/002", PRINTER,
    UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT);
  // Clavier : interface HID avec un endpoint interrupt IN, rien où imprimer.
  private final UsbDevice keyboardDevice = device("/dev/bus/usb/001/003", KEYBOARD,
    UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);

  private UsbPrinterDevice usb;
  private JsSide js;
  private UsbEscPosPrinterModule printer;

  // Builds a device with one configuration holding one interface of the given class, with one
  // 64-byte endpoint.
  private static UsbDevice device(String name, int productId, int interfaceClass, int endpointType, int direction) {
    UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
    // The endpoint address is the direction bit OR endpoint number 1. For example, USB_DIR_OUT (0)
    // gives address 1, and USB_DIR_IN (0x80) gives 0x81.
    usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(direction | 1, endpointType, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
    configuration.setInterfaces(new UsbInterface[] {usbInterface});
    return new UsbDevice.Builder(name, VENDOR, productId, 0, 0, 0, null, null, "1.0",
      new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
  }

  @Before
  public void launch() {
    // The UsbManager system service is backed by the UsbPrinterDevice shadow; extracting it lets
    // the test attach devices and read what was written.
    usb = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    js = JsSide.launch();
    printer = js.module(UsbEscPosPrinterModule.class);
  }

  @After
  public void close() {
    js.close();
  }

  @Test
  public void deviceListDescribesPrintersAndOtherDevices() throws Exception {
    usb.addOrUpdateUsbDevice(printerDevice, false);
    usb.addOrUpdateUsbDevice(keyboardDevice, false);
    Map<Object, Map<?, ?>> byProduct = new HashMap<>();
    for (Object entry : (List<?>) call(printer::getDeviceList).value) {
      byProduct.put(((Map<?, ?>) entry).get("product_id"), (Map<?, ?>) entry);
    }
    // device_class is 0 because the class sits on the interface (7, printer). is_printer and
    // can_print are both true.
    assertEquals(Map.of("vendor_id", VENDOR, "product_id", PRINTER, "device_name", "/dev/bus/usb/001/002",
      "device_class", 0, "interface_classes", List.of(7), "is_printer", true, "can_print", true),
      byProduct.get(PRINTER));
    // HID is class 3, and the keyboard has no bulk OUT endpoint, so it is neither a printer nor
    // printable.
    assertEquals(List.of(3), byProduct.get(KEYBOARD).get("interface_classes"));
    assertEquals(false, byProduct.get(KEYBOARD).get("is_printer"));
    assertEquals(false, byProduct.get(KEYBOARD).get("can_print"));
  }

  @Test
  public void printSendsEveryByteToThePrinterInOrder() throws Exception {
    usb.addOrUpdateUsbDevice(printerDevice, true);
    // 10000 random bytes, far more than one 64-byte packet, check that every byte arrives in
    // order. Seed 7 makes the data the same on each run.
    byte[] commands = new byte[10000];
    new Random(7).nextBytes(commands);
    String base64 = Base64.encodeToString(commands, Base64.NO_WRAP);
    // The promise resolves with the number of bytes sent.
    assertEquals(10000, call(p -> printer.printRaw(VENDOR, PRINTER, base64, p)).value);
    assertArrayEquals(commands, usb.received());
  }

  @Test
  public void permissionFollowsTheSystemAnswer() throws Exception {
    usb.addOrUpdateUsbDevice(printerDevice, false);
    // The system answer stays a refusal until userGrants is set.
    assertEquals(false, call(p -> printer.requestPermission(VENDOR, PRINTER, p)).value);
    assertEquals("E_PERMISSION", call(p -> printer.printRaw(VENDOR, PRINTER, "G0A=", p)).code);
    usb.userGrants = true;
    assertEquals(true, call(p -> printer.requestPermission(VENDOR, PRINTER, p)).value);
  }

  @Test
  public void unknownIdsAndDevicesWithoutBulkOutAreRejected() throws Exception {
    usb.addOrUpdateUsbDevice(keyboardDevice, true);
    // Only the keyboard is attached, so the printer's ids match no device.
    assertEquals("E_NOT_FOUND", call(p -> printer.requestPermission(VENDOR, PRINTER, p)).code);
    // The keyboard is found but has no bulk OUT endpoint, which gives E_PRINT rather than
    // E_NOT_FOUND.
    assertEquals("E_PRINT", call(p -> printer.printRaw(VENDOR, KEYBOARD, "G0A=", p)).code);
  }
}
