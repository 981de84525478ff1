package com.ixrenor.borne.scanner;

import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Capture la saisie des scanners de codes-barres exposés comme claviers HID.
 *
 * Un scanner USB/Bluetooth se comporte comme un clavier : il "tape" les caractères du code suivis
 * d'un Entrée. La saisie est vidée si l'écart entre deux touches dépasse INTER_KEY_TIMEOUT_MS,
 * ce qui écarte une frappe lente au clavier.
 *
 * Les touches sont interceptées dans MainActivity.dispatchKeyEvent.
 */
public class BarcodeScannerModule extends ReactContextBaseJavaModule {

  public static final String EVENT = "barcodeScanned";

  // Pause maximale autorisée entre deux frappes d'une même saisie de scanner.
  private static final long INTER_KEY_TIMEOUT_MS = 300;

  /**
   * This is the last module constructed. The static key hook reads it, and destroy clears it only
   * if it is still this module, so a newer instance is kept.
   */
  private static volatile BarcodeScannerModule instance;

  private final StringBuilder buffer = new StringBuilder();
  /**
   * `active` is written from the JS thread. `buffer` and `lastKeyAt` are only touched on the UI
   * thread, where keys are dispatched and where `setActive` posts its reset.
   */
  private volatile boolean active;
  private long lastKeyAt;

  public BarcodeScannerModule(ReactApplicationContext context) {
    super(context);
    instance = this;
  }

  @Override
  public String getName() {
    return "BarcodeScanner";
  }

  @Override
  public void onCatalystInstanceDestroy() {
    active = false;
    if (instance == this) {
      instance = null;
    }
  }

  /** Active/désactive la capture. Appelé depuis JS. */
  @ReactMethod
  public void setActive(boolean nextActive) {
    active = nextActive;
    // Vide la saisie en cours.
    UiThreadUtil.runOnUiThread(() -> buffer.setLength(0));
  }

  /** Appelé par MainActivity.dispatchKeyEvent. Retourne true si l'évènement doit être consommé. */
  public static boolean handleKeyEvent(KeyEvent event) {
    BarcodeScannerModule current = instance;
    return current != null && current.active && current.onKeyEvent(event);
  }

  private boolean onKeyEvent(KeyEvent event) {
    InputDevice device = event.getDevice();
    // Les périphériques virtuels (clavier à l'écran) ne sont pas capturés.
    if (device == null || device.isVirtual()) {
      return false;
    }
    int source = event.getSource();
    // Every keyboard source bit must be set. Events from sources such as gamepads pass through.
    if ((source & InputDevice.SOURCE_KEYBOARD) != InputDevice.SOURCE_KEYBOARD) {
      return false;
    }
    // Saisie Unicode déjà résolue par le périphérique HID.
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
      // With null characters the event is not consumed and reaches the UI.
      String characters = event.getCharacters();
      if (characters == null) {
        return false;
      }
      append(characters, event.getEventTime());
      return true;
    }
    int keyCode = event.getKeyCode();
    // Tab ends a code just like Enter.
    boolean newline = keyCode == KeyEvent.KEYCODE_ENTER
      || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
      || keyCode == KeyEvent.KEYCODE_TAB;
    int unicode = event.getUnicodeChar(event.getMetaState());
    // Zero means the key has no character. The combining-accent bit marks a dead key, which is not
    // stored.
    boolean printable = unicode != 0 && (unicode & KeyCharacterMap.COMBINING_ACCENT) == 0;
    boolean modifier = KeyEvent.isModifierKey(keyCode);
    if (!newline && !printable && !modifier) {
      return false;
    }
    // Key-ups and modifier presses are consumed so they never reach the UI, but they add nothing
    // to the buffer.
    if (event.getAction() == KeyEvent.ACTION_DOWN && !modifier) {
      if (newline) {
        // Entrée trop tardive : la saisie précédente est abandonnée.
        if (event.getEventTime() - lastKeyAt > INTER_KEY_TIMEOUT_MS) {
          buffer.setLength(0);
        }
        // Trim removes surrounding whitespace, so a blank scan emits nothing. The buffer is
        // emptied either way.
        String code = buffer.toString().trim();
        buffer.setLength(0);
        if (!code.isEmpty()) {
          emit(code);
        }
      } else {
        // The cast keeps one UTF-16 unit per key.
        append(String.valueOf((char) unicode), event.getEventTime());
      }
    }
    return true;
  }

  private void append(String characters, long eventTime) {
    // A gap over 300 ms starts a new code. Keys at t=1000 and t=1350 leave only the second one.
    if (eventTime - lastKeyAt > INTER_KEY_TIMEOUT_MS) {
      buffer.setLength(0);
    }
    lastKeyAt = eventTime;
    buffer.append(characters);
  }

  private void emit(String code) {
    ReactApplicationContext context = getReactApplicationContext();
    // With no live JS instance the code is dropped silently.
    if (!context.hasActiveCatalystInstance()) {
      return;
    }
    WritableMap payload = Arguments.createMap();
    payload.putString("code", code);
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT, payload);
  }

  // Requis par NativeEventEmitter.
  @ReactMethod
  public void addListener(String eventName) {}

  @ReactMethod
  public void removeListeners(Integer count) {}
}
