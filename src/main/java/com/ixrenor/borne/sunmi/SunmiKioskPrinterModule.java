/*
 * JS printer calls are queued as tasks on one executor thread. Each task waits in awaitBackend for
 * a connected backend, runs its PrinterCall against it, and settles the JS promise with the result
 * or an error code. Binding starts in initialize, and again whenever no service is bound.
 * Connection callbacks arrive on another thread, publish the backends and release connectedLatch.
 * ExtBackend and InnerBackend wrap the two service APIs behind Backend, and InnerBackend blocks on
 * CallbackResult until the service answers. A RemoteException or a dead ext binding clears both
 * bindings, so the next call binds afresh.
 */
package com.ixrenor.borne.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.sunmi.extprinterservice.ExtPrinterService;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Pilote l'imprimante thermique des terminaux SUNMI via deux services : « ext »
 * (com.sunmi.extprinterservice), prioritaire, et « inner » (woyou.aidlservice.jiuiv5).
 *
 * Tout passe par un exécuteur mono-fil : les appels au service s'exécutent dans l'ordre où le JS
 * les a envoyés.
 */
public class SunmiKioskPrinterModule extends ReactContextBaseJavaModule {

  private static final String TAG = "SunmiKioskPrinter";

  /**
   * Each package/action pair is used to probe for the service with queryIntentServices; only the
   * ext pair also builds the bind intent, while the inner binding goes through the SDK manager.
   */
  private static final String EXT_PACKAGE = "com.sunmi.extprinterservice";
  private static final String EXT_ACTION = EXT_PACKAGE + ".PrinterService";
  private static final String INNER_PACKAGE = "woyou.aidlservice.jiuiv5";
  private static final String INNER_ACTION = INNER_PACKAGE + ".IWoyouService";

  /**
   * E_NOT_AVAILABLE means no backend connected within the wait, and E_PRINT carries any exception
   * thrown while calling one.
   */
  private static final String E_PRINT = "E_PRINT";
  private static final String E_NOT_AVAILABLE = "E_NOT_AVAILABLE";

  // Attente maximale de la connexion au service.
  private static final long BIND_TIMEOUT_MS = 3000;
  // Attente maximale d'un callback du service inner.
  private static final long INNER_CALLBACK_TIMEOUT_MS = 5000;

  /**
   * Runs on the executor thread against the chosen backend, and its return value resolves the JS
   * promise: the status code for getStatus, null for printing and cutting.
   */
  private interface PrinterCall {
    Object run(Backend backend) throws Exception;
  }

  // L'API « ext » et l'API « inner » ne parlent pas le même langage. On les normalise ici.
  private interface Backend {
    /** État de l'imprimante, selon les codes du service ext ; -1 si inconnu. */
    int status() throws Exception;

    void printRaw(byte[] raw) throws Exception;

    /**
     * Only the ext service receives mode; the inner service feeds distance lines and then cuts.
     */
    void cut(int mode, int distance) throws Exception;

    String name();
  }

  /**
   * With a single thread, a task blocked in awaitBackend or CallbackResult.await delays every task
   * queued behind it.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * True once bindService accepted the request, which does not mean the service is connected yet;
   * both flags are read and written only inside the synchronized bind and unbind methods.
   */
  private boolean extBound;
  private boolean innerBound;

  // Réaffectées depuis les callbacks de connexion.
  private volatile Backend extBackend;
  private volatile Backend innerBackend;
  /**
   * Counted down by whichever service connects first, even an inner service without a printer, so
   * awaitBackend still polls for ext afterwards.
   */
  private volatile CountDownLatch connectedLatch = new CountDownLatch(1);

