/*
 * Drives the barcode scanner module the way a HID scanner would. Keys go through
 * MainActivity.dispatchKeyEvent, and each finished code comes back as an event emitted to the JS
 * side, read from the context's event list. Each test launches a fresh activity and destroys the
 * React instance afterwards.
 */
package com.ixrenor.borne.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.facebook.react.bridge.WritableMap;
import com.ixrenor.borne.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerModuleTest {

  /**
   * The id is positive, so JsSide.keyboard builds this as a physical keyboard.
   */
  private static final InputDevice SCANNER = JsSide.keyboard(7);

  private JsSide js;
  private long now;

  @Before
  public void launch() {
    js = JsSide.launch();
    now = SystemClock.uptimeMillis();
  }

  @After
  public void close() {
    js.close();
  }

  private void setActive(boolean active) {
    js.module(BarcodeScannerModule.class).setActive(active);
    // Idles the main looper after the call, so any task posted there has run before keys are
    // typed.
    ShadowLooper.idleMainLooper();
  }

  /** Codes reçus par le JS dans l'évènement barcodeScanned. */
  private List<Object> scanned() {
    List<Object> codes = new ArrayList<>();
    for (Object[] event : js.context.getEmittedEvents()) {
      // Every emitted event must be barcodeScanned; any other event fails the test.
      assertEquals(BarcodeScannerModule.EVENT, event[0]);
      codes.add(((WritableMap) event[1]).toHashMap().get("code"));
    }
    return codes;
  }

  @Test
  public void scannedCodeReachesJsThroughMainActivity() {
    setActive(true);
    js.type("3017620422003", KeyEvent.KEYCODE_ENTER, now, SCANNER);
    assertEquals(List.of("3017620422003"), scanned());
  }

  @Test
  public void keysPassThroughWhenInactiveFromVirtualKeyboardOrNotFromAKeyboard() {
    assertFalse(js.press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0, now, SCANNER));
    setActive(true);
    // Same device id, but the source is DPAD rather than keyboard, so the key passes through
    // unconsumed.
    assertFalse(js.dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0, 0,
      SCANNER.getId(), 0, 0, InputDevice.SOURCE_DPAD), SCANNER));
    // VIRTUAL_KEYBOARD is negative, so this device counts as the on-screen keyboard and its keys
    // are ignored.
    InputDevice onScreen = JsSide.keyboard(KeyCharacterMap.VIRTUAL_KEYBOARD);
    assertFalse(js.press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0, now, onScreen));
    js.type("42", KeyEvent.KEYCODE_ENTER, now, onScreen);
    assertEquals(List.of(), scanned());
  }

  @Test
  public void pauseOver300msDropsThePartialCode() {
    setActive(true);
    js.type("111", KeyEvent.KEYCODE_UNKNOWN, now, SCANNER);
    // Starts 301 ms after the 111 keys, past the 300 ms limit, so 111 is dropped and only 222 is
    // sent on ENTER.
    js.type("222", KeyEvent.KEYCODE_ENTER, now + 301, SCANNER);
    js.type("333", KeyEvent.KEYCODE_UNKNOWN, now + 1000, SCANNER);
    // The gap from 1000 to 1301 is again 301 ms, so 333 is dropped and this ENTER yields no code.
    js.type("", KeyEvent.KEYCODE_ENTER, now + 1301, SCANNER);
    assertEquals(List.of("222"), scanned());
  }

  @Test
  public void tabEndsACodeAndMultipleCharactersAreAppended() {
    setActive(true);
    // TAB ends a code the same way ENTER does, so AB is emitted.
    js.type("AB", KeyEvent.KEYCODE_TAB, now, SCANNER);
    // This constructor builds an ACTION_MULTIPLE event carrying the whole string C-9. It must be
    // consumed, and its characters are appended to the current code.
    assertTrue(js.dispatch(new KeyEvent(now + 10, "C-9", SCANNER.getId(), 0), SCANNER));
    js.type("", KeyEvent.KEYCODE_ENTER, now + 10, SCANNER);
    assertEquals(List.of("AB", "C-9"), scanned());
  }
}
