// Stand-in de React Native (l'hôte) : sans pont ni moteur JS (code natif Android, absent de la
// JVM), l'instance se limite au contexte et aux modules natifs des packages.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

  private final Application application;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /** Crée, une seule fois, le contexte et les modules de chaque package, puis les initialise. */
  public synchronized void createReactContextInBackground() {
    if (currentReactContext != null) {
      return;
    }
    // Built synchronously on the caller's thread, unlike React Native, which uses a background
    // thread.
    ReactApplicationContext context = new ReactApplicationContext(application);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
    context.initializeWithInstance(modules);
    for (NativeModule module : modules) {
      module.initialize();
    }
    currentReactContext = context;
  }

  public synchronized ReactApplicationContext getCurrentReactContext() {
    return currentReactContext;
  }

  public synchronized void destroy() {
    if (currentReactContext == null) {
      return;
    }
    currentReactContext.destroy();
    for (NativeModule module : currentReactContext.getNativeModules()) {
      module.onCatalystInstanceDestroy();
    }
    currentReactContext = null;
  }
}
