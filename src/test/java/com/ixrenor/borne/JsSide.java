package com.ixrenor.borne;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Ce que fait la couche JS (absente ici) : lance l'app par son manifeste, appelle les modules
 * natifs et lit les évènements reçus. Tape aussi au clavier comme un scanner HID.
 */
public final class JsSide {

  public final MainActivity activity;
  public final ReactApplicationContext context;

  private JsSide(MainActivity activity) {
    this.activity = activity;
    // Read once here: the stubbed ReactActivity.onCreate has already built the context
    // synchronously. After clear() this field still holds the destroyed context.
    this.context = host().getReactInstanceManager().getCurrentReactContext();
  }

  /** Démarre MainActivity comme le lanceur d'Android (MainApplication vient du manifeste). */
  public static JsSide launch() {
    // setup() drives create, start and resume, so onCreate has run before the constructor reads
    // the context.
    return new JsSide(Robolectric.buildActivity(MainActivity.class).setup().get());
  }

  private ReactNativeHost host() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  /** Détruit l'instance React (et les fils des modules). */
  public void close() {
    host().clear();
  }

  public <T extends NativeModule> T module(Class<T> type) {
    // Null when no module of that type was registered.
    return context.getNativeModule(type);
  }

  /** Appelle une méthode de module et attend sa promesse, en faisant tourner la boucle principale. */
  public static Settled call(Consumer<Promise> method) throws InterruptedException {
    Settled promise = new Settled();
    method.accept(promise);
    // A module may settle from its own thread or from a post to the main looper. The 10 ms waits
    // alternate with idling the looper so both paths finish, with a 10 s limit.
    long deadline = System.currentTimeMillis() + 10000;
    while (!promise.done.await(10, TimeUnit.MILLISECONDS)) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("promesse jamais réglée");
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    return promise;
  }

  /** Promesse réglée : code d'erreur null si résolue. */
  public static final class Settled implements Promise {

    /**
     * Only the first settlement is awaited. A later resolve or reject still overwrites value and
     * code.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    public volatile Object value;
    public volatile String code;

    @Override
    public void resolve(Object value) {
      this.value = value;
      done.countDown();
    }

    @Override
    public void reject(String code, String message) {
      this.code = code;
      // The message goes into value, so toString prints "code: message".
      this.value = message;
      done.countDown();
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      // The throwable is dropped; only the code and message are kept.
      reject(code, message);
    }

    @Override
    public String toString() {
      return code == null ? String.valueOf(value) : code + ": " + value;
    }
  }

  /** Clavier : id positif pour un périphérique physique, négatif pour le clavier à l'écran. */
  public static InputDevice keyboard(int id) {
    return new InputDevice.Builder().setId(id).setSources(InputDevice.SOURCE_KEYBOARD).build();
  }

  /** Tape le texte puis la touche de fin, toutes les touches à l'instant donné. */
  public void type(String text, int endKeyCode, long eventTime, InputDevice keyboard) {
    KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    // The virtual map gives DOWN/UP events per character and adds shift presses where needed; for
    // example, 'A' gives four events.
    for (KeyEvent key : map.getEvents(text.toCharArray())) {
      press(key.getAction(), key.getKeyCode(), key.getMetaState(), eventTime, keyboard);
    }
    // KEYCODE_UNKNOWN sends no end key, so the code stays unfinished and more keys can continue
    // it.
    if (endKeyCode != KeyEvent.KEYCODE_UNKNOWN) {
      press(KeyEvent.ACTION_DOWN, endKeyCode, 0, eventTime, keyboard);
      press(KeyEvent.ACTION_UP, endKeyCode, 0, eventTime, keyboard);
    }
  }

  /** Une touche, remise à MainActivity.dispatchKeyEvent ; true si elle a été consommée. */
  public boolean press(int action, int keyCode, int metaState, long eventTime, InputDevice keyboard) {
    // Down time equals event time and the repeat count is 0. The device id comes from the keyboard
    // so the id and the attached device agree.
    return dispatch(new KeyEvent(eventTime, eventTime, action, keyCode, 0, metaState,
      keyboard.getId(), 0, 0, InputDevice.SOURCE_KEYBOARD), keyboard);
  }

  public boolean dispatch(KeyEvent event, InputDevice keyboard) {
    // Attaches the given InputDevice, so getDevice() returns it instead of looking up the id.
    shadowOf(event).setDevice(keyboard);
    return activity.dispatchKeyEvent(event);
  }
}
