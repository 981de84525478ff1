// Stand-in de React Native (l'hôte) : contexte de l'instance React. Le côté JS, absent sur la JVM,
// se réduit aux modules qu'il peut appeler et aux évènements qu'il reçoit, gardés dans l'ordre.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {

  private final List<NativeModule> nativeModules = new ArrayList<>();
  // Chaque évènement reçu par le JS : {nom, données}.
  private final List<Object[]> emittedEvents = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
    (eventName, data) -> emittedEvents.add(new Object[] {eventName, data});
  private volatile boolean active;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  /** Appelé par l'instance : ses modules deviennent accessibles au JS. */
  public void initializeWithInstance(Collection<NativeModule> modules) {
    nativeModules.addAll(modules);
    active = true;
  }

  public void destroy() {
    active = false;
  }

  public boolean hasActiveCatalystInstance() {
    return active;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Only RCTDeviceEventEmitter casts here; any other interface throws ClassCastException,
    // whereas React Native returns a JS module proxy.
    return jsInterface.cast(eventEmitter);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    for (NativeModule module : nativeModules) {
      if (nativeModuleInterface.isInstance(module)) {
        return nativeModuleInterface.cast(module);
      }
    }
    return null;
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public List<Object[]> getEmittedEvents() {
    return emittedEvents;
  }
}