  public SunmiKioskPrinterModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "SunmiKioskPrinter";
  }

  @Override
  public void initialize() {
    // Binding on the executor thread lets the first print find a connection already under way.
    super.initialize();
    // Lie le service dès l'initialisation.
    executor.execute(this::bindIfNeeded);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    unbind();
    executor.shutdown();
  }

  // -----------------------------------------------------------------------------------------
  // Liaisons
  // -----------------------------------------------------------------------------------------

  private Context appContext() {
    return getReactApplicationContext().getApplicationContext();
  }

  /**
   * True when some installed package resolves an explicit intent for this action and package.
   */
  private boolean isServiceInstalled(String packageName, String action) {
    Intent probe = new Intent(action).setPackage(packageName);
    return !appContext().getPackageManager().queryIntentServices(probe, 0).isEmpty();
  }

  /**
   * Returns true at once if either service is bound; otherwise it tries ext and then inner, so
   * both can end up bound, and it returns true if at least one bind was accepted.
   */
  private synchronized boolean bindIfNeeded() {
    if (extBound || innerBound) {
      return true;
    }
    // dès cet instant : un callback peut atterrir d'un autre fil avant le retour de cette méthode
    connectedLatch = new CountDownLatch(1);

    if (isServiceInstalled(EXT_PACKAGE, EXT_ACTION)) {
      Intent intent = new Intent(EXT_ACTION).setPackage(EXT_PACKAGE);
      try {
        extBound = appContext().bindService(intent, extConnection, Context.BIND_AUTO_CREATE);
      } catch (SecurityException e) {
        Log.e(TAG, "ext bindService refused", e);
      }
      // A refused or failed bind may still leave the connection registered, so it is released
      // here; if it was never registered, safeUnbind swallows the resulting exception.
      if (!extBound) {
        safeUnbind(extConnection);
      }
    }
    if (isServiceInstalled(INNER_PACKAGE, INNER_ACTION)) {
      try {
        // Any exception from the SDK leaves innerBound false.
        innerBound = InnerPrinterManager.getInstance().bindService(appContext(), innerCallback);
      } catch (Exception e) {
        // toute erreur du SDK : service considéré comme indisponible
        Log.e(TAG, "inner bindService refused", e);
      }
      if (!innerBound) {
        safeUnbind(innerCallback);
      }
    }
    if (!extBound && !innerBound) {
      Log.w(TAG, "no Sunmi print service on this device");
    }
    return extBound || innerBound;
  }

  private void safeUnbind(ServiceConnection connection) {
    try {
      appContext().unbindService(connection);
    } catch (IllegalArgumentException ignored) {
      // pas enregistré
    }
  }

  /**
   * Clears the flags and both backends so that bindIfNeeded starts over; it is synchronized
   * because onBindingDied can call it while the executor thread is binding.
   */
  private synchronized void unbind() {
    if (extBound) {
      safeUnbind(extConnection);
    }
    if (innerBound) {
      safeUnbind(innerCallback);
    }
    extBound = false;
    innerBound = false;
    extBackend = null;
    innerBackend = null;
  }

  /**
   * Android delivers these callbacks on the main thread, which is why the backend fields and the
   * latch are volatile.
   */
  private final ServiceConnection extConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      Log.i(TAG, "ext print service connected");
      extBackend = new ExtBackend(ExtPrinterService.Stub.asInterface(binder));
      connectedLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.w(TAG, "ext print service disconnected");
      extBackend = null;
      // extBound stays true here, so bindIfNeeded will not rebind, and later waits block on the
      // new latch until the system reconnects the service.
      connectedLatch = new CountDownLatch(1);
    }

    @Override
    public void onBindingDied(ComponentName name) {
      Log.w(TAG, "ext print service binding died");
      // A dead binding will not reconnect on its own, so all state is dropped and the next call
      // binds again.
      unbind();
    }
  };

  private final InnerPrinterCallback innerCallback = new InnerPrinterCallback() {
    @Override
    protected void onConnected(SunmiPrinterService service) {
      boolean hasPrinter;
      try {
        // le service peut exister sans imprimante
        hasPrinter = InnerPrinterManager.getInstance().hasPrinter(service);
      } catch (Exception e) {
        hasPrinter = false;
      }
      Log.i(TAG, "inner print service connected, hasPrinter=" + hasPrinter);
      // Without a printer the backend stays null, yet the latch is still released, so awaitBackend
      // can fall back to ext or return null.
      innerBackend = hasPrinter ? new InnerBackend(service) : null;
      connectedLatch.countDown();
    }

    @Override
    protected void onDisconnected() {
      Log.w(TAG, "inner print service disconnected");
      innerBackend = null;
      connectedLatch = new CountDownLatch(1);
    }
  };

  /**
   * Ext wins whenever it is connected: with both connected this returns ext, with only inner
   * connected it returns inner.
   */
  private Backend currentBackend() {
    Backend ext = extBackend;
    return ext != null ? ext : innerBackend;
  }

  /**
   * Returns null without waiting when neither service could be bound.
   */
  private Backend awaitBackend() throws InterruptedException {
    Backend current = currentBackend();
    if (current != null) {
      return current;
    }
    if (!bindIfNeeded()) {
      return null;
    }
    // The deadline is fixed before the latch wait, so the latch wait and the ext poll share one
    // budget of about BIND_TIMEOUT_MS. Example: inner connects at 200 ms and ext at 1 s, so the
    // latch opens at 200 ms, polling finds ext near 1 s and ext is returned; if ext never
    // connects, inner is returned at about 3 s.
    long deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS;
    connectedLatch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    // l'ext est prioritaire : on lui laisse jusqu'à l'échéance pour se connecter
    while (extBound && extBackend == null && System.currentTimeMillis() < deadline) {
      // Polls every 50 ms, because the latch has already been released by the first connection.
      Thread.sleep(50);
    }
    return currentBackend();
  }

  private void withBackend(Promise promise, PrinterCall call) {
    executor.execute(() -> {
      try {
        Backend backend = awaitBackend();
        if (backend == null) {
          promise.reject(E_NOT_AVAILABLE, "Sunmi print service unavailable");
          return;
        }
        // Settles the promise on the executor thread; no exception escapes the task, so the
        // executor keeps serving later calls.
        promise.resolve(call.run(backend));
      } catch (Exception e) {
        Log.e(TAG, "printer call failed", e);
        if (e instanceof RemoteException) {
          // lien mort : on repartira d'un bind neuf au prochain appel
          unbind();
        }
        // The message may be null for exceptions created without one.
        promise.reject(E_PRINT, e.getMessage(), e);
      }
    });
  }

  // -----------------------------------------------------------------------------------------
  // Exposé JS
  // -----------------------------------------------------------------------------------------

  @ReactMethod
  public void getDiagnostics(Promise promise) {
    // Always resolves, never rejects; backend is null when none connected within the wait or the
    // wait was interrupted.
    executor.execute(() -> {
      WritableMap info = Arguments.createMap();
      info.putString("brand", Build.BRAND);
      info.putString("model", Build.MODEL);
      info.putInt("sdk", Build.VERSION.SDK_INT);
      info.putBoolean("extService", isServiceInstalled(EXT_PACKAGE, EXT_ACTION));
      info.putBoolean("innerService", isServiceInstalled(INNER_PACKAGE, INNER_ACTION));
      Backend backend = null;
      try {
        backend = awaitBackend();
      } catch (InterruptedException ignored) {
        // backend reste null
      }
      info.putString("backend", backend != null ? backend.name() : null);
      promise.resolve(info);
    });
  }

  @ReactMethod
  public void getStatus(Promise promise) {
    // Resolves with the backend's status code, which is -1 when the inner state is not one of the
    // mapped values.
    withBackend(promise, Backend::status);
  }

  @ReactMethod
  public void printRaw(String base64, Promise promise) {
    withBackend(promise, backend -> {
      // Malformed base64 makes decode throw, which withBackend turns into an E_PRINT rejection.
      backend.printRaw(Base64.decode(base64, Base64.DEFAULT));
      return null;
    });
  }

  @ReactMethod
  public void cutPaper(int mode, int distance, Promise promise) {
    withBackend(promise, backend -> {
      backend.cut(mode, distance);
      return null;
    });
  }

  // -----------------------------------------------------------------------------------------
  // Backend « ext »
  // -----------------------------------------------------------------------------------------

  private static final class ExtBackend implements Backend {

    private final ExtPrinterService service;

    ExtBackend(ExtPrinterService service) {
      this.service = service;
    }

    @Override
    public int status() throws RemoteException {
      return service.getPrinterStatus();
    }

    @Override
    public void printRaw(byte[] raw) throws Exception {
      // A negative return code is turned into an exception, so the promise is rejected with
      // E_PRINT.
      int result = service.sendRawData(raw);
      // code négatif = erreur
      if (result < 0) {
        throw new Exception("sendRawData failed with code " + result);
      }
    }

    @Override
    public void cut(int mode, int distance) throws Exception {
      int result = service.cutPaper(mode, distance);
      if (result < 0) {
        throw new Exception("cutPaper failed with code " + result);
      }
    }

    @Override
    public String name() {
      return "ext";
    }
  }

  // -----------------------------------------------------------------------------------------
  // Backend « inner »
  // -----------------------------------------------------------------------------------------

  private static final class InnerBackend implements Backend {

    private final SunmiPrinterService service;

    InnerBackend(SunmiPrinterService service) {
      this.service = service;
    }

    @Override
    public int status() throws RemoteException {
      // traduit l'état du service inner vers les codes du service ext
      switch (service.updatePrinterState()) {
        // The inner states 1, 8 and 9 all collapse to 0.
        case 1:
        case 8:
        case 9:
          return 0;
        case 4:
          return 2;
        case 5:
          return 4;
        case 6:
          return 1;
        default:
          return -1;
      }
    }

    @Override
    public void printRaw(byte[] raw) throws Exception {
      CallbackResult result = new CallbackResult();
      // Blocks the executor thread until the service reports back or INNER_CALLBACK_TIMEOUT_MS
      // passes.
      service.sendRAWData(raw, result);
      result.await("sendRAWData");
    }

    @Override
    public void cut(int mode, int distance) throws Exception {
      CallbackResult feed = new CallbackResult();
      // mode is unused here; a distance of 0 or less feeds 4 lines. Example: cutPaper(1, 0) calls
      // lineWrap(4), then cutPaper.
      service.lineWrap(distance > 0 ? distance : 4, feed);
      feed.await("lineWrap");

      CallbackResult cut = new CallbackResult();
      service.cutPaper(cut);
      cut.await("cutPaper");
    }

    @Override
    public String name() {
      return "inner";
    }
  }

  /**
   * Attend, avec un délai borné, le résultat d'un appel au service inner.
   */
  private static final class CallbackResult extends InnerResultCallback {

    /**
     * Released once by the first of the four callbacks; error is set only by a refused run result
     * or a raised exception.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile String error;

    @Override
    public void onRunResult(boolean isSuccess) {
      if (!isSuccess) {
        error = "command refused";
      }
      done.countDown();
    }

    /**
     * A returned string or a print result counts as success, whatever its content or code.
     */
    @Override
    public void onReturnString(String result) {
      done.countDown();
    }

    @Override
    public void onRaiseException(int code, String msg) {
      error = "error " + code + ": " + msg;
      done.countDown();
    }

    @Override
    public void onPrintResult(int code, String msg) {
      done.countDown();
    }

    /**
     * On timeout it returns normally, so in cut the paper is still cut after a silent lineWrap; a
     * reported error instead throws and skips the later steps.
     */
    void await(String operation) throws Exception {
      if (!done.await(INNER_CALLBACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
        // pas de réponse du service : on poursuit sans erreur
        Log.w(TAG, operation + ": no callback from print service");
        return;
      }
      if (error != null) {
        throw new Exception(operation + " failed: " + error);
      }
    }
  }
}
