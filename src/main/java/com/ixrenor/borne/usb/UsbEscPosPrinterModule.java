/*
 * React Native module that lets JS list attached USB devices, ask for USB access and send raw
 * ESC/POS bytes, passed as base64, to a device picked by vendor and product ID. Every bridge
 * method hands its work to one shared single-thread executor. Lookups, permission prompts and
 * transfers therefore run one at a time and off the JS thread. printRaw chains the helpers in a
 * fixed order: findDevice, ensurePermission, printInterface, bulkOut, then open, claim, chunked
 * bulk writes and release.
 */
package com.ixrenor.borne.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Expose à la couche JS la liste des périphériques USB branchés et l'envoi d'octets bruts
 * (ESC/POS) à une imprimante identifiée par vendorId/productId.
 */
public class UsbEscPosPrinterModule extends ReactContextBaseJavaModule {

    private static final String TAG = "UsbEscPosPrinter";
    /**
     * Payloads are written in pieces of at most this many bytes, so 10000 bytes go out as 4096,
     * 4096 and 1808.
     */
    private static final int CHUNK_SIZE = 4096;
    private static final int TRANSFER_TIMEOUT_MS = 5000;
    /**
     * Upper bound on waiting for the user's answer to the system permission dialog. The executor
     * thread is blocked for that whole time, so every queued call waits behind it.
     */
    private static final long PERMISSION_TIMEOUT_MS = 60000;

    private static final String E_NOT_FOUND = "E_NOT_FOUND";
    private static final String E_PERMISSION = "E_PERMISSION";
    private static final String E_PRINT = "E_PRINT";

    // Toutes les opérations USB passent par ce thread unique, arrêté au destroy Catalyst.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UsbEscPosPrinterModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Stops accepting new tasks. A task already running, such as one waiting on a permission
        // prompt, is left to finish.
        executor.shutdown();
    }

    @Override
    public String getName() {
        return "UsbEscPosPrinter";
    }

    private Context appContext() {
        return getReactApplicationContext().getApplicationContext();
    }

    private UsbManager usbManager() {
        return (UsbManager) appContext().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Linear scan of attached devices. With two identical devices plugged in, whichever the map
     * yields first wins. Null means no device matches.
     */
    private UsbDevice findDevice(int vendorId, int productId) {
        for (UsbDevice device : usbManager().getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Returns the first endpoint that is both bulk and host-to-device, or null when the interface
     * has none.
     */
    private static UsbEndpoint bulkOut(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return null;
    }

    private static UsbInterface printInterface(UsbDevice device) {
        // Préfère l'interface class printer (7) si présente, sinon première interface avec endpoint bulk OUT.
        UsbInterface fallback = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Interfaces without a bulk OUT endpoint are skipped even when their class is printer,
            // since nothing could be written to them.
            if (bulkOut(usbInterface) == null) {
                continue;
            }
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return usbInterface;
            }
            if (fallback == null) {
                fallback = usbInterface;
            }
        }
        return fallback;
    }

    /**
     * Blocks the executor thread until the user answers the system dialog or the timeout elapses.
     * Returns at once when access is already granted.
     */
    private boolean ensurePermission(UsbDevice device) throws InterruptedException {
        UsbManager manager = usbManager();
        if (manager.hasPermission(device)) {
            return true;
        }
        String action = appContext().getPackageName() + ".USB_PERMISSION";
        CountDownLatch latch = new CountDownLatch(1);
        // One-element array so the anonymous receiver can store the result. The latch countdown
        // and await order that write before the read at the end.
        boolean[] granted = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                latch.countDown();
            }
        };
        // Registered before requestPermission so the reply broadcast cannot arrive with nobody
        // listening.
        appContext().registerReceiver(receiver, new IntentFilter(action));
        try {
            // From Android 12 a PendingIntent must declare its mutability. It has to be mutable so
            // the system can add the grant extras to it.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0;
            // Limiting the intent to this package keeps the permission broadcast inside the app.
            Intent permissionIntent = new Intent(action).setPackage(appContext().getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext(), 0, permissionIntent, flags);
            manager.requestPermission(device, pendingIntent);
            latch.await(PERMISSION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } finally {
            // Unregistered in finally so an interrupted wait or a failing request does not leak
            // the receiver.
            appContext().unregisterReceiver(receiver);
        }
        // On timeout granted stays false, so the device's current permission state decides.
        return granted[0] || manager.hasPermission(device);
    }

    private static WritableMap describe(UsbDevice device) {
        WritableMap entry = Arguments.createMap();
        entry.putInt("vendor_id", device.getVendorId());
        entry.putInt("product_id", device.getProductId());
        entry.putString("device_name", device.getDeviceName());
        entry.putInt("device_class", device.getDeviceClass());

        WritableArray classes = Arguments.createArray();
        boolean hasPrinterInterface = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                hasPrinterInterface = true;
            }
            classes.pushInt(usbInterface.getInterfaceClass());
        }
        entry.putArray("interface_classes", classes);
        // is_printer looks only at interface class, while can_print needs an interface with a bulk
        // OUT endpoint. A printer-class device with no such endpoint therefore reports true here
        // and false below.
        entry.putBoolean("is_printer", hasPrinterInterface);
        entry.putBoolean("can_print", printInterface(device) != null);
        return entry;
    }

    /**
     * Liste tous les périphériques USB actuellement branchés, marqués ou non comme imprimante.
     */
    @ReactMethod
    public void getDeviceList(Promise promise) {
        executor.execute(() -> {
            try {
                WritableArray devices = Arguments.createArray();
                for (UsbDevice device : usbManager().getDeviceList().values()) {
                    devices.pushMap(describe(device));
                }
                promise.resolve(devices);
            } catch (Exception exception) {
                // Any failure while enumerating is reported under the print error code.
                promise.reject(E_PRINT, exception.getMessage(), exception);
            }
        });
    }

    /**
     * Resolves with a boolean and does not reject when the user refuses. Rejects with E_NOT_FOUND
     * when no attached device matches.
     */
    @ReactMethod
    public void requestPermission(int vendorId, int productId, Promise promise) {
        executor.execute(() -> {
            try {
                UsbDevice device = findDevice(vendorId, productId);
                if (device == null) {
                    promise.reject(E_NOT_FOUND, "USB device " + vendorId + ":" + productId + " not connected");
                    return;
                }
                promise.resolve(ensurePermission(device));
            } catch (Exception exception) {
                promise.reject(E_PERMISSION, exception.getMessage(), exception);
            }
        });
    }

    /**
     * Envoie des octets bruts (ex: séquence ESC/POS complète) à l'imprimante ciblée par
     * vendorId/productId, par blocs de CHUNK_SIZE octets. La promesse est résolue avec le
     * nombre d'octets envoyés.
     *
     * @param commandsBase64 octets bruts de la commande ESC/POS, encodés base64.
     */
    @ReactMethod
    public void printRaw(int vendorId, int productId, String commandsBase64, Promise promise) {
        executor.execute(() -> {
            UsbDeviceConnection connection = null;
            UsbInterface usbInterface = null;
            try {
                UsbDevice device = findDevice(vendorId, productId);
                if (device == null) {
                    promise.reject(E_NOT_FOUND, "USB device " + vendorId + ":" + productId + " not connected");
                    return;
                }
                if (!ensurePermission(device)) {
                    promise.reject(E_PERMISSION, "USB permission denied");
                    return;
                }

                usbInterface = printInterface(device);
                if (usbInterface == null) {
                    promise.reject(E_PRINT, "USB device has no bulk OUT endpoint (not a printer?)");
                    return;
                }
                // Cannot be null here, because printInterface only returns interfaces for which
                // bulkOut found an endpoint.
                UsbEndpoint endpoint = bulkOut(usbInterface);

                connection = usbManager().openDevice(device);
                if (connection == null) {
                    throw new Exception("openDevice failed");
                }
                // The force flag lets Android detach a kernel driver bound to the interface before
                // claiming it.
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new Exception("claimInterface failed");
                }

                // Malformed base64 throws and ends up as an E_PRINT rejection. An empty payload
                // skips the loop, so the promise resolves with 0 after the device was still opened
                // and claimed.
                byte[] data = Base64.decode(commandsBase64, Base64.DEFAULT);
                for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
                    int length = Math.min(CHUNK_SIZE, data.length - offset);
                    byte[] chunk = new byte[length];
                    System.arraycopy(data, offset, chunk, 0, length);
                    // A negative return aborts the whole job, and the message carries the chunk's
                    // starting offset, for example 4096 for the second chunk.
                    int written = connection.bulkTransfer(endpoint, chunk, length, TRANSFER_TIMEOUT_MS);
                    if (written < 0) {
                        throw new Exception("bulkTransfer failed at byte " + offset);
                    }
                }
                // Reports the decoded byte count, not the length of the base64 string.
                promise.resolve(data.length);
            } catch (Exception exception) {
                Log.e(TAG, "print failed", exception);
                promise.reject(E_PRINT, exception.getMessage(), exception);
            } finally {
                // Early returns before openDevice leave connection null, so only a real connection
                // is released and closed.
                if (connection != null) {
                    if (usbInterface != null) {
                        connection.releaseInterface(usbInterface);
                    }
                    connection.close();
                }
            }
        });
    }
}
